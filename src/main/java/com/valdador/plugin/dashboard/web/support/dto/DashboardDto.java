package com.valdador.plugin.dashboard.web.support.dto;

import lombok.Builder;
import lombok.Getter;

/**
 * A dashboard in lists; system dashboards have no owner.
 */
@Getter
@Builder
public class DashboardDto {

    private String id;
    private String name;
    private String description;
    private boolean system;
    private String owner;
    private boolean defaultDashboard;
    private int gadgetsCount;
}
