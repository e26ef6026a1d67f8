/*
 * Maps a gadget placed on a dashboard to pm_gadget. Its property values live in
 * pm_gadget_property, keyed by property name and loaded together with the gadget. Under
 * single-table inheritance, all mapped subtypes share this table and are told apart by
 * gadget_type, which is USER for this class.
 */
package com.valdador.plugin.dashboard;

import com.valdador.plugin.framework.Plugin;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.DiscriminatorColumn;
import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MapKeyColumn;
import jakarta.persistence.Table;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * A gadget on a dashboard: an instance of a gadget definition with its property values.
 */
@Getter
@Setter
@Entity
@Table(name = "pm_gadget")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "gadget_type")
@DiscriminatorValue("USER")
public class Gadget {

    @Id
    @GeneratedValue
    private Long id;

    @ManyToOne
    private Dashboard dashboard;

    private String name;
    private String description;
    private String definitionKey;

    /**
     * The key of the plug-in that defines the gadget.
     */
    private String pluginKey;

    /**
     * A new gadget starts with an empty map rather than null, and the map stands for the gadget's
     * whole property collection.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "pm_gadget_property", joinColumns = @JoinColumn(name = "gadget_id"))
    @MapKeyColumn(name = "property_name")
    private Map<String, GadgetProperty> properties = new HashMap<>();

    /**
     * Builds a new Plugin from the key on each call, so two calls give equal but distinct value
     * objects. The result is null when no key is set.
     */
    public Plugin getPlugin() {
        return pluginKey == null ? null : new Plugin(pluginKey);
    }
}
