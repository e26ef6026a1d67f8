/*
 * Finds the gadget definitions that plug-in modules provide, asking the ModuleAccessor again on
 * every call.
 */
package com.valdador.pwfl.dashboard.internal.gadget;

import com.valdador.plugin.dashboard.gadget.GadgetDefinition;
import com.valdador.plugin.framework.Module;
import com.valdador.plugin.framework.ModuleAccessor;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * The gadget definitions that plug-ins register as beans.
 */
@Component
@RequiredArgsConstructor
public class GadgetDefinitionRegistry {

    private final ModuleAccessor moduleAccessor;

    public List<GadgetDefinition> getAll() {
        // The list is sorted by key, so when two definitions share a key, get returns the one that
        // comes first here.
        return moduleAccessor.getModules(GadgetDefinition.class).stream().map(Module::getObject)
                .sorted(Comparator.comparing(GadgetDefinition::getKey)).toList();
    }

    public Optional<GadgetDefinition> get(String key) {
        // Builds and sorts the whole list on each call; the result is empty when no definition has
        // the key.
        return getAll().stream().filter(definition -> definition.getKey().equals(key)).findFirst();
    }
}
