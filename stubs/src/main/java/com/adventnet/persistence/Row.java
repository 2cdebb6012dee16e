// Stand-in for the host framework's row: column values of one table row (names case-insensitive).
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Row {
    private final String tableName;
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public Row(String tableName) { this.tableName = tableName; }

    public String getTableName() { return tableName; }

    /** The value, or null when the column is not in the row. */
    public Object get(String column) { return values.get(column); }

    public String getString(String column) {
        Object v = values.get(column);
        return v == null ? null : v.toString();
    }

    public void set(String column, Object value) { values.put(column, value); }

    public List<String> getColumns() { return new ArrayList<>(values.keySet()); }

    List<Object> getValues() { return new ArrayList<>(values.values()); }

    @Override
    public String toString() { return tableName + values; }
}
