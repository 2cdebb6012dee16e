// Stand-in for the host framework's group-by column: one GROUP BY item.
package com.adventnet.ds.query;

public class GroupByColumn {
    private final Column column;
    private final boolean caseSensitive;

    public GroupByColumn(Column column, boolean caseSensitive) { this.column = column; this.caseSensitive = caseSensitive; }

    public Column getGroupByColumn() { return column; }

    public boolean isCaseSensitive() { return caseSensitive; }
}
