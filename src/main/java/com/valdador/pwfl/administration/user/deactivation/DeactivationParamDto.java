package com.valdador.pwfl.administration.user.deactivation;

import java.util.List;

import lombok.Data;

/**
 * A user's deactivation as names only, to be kept as the parameters of a later run.
 */
@Data
public class DeactivationParamDto {

    private String userName;
    private List<ProcessParamDto> processes;
    private String delegationUser;
    private String notificationUser;
    private String reportUser;
    private String viewUser;
    private String otherActivitiesUser;
    private String favouriteSetsUser;
    private Boolean skipSubstitutions;
    private Boolean skipNotifications;
    private Boolean performConcurrently;
    private List<ExtraTransferParamDto> extraTransfers;
}
