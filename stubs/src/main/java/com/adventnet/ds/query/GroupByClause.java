// Stand-in for the host framework's group-by clause: a list of Column or GroupByColumn items.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class GroupByClause {
    private final List<Column> columns = new ArrayList<>();

    public GroupByClause(List<?> items) {
        for (Object o : items) {
            columns.add(o instanceof GroupByColumn ? ((GroupByColumn) o).getGroupByColumn() : (Column) o);
        }
    }

    public List<Column> getGroupByColumns() { return columns; }
}
