// Stand-in for the host framework's update query: the table and the new column values.
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery {
    private final String tableName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public UpdateQueryImpl(String tableName) { this.tableName = tableName; }

    public String getTableName() { return tableName; }

    public void setUpdateColumn(String column, Object value) { values.put(column, value); }

    public Map<String, Object> getUpdateColumns() { return values; }
}
