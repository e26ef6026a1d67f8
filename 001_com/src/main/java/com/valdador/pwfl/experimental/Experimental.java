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
        String features = propertiesStore.get(FEATURES);
        return features != null && Arrays.stream(features.split(",")).map(String::trim).anyMatch(feature.name()::equals);
    }
}
