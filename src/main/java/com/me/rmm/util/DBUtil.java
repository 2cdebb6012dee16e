package com.me.rmm.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.me.devicemanagement.framework.server.util.SyMUtil;

public class DBUtil {

    /** The column's value in the first row of the table that matches the criteria, or null. */
    public static Object getColumnValue(String tableName, String columnName, Criteria criteria) throws DataAccessException {
        return SyMUtil.getPersistence().get(tableName, criteria).getFirstValue(tableName, columnName);
    }
}
