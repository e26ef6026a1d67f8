package com.valdador.pwfl.database.support;

import com.valdador.pwfl.config.database.DatabaseConfig;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;
import java.util.ServiceLoader;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens a database connection to see whether its settings work.
 */
@UtilityClass
public class DatabaseTester {

    private static final Logger log = LoggerFactory.getLogger(DatabaseTester.class);

    private static final int VALIDATION_TIMEOUT_SECONDS = 10;

    public static boolean testDatabaseConnection(DatabaseConfig.Connection connection) {
        Properties credentials = new Properties();
        credentials.setProperty("user", StringUtils.defaultString(connection.getUser()));
        credentials.setProperty("password", StringUtils.defaultString(connection.getPassword()));
        try (Connection jdbc = driver(connection.getUrl()).connect(connection.getUrl(), credentials)) {
            return jdbc.isValid(VALIDATION_TIMEOUT_SECONDS);
        } catch (SQLException e) {
            log.info("Database connection to {} failed: {}", connection.getUrl(), e.getMessage());
            return false;
        }
    }

    /**
     * The JDBC driver of this application that accepts the URL. Drivers are looked up here rather
     * than through DriverManager, which does not see them again after a reload.
     */
    public static Driver driver(String url) throws SQLException {
        for (Driver driver : ServiceLoader.load(Driver.class, DatabaseTester.class.getClassLoader())) {
            if (driver.acceptsURL(url)) {
                return driver;
            }
        }
        throw new SQLException("No database driver accepts " + url);
    }
}
