// Stand-in for the host framework's select query: builds one parameterised SELECT statement.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {
    private final Table base;
    private final List<Column> columns = new ArrayList<>();
    private final List<Join> joins = new ArrayList<>();
    private final List<SortColumn> sorts = new ArrayList<>();
    private Criteria criteria;
    private GroupByClause groupBy;

    public SelectQueryImpl(Table base) { this.base = base; }

    public void addSelectColumn(Column column) { columns.add(column); }

    public List<Column> getSelectColumns() { return columns; }

    public void addJoin(Join join) { joins.add(join); }

    public List<Table> getTableList() {
        List<Table> list = new ArrayList<>();
        list.add(base);
        for (Join j : joins) list.add(j.getReferencedTable());
        return list;
    }

    public void setCriteria(Criteria criteria) { this.criteria = criteria; }

    public Criteria getCriteria() { return criteria; }

    public void setGroupByClause(GroupByClause groupBy) { this.groupBy = groupBy; }

    public void addSortColumn(SortColumn sortColumn) { sorts.add(sortColumn); }

    public String toSQL(List<Object> params) { return toSQL(params, null); }

    public String toSQL(List<Object> params, String selectList) {
        StringBuilder sb = new StringBuilder("SELECT ");
        if (selectList != null) {
            sb.append(selectList);
        } else if (columns.isEmpty()) {
            sb.append('*');
        } else {
            for (int i = 0; i < columns.size(); i++) {
                sb.append(i > 0 ? ", " : "").append(columns.get(i).toSelectSQL(params));
            }
        }
        sb.append(" FROM ").append(base.toSQL(params));
        for (Join j : joins) sb.append(j.toSQL(params));
        if (criteria != null && !criteria.isEmpty()) sb.append(" WHERE ").append(criteria.toSQL(params));
        if (groupBy != null && !groupBy.getGroupByColumns().isEmpty()) {
            sb.append(" GROUP BY ");
            List<Column> g = groupBy.getGroupByColumns();
            for (int i = 0; i < g.size(); i++) sb.append(i > 0 ? ", " : "").append(g.get(i).toSQL(params));
        }
        for (int i = 0; i < sorts.size(); i++) {
            SortColumn s = sorts.get(i);
            sb.append(i == 0 ? " ORDER BY " : ", ").append(s.getColumn().toSQL(params)).append(s.isAscending() ? " ASC" : " DESC");
        }
        return sb.toString();
    }

    @Override
    public String toString() { return toSQL(new ArrayList<>()); }
}
