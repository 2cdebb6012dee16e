// Stand-in for the host framework's group-by column: one GROUP BY item.
package com.adventnet.ds.query;

public class GroupByColumn {
    private final Column column;

    public GroupByColumn(Column column, boolean caseSensitive) { this.column = column; }

    public Column getGroupByColumn() { return column; }
}
