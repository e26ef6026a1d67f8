package com.valdador.plugin.framework;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * The modules of a type that the installed plug-ins contribute: the beans of that type.
 */
@Component
@RequiredArgsConstructor
public class ModuleAccessor {

    private final ApplicationContext applicationContext;

    public <T> List<Module<T>> getModules(Class<T> type) {
        return applicationContext.getBeansOfType(type).values().stream().map(object -> new Module<>(object, (Plugin) null)).toList();
    }

    /**
     * The module of that type under that key (its bean name), or null.
     */
    public <T> Module<T> getModule(String key, Class<T> type) {
        T object = applicationContext.getBeansOfType(type).get(key);
        return object == null ? null : new Module<>(object, null);
    }
}
