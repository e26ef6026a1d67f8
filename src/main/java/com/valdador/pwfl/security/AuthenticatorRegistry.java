/*
 * Finds authenticators among the plug-in modules, rebuilding the list from the module accessor on
 * every call.
 */
package com.valdador.pwfl.security;

import com.valdador.plugin.framework.Module;
import com.valdador.plugin.framework.ModuleAccessor;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * The authenticators of the installed plug-ins.
 */
@Component
@RequiredArgsConstructor
public class AuthenticatorRegistry {

    private final ModuleAccessor moduleAccessor;

    public List<Authenticator> getAllAuthenticators() {
        return moduleAccessor.getModules(Authenticator.class).stream().map(Module::getObject).toList();
    }

    public Authenticator getAuthenticator(String name) {
        // The first authenticator whose name equals the given one is returned, so later duplicates
        // are never reached. If none matches, including for a null name, it throws
        // IllegalArgumentException.
        return getAllAuthenticators().stream()
                .filter(authenticator -> authenticator.getName().equals(name))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No authenticator " + name));
    }
}
