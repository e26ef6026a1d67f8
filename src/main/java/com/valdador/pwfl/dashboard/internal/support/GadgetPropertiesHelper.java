/*
 * Checks gadget property values against the gadget's definition before setting them, and runs the
 * definition's own validator. Problems are added to the given Errors rather than thrown.
 */
package com.valdador.pwfl.dashboard.internal.support;

import com.valdador.plugin.dashboard.Gadget;
import com.valdador.plugin.dashboard.GadgetProperty;
import com.valdador.plugin.dashboard.gadget.Errors;
import com.valdador.plugin.dashboard.gadget.GadgetDefinition;
import com.valdador.plugin.framework.Plugin;
import com.valdador.pwfl.dashboard.internal.gadget.GadgetDefinitionRegistry;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.stereotype.Component;

/**
 * Sets gadgets' properties as their definitions allow.
 */
@Component
@RequiredArgsConstructor
public class GadgetPropertiesHelper {

    private final GadgetDefinitionRegistry gadgetDefinitionRegistry;

    /**
     * Sets each property that the definition has and whose value fits its type; the others become
     * errors.
     */
    public void updateGadgetProperties(Gadget gadget, Map<String, String> properties, Errors errors) {
        // An unknown definition key leaves no definition, so every given property becomes an
        // error.
        GadgetDefinition definition = gadgetDefinitionRegistry.get(gadget.getDefinitionKey()).orElse(null);
        // Each property is checked on its own. Valid values are set even when others fail, so the
        // gadget may end up partly updated.
        properties.forEach((name, value) -> {
            GadgetDefinition.Property property = definition == null ? null : definition.getProperties().stream()
                    .filter(candidate -> candidate.name().equals(name)).findFirst().orElse(null);
            if (property == null) {
                errors.addError(name, MessageHelper.getMessage("Gadzet_nie_ma_wlasciwosci", name));
            } else if (StringUtils.isBlank(value) ? property.required()
                    : property.type() == GadgetDefinition.PropertyType.NUMBER && !NumberUtils.isCreatable(value)
                    || property.type() == GadgetDefinition.PropertyType.BOOLEAN && !value.matches("true|false")) {
                // Reached when a required property is given a blank value, or when a non-blank
                // value does not fit its type. For NUMBER, "12.5" passes NumberUtils.isCreatable
                // but "abc" fails. For BOOLEAN, only exactly "true" or "false" pass. A blank value
                // for an optional property is set as it is.
                errors.addError(name, MessageHelper.getMessage("Niepoprawna_wartosc_wlasciwosci", value, property.type()));
            } else {
                gadget.getProperties().put(name, new GadgetProperty(value));
            }
        });
    }

    /**
     * Runs the definition's own check of the gadget's properties, if it has one.
     */
    public void validatePropertiesUsingCustomValidator(Plugin plugin, Gadget gadget, Errors errors) {
        // Does nothing when the definition is unknown or has no validator.
        gadgetDefinitionRegistry.get(gadget.getDefinitionKey())
                .filter(definition -> definition.getValidator() != null)
                .ifPresent(definition -> definition.getValidator().accept(gadget, errors));
    }
}
