/*
 * Reads, through plain JDBC, the activities in an OPEN state that are assigned to a user, either
 * as a count or as a page of rows turned into maps. Both queries share one FROM/WHERE body and
 * build their optional filters through one helper. That helper also fills the positional parameter
 * list in the order the placeholders appear, and the page query then appends its limit and offset
 * values to the same list. Each call opens its own connection and closes it in finally.
 */
package com.talrarex.database.workflow.activities;

import com.valdador.pwfl.database.DBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;

/**
 * The open activities assigned to a user, as rows of the process and activity tables.
 */
@UtilityClass
public class ActivityMisc {

    /**
     * The user name is the first placeholder, so filters adds it before any other value. 'OPEN%'
     * matches any state whose name starts with OPEN.
     */
    private static final String ASSIGNED = " from pm_activity a"
            + " join pm_process p on p.id = a.process_id"
            + " join pm_process_definition d on d.id = p.processDefinition_id"
            + " join pm_activity_assignee u on u.activity_id = a.id"
            + " where u.user_name = ? and a.state like 'OPEN%'";

    public static int countActivitiesAssignedToUser(String userName, long from, String processDefId, String activityDefId)
            throws SQLException {
        // The parameter order must follow the placeholder order in sql.
        List<Object> parameters = new ArrayList<>();
        String sql = "select count(*)" + ASSIGNED + filters(parameters, userName, from, processDefId, activityDefId);
        Connection connection = DBUtils.connectToDB();
        try (PreparedStatement statement = prepare(connection, sql, parameters); ResultSet count = statement.executeQuery()) {
            // A count query returns one row, so the result of next() is not checked.
            count.next();
            return count.getInt(1);
        } finally {
            DBUtils.closeConnection(connection);
        }
    }

    /**
     * A page of the activities, each with activid, procid, procname, procdescr, actname and
     * actstarttime (milliseconds); orderBy is an ORDER BY clause on these names.
     */
    public static List<Map<String, Object>> getActivitiesAssignedToUser(String userName, String orderBy, int offset, int pageSize,
                                                                        long from, String processDefId, String activityDefId)
            throws SQLException {
        List<Object> parameters = new ArrayList<>();
        String sql = "select a.id as activid, p.id as procid, p.name as procname, p.description as procdescr,"
                + " a.name as actname, a.createdTime as actstarttime" + ASSIGNED
                + filters(parameters, userName, from, processDefId, activityDefId) + orderBy + " limit ? offset ?";
        // Added after the filter values, matching the trailing "limit ? offset ?". A negative
        // offset becomes 0, so -20 gives offset 0.
        parameters.add(pageSize);
        parameters.add(Math.max(offset, 0));
        List<Map<String, Object>> activities = new ArrayList<>();
        Connection connection = DBUtils.connectToDB();
        try (PreparedStatement statement = prepare(connection, sql, parameters); ResultSet rows = statement.executeQuery()) {
            while (rows.next()) {
                Map<String, Object> activity = new HashMap<>();
                // Ids and names are read as strings whatever their column types.
                for (String column : List.of("activid", "procid", "procname", "procdescr", "actname")) {
                    activity.put(column, rows.getString(column));
                }
                Timestamp started = rows.getTimestamp("actstarttime");
                // A null creation time becomes 0 milliseconds.
                activity.put("actstarttime", started == null ? 0L : started.getTime());
                activities.add(activity);
            }
        } finally {
            DBUtils.closeConnection(connection);
        }
        return activities;
    }

    /**
     * Appends each AND clause and its value in the same order. A from of 0 or less, or an empty
     * id, adds no clause. For example, from=1000 and processDefId "p1" give " and a.createdTime >=
     * ? and d.processDefinitionId = ?" with parameters [userName, Timestamp(1000), "p1"].
     */
    private static String filters(List<Object> parameters, String userName, long from, String processDefId, String activityDefId) {
        parameters.add(userName);
        StringBuilder sql = new StringBuilder();
        if (from > 0) {
            sql.append(" and a.createdTime >= ?");
            parameters.add(new Timestamp(from));
        }
        if (StringUtils.isNotEmpty(processDefId)) {
            sql.append(" and d.processDefinitionId = ?");
            parameters.add(processDefId);
        }
        if (StringUtils.isNotEmpty(activityDefId)) {
            sql.append(" and a.activityDefinitionId = ?");
            parameters.add(activityDefId);
        }
        return sql.toString();
    }

    /**
     * Binds the values 1-based in list order, and setObject leaves the SQL type to the driver.
     */
    private static PreparedStatement prepare(Connection connection, String sql, List<Object> parameters) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < parameters.size(); i++) {
            statement.setObject(i + 1, parameters.get(i));
        }
        return statement;
    }
}
