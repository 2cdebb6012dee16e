// Stand-in for the host framework's derived table: a sub-select used as a named table.
package com.adventnet.ds.query;

import java.util.List;

public class DerivedTable extends Table {
    private final Query query;

    public DerivedTable(String tableName, Query query) { super(tableName); this.query = query; }

    @Override
    public String toSQL(List<Object> params) { return "(" + ((SelectQueryImpl) query).toSQL(params) + ") " + getTableName(); }
}
