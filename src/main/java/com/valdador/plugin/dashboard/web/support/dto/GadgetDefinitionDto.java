/*
 * Flattens a gadget definition for the client. Key, name and description pass as they are, the
 * plug-in is reduced to its key (null when there is none), and the property list is handed over as
 * the definition holds it. The validator is left out.
 */
package com.valdador.plugin.dashboard.web.support.dto;

import com.valdador.plugin.dashboard.gadget.GadgetDefinition;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/**
 * A kind of gadget that users may add, with its properties.
 */
@Getter
@Builder
public class GadgetDefinitionDto {

    private String key;
    private String name;
    private String description;
    private String plugin;
    private List<GadgetDefinition.Property> properties;

    public static GadgetDefinitionDto create(GadgetDefinition definition) {
        return GadgetDefinitionDto.builder()
                .key(definition.getKey())
                .name(definition.getName())
                .description(definition.getDescription())
                .plugin(definition.getPlugin() == null ? null : definition.getPlugin().getKey())
                .properties(definition.getProperties())
                .build();
    }
}
