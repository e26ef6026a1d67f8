package com.valdador.org.apache.struts.tiles;

import jakarta.servlet.ServletRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * The attributes of the tile that a request shows, which its page reads from the request
 * attribute CONTEXT_ATTRIBUTE.
 */
public class ComponentContext {

    public static final String CONTEXT_ATTRIBUTE = "org.apache.struts.taglib.tiles.CompContext";

    private final Map<String, Object> attributes;

    public ComponentContext(Map<String, Object> attributes) {
        this.attributes = new HashMap<>(attributes);
    }

    public static ComponentContext getContext(ServletRequest request) {
        return (ComponentContext) request.getAttribute(CONTEXT_ATTRIBUTE);
    }

    public static void setContext(ComponentContext context, ServletRequest request) {
        request.setAttribute(CONTEXT_ATTRIBUTE, context);
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    /**
     * Adds the attributes that this context does not have yet.
     */
    public void addMissing(Map<String, Object> defaults) {
        defaults.forEach(attributes::putIfAbsent);
    }
}
