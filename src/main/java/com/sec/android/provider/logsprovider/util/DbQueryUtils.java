package com.sec.android.provider.logsprovider.util;

import android.database.DatabaseUtils;

public final class DbQueryUtils {

    private DbQueryUtils() {
    }

    /**
     * Returns the clause "field is not value", with the value escaped as an SQL string.
     */
    public static String getInequalityClause(String field, String value) {
        return field + " != " + DatabaseUtils.sqlEscapeString(value);
    }
}
