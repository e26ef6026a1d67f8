package com.valdador.org.apache.struts.tiles;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * A tile of tiles-defs.xml: a page, its attributes and the controller that prepares them.
 */
@Getter
@Setter
public class ComponentDefinition {

    private String name;
    private String path;
    private String controllerClass;
    private Map<String, Object> attributes = new HashMap<>();

    public ComponentDefinition() {
    }

    /**
     * A copy with its own attributes.
     */
    public ComponentDefinition(ComponentDefinition definition) {
        this.name = definition.name;
        this.path = definition.path;
        this.controllerClass = definition.controllerClass;
        this.attributes = new HashMap<>(definition.attributes);
    }

    /**
     * @param content true when the value is content to show, not the path of a page
     */
    public void put(String name, Object value, boolean content) {
        attributes.put(name, value);
    }

    /**
     * A new instance of the controller class, or null when the tile has none.
     */
    public Controller getOrCreateController() throws InstantiationException {
        if (controllerClass == null) {
            return null;
        }
        try {
            return (Controller) Class.forName(controllerClass).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            InstantiationException failure = new InstantiationException(controllerClass);
            failure.initCause(e);
            throw failure;
        }
    }
}
