package com.valdador.pwfl.experimental;

import com.valdador.pwfl.config.properties.PropertiesStore;

import java.util.Arrays;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Experimental features, switched on by their names in the setting "experimental.features"
 * (separated by commas).
 */
@Component
@RequiredArgsConstructor
public class Experimental {

    private static final String FEATURES = "experimental.features";

    private final PropertiesStore propertiesStore;

    public boolean hasFeature(ExperimentalFeature feature) {
        return hasFeature(feature.name());
    }

    /**
     * The feature of that name, written as the constant ("NEW_DOCUMENT_SEARCH_RESULTS") or in
     * camel case ("newDocumentSearchResults"), is switched on.
     */
    public boolean hasFeature(String feature) {
        String features = propertiesStore.get(FEATURES);
        return features != null && Arrays.stream(features.split(",")).map(Experimental::normalized)
                .anyMatch(normalized(feature)::equals);
    }

    private static String normalized(String feature) {
        return feature.trim().replace("_", "").toLowerCase();
    }
}
