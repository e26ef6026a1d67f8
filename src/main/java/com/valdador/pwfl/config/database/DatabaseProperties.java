package com.valdador.pwfl.config.database;

/**
 * Where the database configuration is kept.
 */
public interface DatabaseProperties {

    DatabaseConfig getConfig();
}
