package com.valdador.pwfl.web.controller.api.administration.user;

import java.util.List;

import lombok.Data;

/**
 * Which users of a domain to import, and into which groups.
 */
@Data
public class ImportLdapUsersDto {

    private Long domainId;
    private String dnPath;
    private String importFilter;
    private List<String> defaultGroupNames;
    private boolean addToDefaultGroup;
    private boolean addToLdapGroup;
    private boolean createNotExistingGroups;
}
