package com.valdador.pwfl.config;

import com.valdador.pwfl.config.database.DatabaseProperties;
import com.valdador.pwfl.config.database.strategy.file.FileBasedDatabaseProperties;
import com.valdador.pwfl.config.properties.PropertiesStore;

import java.nio.file.Path;

import lombok.Getter;

import org.springframework.stereotype.Component;

/**
 * Settings of this installation: the data folder (system property "pwfl.data", "data" by
 * default) and the database connection kept in its settings file.
 */
@Getter
@Component
public class Config {

    private static final String DATA_FOLDER_PROPERTY = "pwfl.data";

    private final Path dataFolder = dataFolder();
    private final DatabaseProperties databaseProperties;

    public Config(PropertiesStore propertiesStore) {
        this.databaseProperties = new FileBasedDatabaseProperties(propertiesStore);
    }

    public static Path dataFolder() {
        return Path.of(System.getProperty(DATA_FOLDER_PROPERTY, "data")).toAbsolutePath();
    }
}
