/*
 * Turns a Gadget entity into plain strings for its view, flattening the property map to names and
 * value texts.
 */
package com.valdador.plugin.dashboard.web.support.dto;

import com.valdador.plugin.dashboard.Gadget;

import java.util.Map;
import java.util.TreeMap;

import lombok.Builder;
import lombok.Getter;

/**
 * A gadget with its property values, for its view.
 */
@Getter
@Builder
public class GadgetDto {

    private String id;
    private String dashboardId;
    private String name;
    private String description;
    private String definitionKey;
    private Map<String, String> properties;

    public static GadgetDto create(Gadget gadget) {
        // The TreeMap sorts entries by property name, so width and color come out as color, width
        // whatever the entity's map order.
        Map<String, String> properties = new TreeMap<>();
        gadget.getProperties().forEach((name, property) -> properties.put(name, property.getValue()));
        // String.valueOf turns an unsaved gadget's null id into the text "null", whereas a missing
        // dashboard gives a real null.
        return GadgetDto.builder()
                .id(String.valueOf(gadget.getId()))
                .dashboardId(gadget.getDashboard() == null ? null : String.valueOf(gadget.getDashboard().getId()))
                .name(gadget.getName())
                .description(gadget.getDescription())
                .definitionKey(gadget.getDefinitionKey())
                .properties(properties)
                .build();
    }
}
