// Stand-in for the host framework's data set: a cursor over the result of one select query.
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public class DataSet implements AutoCloseable {
    private final Statement statement;
    private final ResultSet rs;
    private final List<Column> columns;

    /** columns: the query's select columns (for their aliases), or null to use the result's own labels. */
    public DataSet(Statement statement, ResultSet rs, List<Column> columns) {
        this.statement = statement; this.rs = rs; this.columns = columns;
    }

    public boolean next() throws SQLException { return rs.next(); }

    public int getColumnCount() throws SQLException { return rs.getMetaData().getColumnCount(); }

    public String getColumnName(int index) throws SQLException {
        if (columns != null && columns.size() >= index && !"*".equals(columns.get(index - 1).getColumnName())) {
            return columns.get(index - 1).getLabel();
        }
        return rs.getMetaData().getColumnLabel(index);
    }

    public Object getValue(int index) throws SQLException { return rs.getObject(index); }

    /** By alias or column name (case-insensitive); a dotted alias also answers to its last part. */
    public Object getValue(String name) throws SQLException {
        int n = getColumnCount();
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 1; i <= n; i++) {
                String label = getColumnName(i);
                if (label.equalsIgnoreCase(name) || (pass == 1 && label.toLowerCase().endsWith("." + name.toLowerCase()))
                        || (pass == 1 && name.toLowerCase().endsWith("." + label.toLowerCase()))) {
                    return rs.getObject(i);
                }
            }
        }
        return null;
    }

    public void close() throws SQLException {
        try { rs.close(); } finally { statement.close(); }
    }
}
