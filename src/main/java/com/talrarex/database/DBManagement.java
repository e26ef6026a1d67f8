/*
 * Serves the Struts actions: it reads and changes domains, reads document classes, their indexes
 * and saved searches, and runs the rights-checked document search. Domain and saved-search work
 * goes through queryDomains, update and prepare, which take a connection from DBUtils for each
 * call and close it in a finally block. Document classes and indexes go through a new JdbcTemplate
 * on the Spring DataSource. SearchDocClass checks the user's read right before it passes index and
 * date filters to DocumentClassSearchService. All state is per call; no field holds data between
 * calls.
 */
package com.talrarex.database;

import com.talrarex.util.Authorization;
import com.talrarex.util.DocumentData;
import com.valdador.pwfl.archive.documentclass.model.DocumentClassSearchModel;
import com.valdador.pwfl.archive.documentclass.model.DocumentSearchVariableSearchModel;
import com.valdador.pwfl.archive.documentclass.model.ValueSearchModel;
import com.valdador.pwfl.archive.documentclass.service.DocumentClassSearchService;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.util.SpringContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.datasource.DataSourceUtils;


/**
 * Direct database access of the Struts actions.
 */
public class DBManagement {

    /**
     * The select in queryDomains and the set clause in changeDomain both use this list, so the
     * argument order in changeDomain must follow this column order.
     */
    private static final String DOMAIN_COLUMNS = "name, domainServerAdres, domainServerPort, domainUser, domainUserPassword,"
            + " domainBaseSearch, usernameTemplate, domainSpnego, usernameMapping, firstnameMapping, lastnameMapping,"
            + " emailMapping, memberMapping, memberOfMapping, userAttributeMapping, groupAttributeMapping, numberMapping,"
            + " ldapOverSsl, startTLS";

    /**
     * Reads columns by position, so every query that uses it must select id, name and directory_id
     * in that order; getObject with Long.class keeps a missing directory as null where getLong
     * would give 0.
     */
    private static final RowMapper<DocClassTable> DOC_CLASS =
            (row, number) -> new DocClassTable(row.getLong(1), row.getString(2), row.getObject(3, Long.class));

    public DBManagement() {
    }

    public DBManagement(HttpServletRequest request) {
    }

    public ArrayList<DomainTable> GetAllDomains() throws SQLException {
        return queryDomains("select id, " + DOMAIN_COLUMNS + " from pm_domain order by id");
    }

    /**
     * The domain of that id, or null.
     */
    public DomainTable getDomain(String id) throws SQLException {
        // Ids that are not all digits return null without a query: "12a", "" and null all give
        // null, while "12" is looked up.
        if (id == null || !id.matches("\\d+")) {
            return null;
        }
        // The first matching row is taken; no row gives null.
        return queryDomains("select id, " + DOMAIN_COLUMNS + " from pm_domain where id = ?", Long.valueOf(id))
                .stream().findFirst().orElse(null);
    }

    public void changeDomain(DomainTable domain) throws SQLException {
        // The replace turns "name, domainServerAdres, ..." into "name = ?, domainServerAdres = ?,
        // ...", and the last column gets its " = ?" here, giving 19 set placeholders with the id
        // as the 20th parameter; Long.valueOf throws NumberFormatException when the domain id is
        // not numeric.
        update("update pm_domain set " + DOMAIN_COLUMNS.replace(",", " = ?,") + " = ? where id = ?",
                domain.getDomainName(), domain.getDomainServerAdres(), domain.getDomainServerPort(), domain.getDomainUser(),
                domain.getDomainUserPassword(), domain.getDomainBaseSearch(), domain.getUsernameTemplate(),
                domain.getDomainSpnego(), domain.getUsernameMapping(), domain.getFirstnameMapping(),
                domain.getLastnameMapping(), domain.getEmailMapping(), domain.getMemberMapping(),
                domain.getMemberOfMapping(), domain.getUserAttributeMapping(), domain.getGroupAttributeMapping(),
                domain.getNumberMapping(), domain.getLdapOverSsl(), domain.getStartTLS(), Long.valueOf(domain.getId()));
    }

    /**
     * Deletes the domain; its users become local users.
     */
    public void deleteDomain(String id) throws SQLException {
        // Users are detached first, so no user row still refers to the domain once it is deleted;
        // each of the two statements gets its own connection from update.
        update("update pm_user set domain_id = null where domain_id = ?", Long.valueOf(id));
        update("delete from pm_domain where id = ?", Long.valueOf(id));
    }

    public static Connection ConnectToDB() {
        // Spring's DataSourceUtils returns the connection bound to the current Spring transaction
        // when there is one; callers release it with CloseConnection.
        return DataSourceUtils.getConnection(SpringContext.getBean(DataSource.class));
    }

    public static void CloseConnection(Connection connection) {
        DBUtils.closeConnection(connection);
    }

    /**
     * The document classes in their order.
     */
    public ArrayList<DocClassTable> GetAllDocClasses() {
        // Ordered by the orderId column, not by id.
        return new ArrayList<>(jdbc().query("select id, name, directory_id from pm_docclass order by orderId", DOC_CLASS));
    }

    /**
     * The document class of that name, or null.
     */
    public DocClassTable getDocClassByName(String name) {
        // When several classes share the name, the first row returned is used; none gives null.
        return jdbc().query("select id, name, directory_id from pm_docclass where name = ?", DOC_CLASS, name)
                .stream().findFirst().orElse(null);
    }

    /**
     * The indexes of the document class in their order.
     */
    public static ArrayList<IndexTable> GetAllIndecies(String docClassId) {
        // Long.valueOf throws NumberFormatException for a non-numeric class id.
        return new ArrayList<>(jdbc().query(
                "select id, name from pm_docclass_index where documentClass_id = ? order by id",
                (row, number) -> new IndexTable(row.getLong(1), row.getString(2)), Long.valueOf(docClassId)));
    }

    /**
     * The documents of the class that the user may read, added from dateFrom to dateTo (both
     * yyyy-MM-dd HH:mm:ss, both included) and holding the index values that are not empty.
     *
     * @param start   the first result, from 0
     * @param limit   the most results; 0 for all
     * @param orderBy 0 for the date added, n for the class's n-th index
     * @param sort    1 for descending, otherwise ascending
     * @param unused  its callers pass 0; not read
     */
    public static ArrayList<DocumentData> SearchDocClass(Map<IndexTable, String> indexValues, String docClassId, String userName,
                                                         String dateFrom, String dateTo, int start, int limit, int orderBy, int sort,
                                                         long unused) {
        // The right level is built from the class id, so class 12 checks
        // "system.archive.docclasses.12.read"; any result other than 0 returns an empty list
        // without a search.
        if (Authorization.checkRight("system.archive.docclasses." + docClassId + ".read", userName, false, false) != 0) {
            return new ArrayList<>();
        }
        List<DocumentSearchVariableSearchModel> indexFilters = new ArrayList<>();
        // Null and empty values are skipped, so a map with only empty values searches by class and
        // date alone; each remaining value becomes an exact-value filter keyed by the index id.
        indexValues.forEach((index, value) -> {
            if (StringUtils.isNotEmpty(value)) {
                indexFilters.add(new DocumentSearchVariableSearchModel(index.getId().toString(), range(value, null, null)));
            }
        });
        // The date range goes in as a filter with no index id, with from and to passed on
        // unchanged.
        DocumentClassSearchModel model = new DocumentClassSearchModel(indexFilters, null,
                new DocumentSearchVariableSearchModel(null, range(null, dateFrom, dateTo)), null);
        // The int paging and order arguments are widened to long for the service, and its data is
        // copied into a new ArrayList.
        return new ArrayList<>(SpringContext.getBean(DocumentClassSearchService.class)
                .search(Long.valueOf(docClassId), model, (long) start, (long) limit, (long) orderBy, (long) sort).getData());
    }

    private static JdbcTemplate jdbc() {
        return new JdbcTemplate(SpringContext.getBean(DataSource.class));
    }

    /**
     * One model covers both kinds of filter: an exact value with from and to null, or a from–to
     * range with the value null.
     */
    private static ValueSearchModel range(String value, String from, String to) {
        ValueSearchModel range = new ValueSearchModel();
        range.setValue(value);
        range.setFrom(from);
        range.setTo(to);
        return range;
    }

    private static ArrayList<DomainTable> queryDomains(String sql, Object... parameters) throws SQLException {
        ArrayList<DomainTable> domains = new ArrayList<>();
        Connection connection = DBUtils.connectToDB();
        // Try-with-resources closes the result set and the statement before the finally block
        // closes the connection, even when the query or the mapping throws; the SQLException still
        // reaches the caller.
        try (PreparedStatement statement = prepare(connection, sql, parameters); ResultSet rows = statement.executeQuery()) {
            while (rows.next()) {
                // Columns are read by name, so the select must return these exact column names;
                // the port and the boolean flags use getObject so that SQL NULL stays null instead
                // of becoming 0 or false.
                DomainTable domain = new DomainTable(rows.getString("id"), rows.getString("name"),
                        rows.getString("domainServerAdres"), rows.getObject("domainServerPort", Long.class),
                        rows.getString("domainUser"), rows.getString("domainUserPassword"),
                        rows.getString("domainBaseSearch"), rows.getString("usernameTemplate"),
                        rows.getObject("domainSpnego", Boolean.class));
                domain.setUsernameMapping(rows.getString("usernameMapping"));
                domain.setFirstnameMapping(rows.getString("firstnameMapping"));
                domain.setLastnameMapping(rows.getString("lastnameMapping"));
                domain.setEmailMapping(rows.getString("emailMapping"));
                domain.setMemberMapping(rows.getString("memberMapping"));
                domain.setMemberOfMapping(rows.getString("memberOfMapping"));
                domain.setUserAttributeMapping(rows.getString("userAttributeMapping"));
                domain.setGroupAttributeMapping(rows.getString("groupAttributeMapping"));
                domain.setNumberMapping(rows.getString("numberMapping"));
                domain.setLdapOverSsl(rows.getObject("ldapOverSsl", Boolean.class));
                domain.setStartTLS(rows.getObject("startTLS", Boolean.class));
                domains.add(domain);
            }
        } finally {
            DBUtils.closeConnection(connection);
        }
        return domains;
    }

    private static void update(String sql, Object... parameters) throws SQLException {
        Connection connection = DBUtils.connectToDB();
        try (PreparedStatement statement = prepare(connection, sql, parameters)) {
            // The changed-row count is discarded, so an update or delete that matches no row
            // passes without notice.
            statement.executeUpdate();
        } finally {
            DBUtils.closeConnection(connection);
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object... parameters) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        // Binds the parameters to the placeholders in order, starting at JDBC index 1, and
        // setObject leaves the type mapping to the driver.
        for (int i = 0; i < parameters.length; i++) {
            statement.setObject(i + 1, parameters[i]);
        }
        return statement;
    }

    /**
     * The saved search of that id, or null.
     */
    public UserSearchViewTable getUserSearchView(String viewId) throws SQLException {
        Connection connection = DBUtils.connectToDB();
        // Long.valueOf throws NumberFormatException for a non-numeric view id; because this
        // happens inside the try, the finally block still closes the connection.
        try (PreparedStatement statement = prepare(connection,
                "select id, name, description, user_name from pm_user_search_view where id = ?", Long.valueOf(viewId));
             ResultSet row = statement.executeQuery()) {
            // Only the first row is read; no row gives null.
            return row.next() ? new UserSearchViewTable(row.getString(1), row.getString(2), row.getString(3), row.getString(4)) : null;
        } finally {
            DBUtils.closeConnection(connection);
        }
    }

    /**
     * Whether the user has the saved search of that id.
     */
    public boolean CheckUserSearchViews(String userName, String viewId) throws SQLException {
        UserSearchViewTable view = getUserSearchView(viewId);
        // False when the view does not exist or belongs to another user; the name comparison is
        // case-sensitive.
        return view != null && view.getUserName().equals(userName);
    }

    public ArrayList<AdvanceSearchVariableTable> GetAllAdvanceSearchVariableInView(String viewId) throws SQLException {
        ArrayList<AdvanceSearchVariableTable> variables = new ArrayList<>();
        Connection connection = DBUtils.connectToDB();
        try (PreparedStatement statement = prepare(connection, "select name, variable_value, active, extra"
                + " from pm_search_view_variable where view_id = ? order by id", Long.valueOf(viewId));
             ResultSet rows = statement.executeQuery()) {
            while (rows.next()) {
                // JDBC getBoolean returns false when the extra column is NULL.
                variables.add(new AdvanceSearchVariableTable(rows.getString(1), rows.getString(2), rows.getString(3), rows.getBoolean(4)));
            }
        } finally {
            DBUtils.closeConnection(connection);
        }
        return variables;
    }

    public void deleteDocClassConditionProtection(String ownerName, boolean isGroup) throws SQLException {
        // Both the owner name and the group flag must match, so a user and a group with the same
        // name keep separate protections.
        update("delete from pm_docclass_condition_protection where owner_name = ? and owner_group = ?", ownerName, isGroup);
    }
}
