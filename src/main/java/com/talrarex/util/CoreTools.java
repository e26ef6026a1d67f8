package com.talrarex.util;

import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewTable;

import java.sql.SQLException;

import lombok.experimental.UtilityClass;

/**
 * Lookups that the actions share.
 */
@UtilityClass
public class CoreTools {

    /**
     * The saved search of that id, or null.
     */
    public static UserSearchViewTable getUserSearchView(String viewId) throws SQLException {
        return new DBManagement().getUserSearchView(viewId);
    }
}
