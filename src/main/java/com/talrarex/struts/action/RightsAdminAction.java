/*
 * Lists, through plain JDBC, every stored right at level system or below it, for user and group
 * owners alike. Rows are sorted by the group flag, then the owner name, then the level.
 */
package com.talrarex.struts.action;

import com.talrarex.database.authorization.Right;
import com.valdador.pwfl.database.DBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Administration of the system rights.
 */
public class RightsAdminAction {

    /**
     * All system rights of users and groups, by owner.
     */
    public ArrayList<Right> GetFlatSystemRightList() throws SQLException {
        ArrayList<Right> rights = new ArrayList<>();
        Connection connection = DBUtils.connectToDB();
        try (PreparedStatement statement = connection.prepareStatement("select right_level, owner_name, owner_group"
                + " from pm_right where right_level = ? or right_level like ? order by owner_group, owner_name, right_level")) {
            // The exact "system" plus LIKE "system.%" selects the level and its sublevels, but not
            // a level such as "systems".
            statement.setString(1, "system");
            statement.setString(2, "system.%");
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    // Column 3, owner_group, tells whether the owner is a group.
                    rights.add(new Right(rows.getString(1), rows.getString(2), rows.getBoolean(3)));
                }
            }
        } finally {
            DBUtils.closeConnection(connection);
        }
        return rights;
    }
}
