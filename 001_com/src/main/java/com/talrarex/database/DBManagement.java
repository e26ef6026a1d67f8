package com.talrarex.database;

import com.valdador.pwfl.database.DBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Direct database access of the Struts actions.
 */
public class DBManagement {

    private static final Logger log = LoggerFactory.getLogger(DBManagement.class);

    private final HttpServletRequest request;

    public DBManagement(HttpServletRequest request) {
        this.request = request;
    }

    public ArrayList<DomainTable> GetAllDomains() throws SQLException {
        ArrayList<DomainTable> domains = new ArrayList<>();
        Connection connection = DBUtils.connectToDB();
        try (PreparedStatement statement = connection.prepareStatement("select id, name from pm_domain order by id");
             ResultSet rows = statement.executeQuery()) {
            while (rows.next()) {
                domains.add(new DomainTable(rows.getLong("id"), rows.getString("name")));
            }
        } finally {
            DBUtils.closeConnection(connection);
        }
        return domains;
    }

    public void deleteDocClassConditionProtection(String ownerName, boolean isGroup) throws SQLException {
        Connection connection = DBUtils.connectToDB();
        try (PreparedStatement statement = connection.prepareStatement(
                "delete from pm_docclass_condition_protection where owner_name = ? and owner_group = ?")) {
            statement.setString(1, ownerName);
            statement.setBoolean(2, isGroup);
            log.info("Deleted {} document class condition rights of {}", statement.executeUpdate(), ownerName);
        } finally {
            DBUtils.closeConnection(connection);
        }
    }
}
