/*
 * Answers whether a user or group holds a dotted right level, such as system.admin, by reading
 * pm_right rows. A user's rows are unioned with those of every group it belongs to, unless only
 * its own rights are asked for. A held level counts as full when it equals the asked level or is
 * an ancestor of it, and as partial when only descendants are held. The overloads that take a
 * connection leave it open; the others open and close their own and return NONE on SQL errors.
 * Deleting a right removes a level together with its subtree.
 */
package com.talrarex.util;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.valdador.pwfl.database.DBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rights of users and groups. A user has its own rights and those of its groups.
 */
public final class Authorization {

    private static final Logger log = LoggerFactory.getLogger(Authorization.class);

    /** The level or one above it is given. */
    private static final int FULL = 0;
    /** Only some levels below it are given. */
    private static final int PARTIAL = 1;
    /**
     * Also returned when the database query fails.
     */
    private static final int NONE = -1;

    /**
     * The first placeholder is the owner_group flag and the second is the owner's name.
     */
    private static final String OWN_RIGHTS = "select right_level from pm_right where owner_group = ? and owner_name = ?";
    /**
     * Appended only for a user whose group rights count; the user name is the third placeholder.
     * UNION also drops duplicate levels.
     */
    private static final String GROUP_RIGHTS = " union select r.right_level from pm_right r"
            + " join pm_group g on g.name = r.owner_name"
            + " join pm_user_groups ug on ug.group_id = g.id"
            + " join pm_user u on u.id = ug.user_id"
            + " where r.owner_group = true and u.user_name = ?";

    private Authorization() {
    }

    /**
     * FULL, PARTIAL or NONE; ownRightsOnly leaves out the rights that a user has through its groups.
     */
    public static int checkRight(String level, String name, boolean isGroup, boolean ownRightsOnly) {
        Connection connection = null;
        try {
            connection = DBUtils.connectToDB();
            return checkRight(connection, level, name, isGroup, ownRightsOnly);
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
            return NONE;
        } finally {
            DBUtils.closeConnection(connection);
        }
    }

    /**
     * checkRight with the rights of the user's groups.
     */
    public static int CheckRight(String level, String name, boolean isGroup) {
        return checkRight(level, name, isGroup, false);
    }

    /**
     * checkRight with the rights of the user's groups, on that connection.
     */
    public static int CheckRight(String level, String name, boolean isGroup, Connection connection) {
        try {
            return checkRight(connection, level, name, isGroup, false);
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
            return NONE;
        }
    }

    public static int checkRight(Connection connection, String level, String name, boolean isGroup,
                                 boolean ownRightsOnly) throws SQLException {
        // A group's own rights are never widened through other groups.
        boolean withGroups = !isGroup && !ownRightsOnly;
        boolean partial = false;
        try (PreparedStatement statement = connection.prepareStatement(OWN_RIGHTS + (withGroups ? GROUP_RIGHTS : ""))) {
            statement.setBoolean(1, isGroup);
            statement.setString(2, name);
            if (withGroups) {
                statement.setString(3, name);
            }
            try (ResultSet rights = statement.executeQuery()) {
                while (rights.next()) {
                    String given = rights.getString(1);
                    // For level system.admin.users, a held system.admin or system.admin.users
                    // gives FULL at once, while a held system.admin.users.edit only makes the
                    // result PARTIAL. The dot check keeps system.adm from covering system.admin.
                    if (level.equals(given) || level.startsWith(given + ".")) {
                        return FULL;
                    }
                    partial |= given.startsWith(level + ".");
                }
            }
        }
        // PARTIAL is returned only when no row gave FULL.
        return partial ? PARTIAL : NONE;
    }

    public static boolean checkIsUserAdmin(String userName) {
        // True only for FULL, so a user holding just sublevels of the admin right is not an admin.
        return checkRight(RightTreeBuilder.builder().system().admin().build(), userName, false, false) == FULL;
    }

    /**
     * Takes from a user or group the level and all levels below it, but those matching an excluded
     * SQL LIKE pattern, such as "system.archive.docclasses%".
     */
    public static boolean deleteRight(String level, String name, boolean isGroup, String... excludedRights) {
        StringBuilder sql = new StringBuilder(
                "delete from pm_right where owner_name = ? and owner_group = ? and (right_level = ? or right_level like ?)");
        // Each exclusion adds a NOT LIKE clause, and its value follows the four fixed parameters.
        for (int i = 0; i < excludedRights.length; i++) {
            sql.append(" and right_level not like ?");
        }
        Connection connection = null;
        try {
            connection = DBUtils.connectToDB();
            try (PreparedStatement statement = connection.prepareStatement(sql.toString())) {
                // level + ".%" takes the sublevels too: system.archive removes
                // system.archive.docclasses.read unless an excluded pattern matches it.
                List<Object> parameters = new ArrayList<>(List.of(name, isGroup, level, level + ".%"));
                parameters.addAll(List.of(excludedRights));
                for (int i = 0; i < parameters.size(); i++) {
                    statement.setObject(i + 1, parameters.get(i));
                }
                statement.executeUpdate();
            }
            // True even when no row matched.
            return true;
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
            return false;
        } finally {
            DBUtils.closeConnection(connection);
        }
    }
}
