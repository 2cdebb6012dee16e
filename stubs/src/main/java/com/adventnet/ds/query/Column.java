// Stand-in for the host framework's column: a table column, "*", or a function (count, max, string aggregation); type and definition are not needed here.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import java.util.List;

public class Column {
    private final String tableAlias;
    private final String columnName;
    private String columnAlias;
    private String function;
    private Object[] args;

    public Column(String tableAlias, String columnName) { this.tableAlias = tableAlias; this.columnName = columnName; }

    public Column(String tableAlias, String columnName, String columnAlias) { this(tableAlias, columnName); this.columnAlias = columnAlias; }

    public static Column getColumn(String tableAlias, String columnName) { return new Column(tableAlias, columnName); }

    public static Column getColumn(String tableAlias, String columnName, String columnAlias) { return new Column(tableAlias, columnName, columnAlias); }

    /** ARRAY_STRING_ARRAY_ARG(col, sep) joins the values with sep; other names are called as SQL functions. */
    public static Column createFunction(String name, Object[] args) {
        Column c = new Column(null, name);
        c.function = name;
        c.args = args;
        return c;
    }

    public Column count() { return wrap("COUNT"); }

    public Column maximum() { return wrap("MAX"); }

    public Column minimum() { return wrap("MIN"); }

    private Column wrap(String fn) {
        Column c = new Column(tableAlias, columnName);
        c.function = fn;
        c.args = new Object[] {this};
        return c;
    }

    public String getTableAlias() { return tableAlias; }

    public String getColumnName() { return columnName; }

    public void setColumnAlias(String columnAlias) { this.columnAlias = columnAlias; }

    public void setType(int type) { }

    public void setDefinition(ColumnDefinition definition) { }

    /** Name a result of this column is read by: the alias, else the column name. */
    public String getLabel() { return columnAlias != null ? columnAlias : columnName; }

    public String toSQL(List<Object> params) {
        if (function == null) {
            return tableAlias == null ? columnName : tableAlias + "." + columnName;
        }
        if ("ARRAY_STRING_ARRAY_ARG".equalsIgnoreCase(function)) {
            return "array_to_string(array_agg(" + arg(args[0], params) + "), " + arg(args[1], params) + ")";
        }
        StringBuilder sb = new StringBuilder(function).append('(');
        for (int i = 0; i < args.length; i++) {
            sb.append(i > 0 ? ", " : "").append(arg(args[i], params));
        }
        return sb.append(')').toString();
    }

    public String toSelectSQL(List<Object> params) {
        String sql = toSQL(params);
        if (columnAlias == null) return sql;
        return sql + " AS " + columnAlias.substring(columnAlias.lastIndexOf('.') + 1);
    }

    private static String arg(Object o, List<Object> params) {
        if (o instanceof Column) return ((Column) o).toSQL(params);
        params.add(o);
        return "CAST(? AS text)";
    }

    @Override
    public String toString() { return tableAlias == null ? columnName : tableAlias + "." + columnName; }
}
