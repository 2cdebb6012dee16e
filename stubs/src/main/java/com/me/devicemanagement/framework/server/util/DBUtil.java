// Stand-in for the host framework's DB helper: unique values, row counts and small parameterised queries over the framework tables.
package com.me.devicemanagement.framework.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DBUtil {
    public static Long getUVHValue(String pattern) {
        Object v = getFirstValue("SELECT GENVALUES FROM UVHValues WHERE PATTERN = ?", pattern);
        return v == null ? null : ((Number) v).longValue();
    }

    public static int getDOSize(DataObject dataObject, String table) {
        return dataObject == null ? 0 : dataObject.size(table);
    }

    /** Rows of a parameterised SELECT, each as its column values. */
    public static List<Object[]> query(String sql, Object... args) {
        List<Object[]> rows = new ArrayList<>();
        try (Connection c = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = Persistence.prepare(c, sql, Arrays.asList(args));
             ResultSet rs = ps.executeQuery()) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) row[i] = rs.getObject(i + 1);
                rows.add(row);
            }
        } catch (Exception e) {
            throw new IllegalStateException("query failed: " + sql, e);
        }
        return rows;
    }

    public static Object getFirstValue(String sql, Object... args) {
        List<Object[]> rows = query(sql, args);
        return rows.isEmpty() ? null : rows.get(0)[0];
    }

    /** Runs a parameterised INSERT/UPDATE/DELETE. */
    public static int execute(String sql, Object... args) {
        try (Connection c = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = Persistence.prepare(c, sql, Arrays.asList(args))) {
            return ps.executeUpdate();
        } catch (Exception e) {
            throw new IllegalStateException("update failed: " + sql, e);
        }
    }

    /** PARAM_VALUE of a (PARAM_NAME, PARAM_VALUE) table such as SyMParameter. */
    public static String getParam(String table, String name) {
        Object v = getFirstValue("SELECT PARAM_VALUE FROM " + table + " WHERE PARAM_NAME = ?", name);
        return v == null ? null : v.toString();
    }

    public static void setParam(String table, String name, String value) {
        execute("INSERT INTO " + table + " (PARAM_NAME, PARAM_VALUE) VALUES (?, ?) ON CONFLICT (PARAM_NAME) DO UPDATE SET PARAM_VALUE = EXCLUDED.PARAM_VALUE", name, value);
    }

    public static void deleteParam(String table, String name) {
        execute("DELETE FROM " + table + " WHERE PARAM_NAME = ?", name);
    }
}
