// Stand-in for the host framework's data object: rows of one or more tables plus the rows added or changed.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataObject {
    private final Map<String, List<Row>> tables = new LinkedHashMap<>();
    private final List<Row> added = new ArrayList<>();
    private final Set<Row> updated = Collections.newSetFromMap(new IdentityHashMap<>());

    private List<Row> list(String table) { return tables.getOrDefault(table.toLowerCase(), new ArrayList<>()); }

    void addLoadedRow(Row row) { tables.computeIfAbsent(row.getTableName().toLowerCase(), k -> new ArrayList<>()).add(row); }

    public boolean isEmpty() { return tables.values().stream().allMatch(List::isEmpty); }

    public boolean containsTable(String table) { return !list(table).isEmpty(); }

    public int size(String table) { return list(table).size(); }

    public Iterator<Row> getRows(String table) { return new ArrayList<>(list(table)).iterator(); }

    public Row getRow(String table) { return getFirstRow(table); }

    /** The first row of the table that matches the criteria (evaluated in memory), or null. */
    public Row getRow(String table, Criteria criteria) {
        return list(table).stream().filter(criteria::matches).findFirst().orElse(null);
    }

    public Row getFirstRow(String table) {
        List<Row> l = list(table);
        return l.isEmpty() ? null : l.get(0);
    }

    public Object getFirstValue(String table, String column) {
        Row r = getFirstRow(table);
        return r == null ? null : r.get(column);
    }

    /** Adds a new row; it is inserted by the next Persistence.add or update of this object. */
    public void addRow(Row row) {
        addLoadedRow(row);
        added.add(row);
    }

    /** Marks a row as changed; it is written by primary key by the next Persistence.update. */
    public void updateRow(Row row) {
        if (!added.contains(row)) updated.add(row);
    }

    List<Row> getAddedRows() { return added; }

    Set<Row> getUpdatedRows() { return updated; }

    void clearChanges() { added.clear(); updated.clear(); }

    @Override
    public String toString() { return tables.toString(); }
}
