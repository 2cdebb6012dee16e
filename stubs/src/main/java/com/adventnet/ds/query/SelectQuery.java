// Stand-in for the host framework's select query: tables, joins, columns, criteria, group by and sort.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Query {
    void addSelectColumn(Column column);
    void addSelectColumns(List<Column> columns);
    List<Column> getSelectColumns();
    void addJoin(Join join);
    List<Join> getJoins();
    List<Table> getTableList();
    void setCriteria(Criteria criteria);
    Criteria getCriteria();
    void setGroupByClause(GroupByClause groupByClause);
    GroupByClause getGroupByClause();
    void addSortColumn(SortColumn sortColumn);
    List<SortColumn> getSortColumns();
    /** One SQL statement; its values are appended to params. selectList replaces the select columns when not null. */
    String toSQL(List<Object> params, String selectList);
}
