package com.valdador.pwfl.config.database;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Value;
import lombok.With;

/**
 * Database of the system: a standalone server's connection, or none for the embedded database.
 */
@Value
@With
public class DatabaseConfig {

    Connection connection;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Connection {
        private String url;
        private String user;
        private String password;
    }
}
