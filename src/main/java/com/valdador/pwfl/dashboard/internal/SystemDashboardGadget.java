package com.valdador.pwfl.dashboard.internal;

import com.valdador.plugin.dashboard.Gadget;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;

/**
 * A gadget of a system dashboard. Its property values are the defaults; each user may set their own.
 */
@Entity
@DiscriminatorValue("SYSTEM")
public class SystemDashboardGadget extends Gadget {
}
