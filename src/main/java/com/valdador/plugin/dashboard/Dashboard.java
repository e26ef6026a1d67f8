package com.valdador.plugin.dashboard;

import jakarta.persistence.CascadeType;
import jakarta.persistence.DiscriminatorColumn;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A page of gadgets: a user's own dashboard or a system dashboard.
 */
@Getter
@Setter
@Entity
@Table(name = "pm_dashboard")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "dashboard_type")
public abstract class Dashboard {

    @Id
    @GeneratedValue
    private Long id;

    private String name;
    private String description;

    /**
     * The dashboard that anonymous users see.
     */
    private boolean defaultDashboard;

    @OneToMany(mappedBy = "dashboard", fetch = FetchType.EAGER, cascade = CascadeType.ALL)
    @OrderBy("id")
    private List<Gadget> gadgetList = new ArrayList<>();

    public Gadget[] getGadgets() {
        return gadgetList.toArray(new Gadget[0]);
    }

    /**
     * The gadget of that id on this dashboard, or null.
     */
    public Gadget getGadget(Long id) {
        return gadgetList.stream().filter(gadget -> gadget.getId().equals(id)).findFirst().orElse(null);
    }
}
