// Stand-in for the host framework's join: INNER/LEFT join by column lists or by a criteria.
package com.adventnet.ds.query;

import java.util.List;

public class Join {
    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    private final Table base;
    private final Table ref;
    private final String[] baseCols;
    private final String[] refCols;
    private final Criteria criteria;
    private final int type;

    public Join(String base, String ref, String[] baseCols, String[] refCols, int type) {
        this(new Table(base), new Table(ref), baseCols, refCols, type);
    }

    public Join(Table base, Table ref, String[] baseCols, String[] refCols, int type) {
        this.base = base; this.ref = ref; this.baseCols = baseCols; this.refCols = refCols; this.criteria = null; this.type = type;
    }

    public Join(Table base, Table ref, Criteria criteria, int type) {
        this.base = base; this.ref = ref; this.baseCols = null; this.refCols = null; this.criteria = criteria; this.type = type;
    }

    public Table getReferencedTable() { return ref; }

    public String toSQL(List<Object> params) {
        StringBuilder sb = new StringBuilder(type == LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ");
        sb.append(ref.toSQL(params)).append(" ON ");
        if (criteria != null) {
            sb.append(criteria.toSQL(params));
        } else {
            for (int i = 0; i < baseCols.length; i++) {
                if (i > 0) sb.append(" AND ");
                sb.append(base.getTableName()).append('.').append(baseCols[i]).append(" = ")
                  .append(ref.getTableName()).append('.').append(refCols[i]);
            }
        }
        return sb.toString();
    }
}
