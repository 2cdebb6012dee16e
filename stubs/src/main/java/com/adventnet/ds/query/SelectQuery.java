// Stand-in for the host framework's select query: tables, joins, columns, criteria, group by and sort.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Query {
    void addSelectColumn(Column column);
    List<Column> getSelectColumns();
    void addJoin(Join join);
    List<Table> getTableList();
    void setCriteria(Criteria criteria);
    Criteria getCriteria();
    void setGroupByClause(GroupByClause groupByClause);
    void addSortColumn(SortColumn sortColumn);
    /** One SQL statement; its values are appended to params. selectList replaces the select columns when not null. */
    String toSQL(List<Object> params, String selectList);
}
