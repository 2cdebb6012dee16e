// Stand-in for the host framework's table reference: a table name used in queries.
package com.adventnet.ds.query;

import java.util.List;

public class Table {
    private final String tableName;

    public Table(String tableName) { this.tableName = tableName; }

    public static Table getTable(String tableName) { return new Table(tableName); }

    public String getTableName() { return tableName; }

    public String toSQL(List<Object> params) { return tableName; }
}
