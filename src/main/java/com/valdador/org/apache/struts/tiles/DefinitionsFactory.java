/*
 * Parses the definition files named in the config once, when the factory is constructed, into a
 * map of definitions by name, which getDefinition then serves.
 */
package com.valdador.org.apache.struts.tiles;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletRequest;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The tile definitions of the configured files: each "definition" element with its name, path,
 * controllerClass and "put" elements.
 */
public class DefinitionsFactory {

    private final Map<String, ComponentDefinition> definitions = new HashMap<>();

    /**
     * Package-private, so only code in this package, such as DefinitionsUtil, constructs it.
     */
    DefinitionsFactory(ServletContext servletContext, DefinitionsFactoryConfig config) throws Exception {
        DocumentBuilderFactory parserFactory = DocumentBuilderFactory.newInstance();
        parserFactory.setValidating(config.isParserValidate());
        // External DTDs are loaded only when validating, since a validating parser needs them.
        parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", config.isParserValidate());
        DocumentBuilder parser = parserFactory.newDocumentBuilder();
        // The paths are split on commas and trimmed, so "/a.xml, /b.xml" gives two files.
        for (String file : config.getDefinitionConfigFiles().split(",")) {
            try (InputStream xml = servletContext.getResourceAsStream(file.trim())) {
                NodeList elements = parser.parse(xml).getElementsByTagName("definition");
                for (int i = 0; i < elements.getLength(); i++) {
                    Element element = (Element) elements.item(i);
                    ComponentDefinition definition = new ComponentDefinition();
                    definition.setName(element.getAttribute("name"));
                    definition.setPath(element.getAttribute("path"));
                    // Left null when the attribute is absent, so getOrCreateController returns
                    // null for that tile.
                    if (element.hasAttribute("controllerClass")) {
                        definition.setControllerClass(element.getAttribute("controllerClass"));
                    }
                    // Takes every descendant put element of the definition, each stored as a plain
                    // value.
                    NodeList puts = element.getElementsByTagName("put");
                    for (int j = 0; j < puts.getLength(); j++) {
                        Element put = (Element) puts.item(j);
                        definition.put(put.getAttribute("name"), put.getAttribute("value"), false);
                    }
                    // A later definition with the same name, in this file or a later one, replaces
                    // the earlier one.
                    definitions.put(definition.getName(), definition);
                }
            }
        }
    }

    public ComponentDefinition getDefinition(String name, ServletRequest request, ServletContext servletContext) {
        // Returns the shared stored instance; the copying constructor of ComponentDefinition gives
        // a caller its own attributes to change.
        ComponentDefinition definition = definitions.get(name);
        if (definition == null) {
            // An unknown name is an error, never a null result.
            throw new IllegalArgumentException("No tile definition " + name);
        }
        return definition;
    }
}
