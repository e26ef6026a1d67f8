package com.valdador.pwfl.database;

import com.valdador.pwfl.util.SpringContext;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import lombok.experimental.UtilityClass;

import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * JDBC connections to the system's database, joined to the Spring transaction when there is one.
 */
@UtilityClass
public class DBUtils {

    public static Connection connectToDB() throws SQLException {
        return DataSourceUtils.getConnection(SpringContext.getBean(DataSource.class));
    }

    public static void closeConnection(Connection connection) {
        DataSourceUtils.releaseConnection(connection, SpringContext.getBean(DataSource.class));
    }
}
