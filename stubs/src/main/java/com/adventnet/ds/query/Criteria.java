// Stand-in for the host framework's criteria: a WHERE condition (compare, in, like, column to column, raw SQL, and/or).
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class Criteria implements Cloneable {
    private Column column;
    private Object value;
    private int comparator;
    private boolean caseSensitive = true;
    private String rawSql;
    private String op;
    private Criteria left;
    private Criteria right;

    /** An empty criteria: matches everything. */
    public Criteria() { }

    public Criteria(Column column, Object value, int comparator) { this(column, value, comparator, true); }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column; this.value = value; this.comparator = comparator; this.caseSensitive = caseSensitive;
    }

    public Criteria(String sql, boolean unused) { this.rawSql = sql; }

    public boolean isEmpty() { return column == null && rawSql == null && op == null; }

    /** Joins this criteria with another; this object becomes the result and is returned. */
    public Criteria and(Criteria other) { return combine("AND", other); }

    public Criteria or(Criteria other) { return combine("OR", other); }

    private Criteria combine(String how, Criteria other) {
        if (other == null || other.isEmpty()) return this;
        Criteria copy = copy(this);
        Criteria o = copy(other);
        column = null; value = null; rawSql = null; caseSensitive = true;
        if (copy.isEmpty()) {
            op = o.op; left = o.left; right = o.right; column = o.column; value = o.value;
            comparator = o.comparator; caseSensitive = o.caseSensitive; rawSql = o.rawSql;
        } else {
            op = how; left = copy; right = o;
        }
        return this;
    }

    private static Criteria copy(Criteria c) {
        try { return (Criteria) c.clone(); } catch (CloneNotSupportedException e) { throw new IllegalStateException(e); }
    }

    /** The table of the first column named in this criteria. */
    public String getTableName() {
        if (column != null) return column.getTableAlias();
        return left != null ? left.getTableName() : null;
    }

    /** SQL text with ? marks; the values are appended to params. Empty criteria give "TRUE". */
    public String toSQL(List<Object> params) {
        if (op != null) return "(" + left.toSQL(params) + " " + op + " " + right.toSQL(params) + ")";
        if (rawSql != null) return rawSql;
        if (column == null) return "TRUE";
        String col = column.toSQL(params);
        if (value instanceof Column) {
            return col + sqlOp() + ((Column) value).toSQL(params);
        }
        List<Object> list = values();
        if (comparator == QueryConstants.IN || comparator == QueryConstants.NOT_IN || list.size() > 1 || value instanceof Object[] || value instanceof Collection) {
            boolean not = comparator == QueryConstants.NOT_IN || comparator == QueryConstants.NOT_EQUAL;
            if (list.isEmpty()) return not ? "TRUE" : "FALSE";
            StringBuilder sb = new StringBuilder(cased(col)).append(not ? " NOT IN (" : " IN (");
            for (int i = 0; i < list.size(); i++) {
                sb.append(i > 0 ? ", " : "").append(cased("?"));
                params.add(list.get(i));
            }
            return sb.append(')').toString();
        }
        if (value == null) {
            return col + (comparator == QueryConstants.NOT_EQUAL ? " IS NOT NULL" : " IS NULL");
        }
        switch (comparator) {
            case QueryConstants.CONTAINS: case QueryConstants.NOT_CONTAINS: params.add("%" + value + "%"); break;
            case QueryConstants.STARTS_WITH: params.add(value + "%"); break;
            case QueryConstants.ENDS_WITH: params.add("%" + value); break;
            default: params.add(value);
        }
        return cased(col) + sqlOp() + cased("?");
    }

    private String cased(String sql) {
        boolean text = !caseSensitive || isLike();
        if (!text) return sql;
        return caseSensitive ? "CAST(" + sql + " AS text)" : "lower(CAST(" + sql + " AS text))";
    }

    private boolean isLike() { return comparator == QueryConstants.LIKE || comparator == QueryConstants.NOT_LIKE || comparator >= QueryConstants.CONTAINS; }

    private String sqlOp() {
        switch (comparator) {
            case QueryConstants.EQUAL: return " = ";
            case QueryConstants.NOT_EQUAL: return " <> ";
            case QueryConstants.GREATER_EQUAL: return " >= ";
            case QueryConstants.GREATER_THAN: return " > ";
            case QueryConstants.LESS_EQUAL: return " <= ";
            case QueryConstants.LESS_THAN: return " < ";
            case QueryConstants.NOT_LIKE: case QueryConstants.NOT_CONTAINS: return " NOT LIKE ";
            default: return " LIKE ";
        }
    }

    private List<Object> values() {
        if (value instanceof Object[]) return Arrays.asList((Object[]) value);
        if (value instanceof Collection) return new ArrayList<>((Collection<?>) value);
        return value == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(value));
    }

    /** Evaluates a single-column equal comparison against one row held in memory (column names case-insensitive). */
    public boolean matches(Row row) {
        return column == null || same(row.get(column.getColumnName()), value);
    }

    private static boolean same(Object a, Object b) {
        return a == null || b == null ? a == b : Objects.equals(a.toString(), b.toString());
    }

    @Override
    public String toString() {
        List<Object> params = new ArrayList<>();
        return toSQL(params) + " " + params;
    }
}
