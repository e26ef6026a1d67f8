package com.valdador.plugin.dashboard.gadget;

import com.valdador.plugin.dashboard.Gadget;
import com.valdador.plugin.framework.Plugin;

import java.util.List;
import java.util.function.BiConsumer;

import lombok.Builder;
import lombok.Getter;
import lombok.Singular;

/**
 * A kind of gadget that a plug-in offers, with the properties that its gadgets take. Plug-ins
 * register definitions as beans.
 */
@Getter
@Builder
public class GadgetDefinition {

    private final String key;
    private final String name;
    private final String description;
    private final Plugin plugin;
    @Singular
    private final List<Property> properties;

    /**
     * Checks a gadget's properties together, after each has been checked alone; may be null.
     */
    private final BiConsumer<Gadget, Errors> validator;

    /**
     * A property of the gadgets; its values are text, checked by their type.
     */
    public record Property(String name, PropertyType type, boolean required) {
    }

    public enum PropertyType {
        TEXT,
        NUMBER,
        BOOLEAN
    }
}
