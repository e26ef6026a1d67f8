/*
 * Adds to a dashboard its owner and the names of the users and groups it is shared with. Each name
 * set is kept in its own table, keyed by dashboard_id.
 */
package com.valdador.pwfl.dashboard.internal;

import com.valdador.plugin.dashboard.Dashboard;
import com.valdador.pwfl.administration.user.User;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;

import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * A dashboard that a user made and may share with users and groups.
 */
@Getter
@Setter
@Entity
@DiscriminatorValue("USER")
public class UserDashboard extends Dashboard {

    /**
     * May be null; DashboardMapper then shows no owner.
     */
    @ManyToOne
    private User owner;

    /**
     * Loaded eagerly with the dashboard so the sets can be read after the session closes. Because
     * they are sets, each name appears at most once.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "pm_dashboard_user_share", joinColumns = @JoinColumn(name = "dashboard_id"))
    @Column(name = "user_name")
    private Set<String> sharedUsers = new HashSet<>();

    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "pm_dashboard_group_share", joinColumns = @JoinColumn(name = "dashboard_id"))
    @Column(name = "group_name")
    private Set<String> sharedGroups = new HashSet<>();
}
