package com.valdador.pwfl.dashboard.internal;

import com.valdador.plugin.dashboard.Dashboard;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;

/**
 * A dashboard that every user sees, but those given the right "hidesystemdashboard.{id}".
 */
@Entity
@DiscriminatorValue("SYSTEM")
public class SystemDashboard extends Dashboard {
}
