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
        return applicationContext.getBeansOfType(type).values().stream().map(Module::new).toList();
    }
}
