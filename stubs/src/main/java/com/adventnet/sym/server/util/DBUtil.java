// Stand-in for the parent product's (DC) DB helper: the smallest value of a column, read through the persistence stand-in.
package com.adventnet.sym.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import java.sql.Connection;

public class DBUtil {
    public static Object getMinOfValue(String table, String column, Criteria criteria) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(table));
        query.addSelectColumn(Column.getColumn(table, column).minimum());
        if (criteria != null) query.setCriteria(criteria);
        try (Connection c = RelationalAPI.getInstance().getConnection(); DataSet ds = RelationalAPI.getInstance().executeQuery(query, c)) {
            return ds.next() ? ds.getValue(1) : null;
        }
    }
}
