/*
 * Stand-in for com.android.common.content.ProjectionMap, which no registry serves: a map from
 * the column names a caller may ask for to the SQL that SQLiteQueryBuilder selects for them.
 */
package com.android.common.content;

import java.util.HashMap;
import java.util.Map;

public class ProjectionMap extends HashMap<String, String> {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private final ProjectionMap mMap = new ProjectionMap();

        /** A column selected under its own name. */
        public Builder add(String column) {
            mMap.put(column, column);
            return this;
        }

        /** An expression selected under the given alias. */
        public Builder add(String alias, String expression) {
            mMap.put(alias, expression + " AS " + alias);
            return this;
        }

        public Builder addAll(Map<String, String> map) {
            mMap.putAll(map);
            return this;
        }

        public ProjectionMap build() {
            return mMap;
        }
    }
}
