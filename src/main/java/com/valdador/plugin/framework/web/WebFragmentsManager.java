/*
 * Collects the menu entries contributed as modules and keeps those belonging to one page section.
 */
package com.valdador.plugin.framework.web;

import com.valdador.plugin.framework.Module;
import com.valdador.plugin.framework.ModuleAccessor;
import com.valdador.plugin.framework.web.support.MenuEntry;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * The page fragments that the installed plug-ins add.
 */
@Component
@RequiredArgsConstructor
public class WebFragmentsManager {

    private final ModuleAccessor moduleAccessor;

    public List<MenuEntry> getMenuEntries(String section) {
        // The section must match exactly, case included. A null section matches no entry, and
        // entries come back in the order the modules are listed.
        return moduleAccessor.getModules(MenuEntry.class).stream()
                .map(Module::getObject)
                .filter(entry -> entry.getSection().equals(section))
                .toList();
    }
}
