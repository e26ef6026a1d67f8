/*
 * Holds the installation's settings in memory and mirrors them in the data folder's settings file.
 * The constructor loads the file if it exists, reads are answered from memory, and each set
 * rewrites the whole file. The methods are synchronized on the store, so a change and the file
 * save that follows it happen together.
 */
package com.valdador.pwfl.config.properties;

import com.valdador.pwfl.config.Config;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.springframework.stereotype.Component;

/**
 * Key and value settings, kept in "settings.properties" in the data folder. Each change is
 * written to the file at once.
 */
@Component
public class PropertiesStore {

    private static final String SETTINGS_FILE = "settings.properties";

    private final Path file = Config.dataFolder().resolve(SETTINGS_FILE);
    private final Properties properties = new Properties();

    public PropertiesStore() throws IOException {
        // Creates the data folder first so that the first set can write the file.
        Files.createDirectories(file.getParent());
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
        }
    }

    public synchronized boolean contains(String key) {
        return properties.containsKey(key);
    }

    public synchronized String get(String key) {
        return properties.getProperty(key);
    }

    public synchronized void set(String key, String value) {
        properties.setProperty(key, value);
        // Writes every key, not only the changed one. A failed write is rethrown unchecked, and
        // the value has already changed in memory by then.
        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            properties.store(writer, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
