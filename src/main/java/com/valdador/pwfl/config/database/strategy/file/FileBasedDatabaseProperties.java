/*
 * Reads and writes the database connection as three keys of the PropertiesStore. getConfig builds
 * a DatabaseConfig from those keys, or one with no connection when the URL key is absent.
 * updateConfig applies a change to the current value and writes the result back.
 */
package com.valdador.pwfl.config.database.strategy.file;

import com.valdador.pwfl.config.database.DatabaseConfig;
import com.valdador.pwfl.config.database.DatabaseProperties;
import com.valdador.pwfl.config.properties.PropertiesStore;

import java.util.function.UnaryOperator;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Database configuration kept in the settings file; without "database.url" the embedded
 * database is used.
 */
@RequiredArgsConstructor
public class FileBasedDatabaseProperties implements DatabaseProperties {

    private static final String URL = "database.url";
    private static final String USER = "database.user";
    private static final String PASSWORD = "database.password";

    private final PropertiesStore propertiesStore;

    @Override
    public DatabaseConfig getConfig() {
        if (!propertiesStore.contains(URL)) {
            return new DatabaseConfig(null);
        }
        return new DatabaseConfig(new DatabaseConfig.Connection(
                propertiesStore.get(URL), propertiesStore.get(USER), propertiesStore.get(PASSWORD)));
    }

    public void updateConfig(UnaryOperator<DatabaseConfig> update) {
        // The update must return a config that has a connection; a null user or password is stored
        // as empty text.
        DatabaseConfig.Connection connection = update.apply(getConfig()).getConnection();
        propertiesStore.set(USER, StringUtils.defaultString(connection.getUser()));
        propertiesStore.set(PASSWORD, StringUtils.defaultString(connection.getPassword()));
        // The URL is written last. Each set rewrites the file at once, and the URL's presence is
        // the test that getConfig uses.
        propertiesStore.set(URL, connection.getUrl());
    }
}
