package com.talrarex.util;

import lombok.experimental.UtilityClass;

@UtilityClass
public class UsersManagement {

    private static final int DEFAULT_PAGE_SIZE = 20;

    /**
     * The number of rows a page of lists shows the user; users have no setting of their own here.
     */
    public static int getUserDefinedPageSize(String userName) {
        return DEFAULT_PAGE_SIZE;
    }
}
