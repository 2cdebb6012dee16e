// Stand-in for the host framework's persistence: reads and writes DataObjects over JDBC (keys from the database's metadata).
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Persistence {
    private static final Persistence INSTANCE = new Persistence();
    private static final Map<String, List<String>> COLUMNS = new ConcurrentHashMap<>();
    private static final Map<String, List<String>> KEYS = new ConcurrentHashMap<>();

    public static Persistence getInstance() { return INSTANCE; }

    public DataObject get(String table, Criteria criteria) throws DataAccessException {
        SelectQuery q = new SelectQueryImpl(new Table(table));
        q.addSelectColumn(Column.getColumn(null, "*"));
        q.setCriteria(criteria);
        return get(q);
    }

    /** Rows whose columns equal the values set in the given row. */
    public DataObject get(String table, Row condition) throws DataAccessException {
        return get(table, equalTo(table, condition, condition.getColumns()));
    }

    /** Runs the query and splits each result row into one Row per table it names. */
    public DataObject get(SelectQuery query) throws DataAccessException {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            List<String[]> cols = new ArrayList<>();
            StringBuilder sel = new StringBuilder();
            List<Object> params = new ArrayList<>();
            List<Column> selected = query.getSelectColumns().isEmpty() ? List.of(Column.getColumn(null, "*")) : query.getSelectColumns();
            String base = query.getTableList().get(0).getTableName();
            for (Column col : selected) {
                if ("*".equals(col.getColumnName())) {
                    for (Table t : query.getTableList()) {
                        if (t instanceof DerivedTable || (col.getTableAlias() != null && !col.getTableAlias().equalsIgnoreCase(t.getTableName()))) continue;
                        for (String name : columns(c, t.getTableName())) {
                            sel.append(sel.length() > 0 ? ", " : "").append(t.getTableName()).append('.').append(name);
                            cols.add(new String[] {t.getTableName(), name});
                        }
                    }
                } else {
                    sel.append(sel.length() > 0 ? ", " : "").append(col.toSelectSQL(params));
                    cols.add(new String[] {col.getTableAlias() == null ? base : col.getTableAlias(), col.getLabel()});
                }
            }
            String sql = query.toSQL(params, sel.toString());
            DataObject dobj = new DataObject();
            Map<String, Set<List<Object>>> seen = new HashMap<>();
            try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Map<String, Row> rows = new LinkedHashMap<>();
                    for (int i = 0; i < cols.size(); i++) {
                        String[] tc = cols.get(i);
                        rows.computeIfAbsent(tc[0].toLowerCase(), k -> new Row(tc[0])).set(tc[1], rs.getObject(i + 1));
                    }
                    for (Row r : rows.values()) {
                        List<Object> values = r.getValues();
                        // A Row keeps its values in column-name order, so equal rows of one table
                        // coming from several joined result rows compare equal and are loaded
                        // once; a table whose values are all null in a result row, as from an
                        // outer join, gives no Row.
                        if (values.stream().anyMatch(v -> v != null) && seen.computeIfAbsent(r.getTableName().toLowerCase(), k -> new HashSet<>()).add(values)) {
                            dobj.addLoadedRow(r);
                        }
                    }
                }
            }
            return dobj;
        } catch (SQLException e) {
            throw new DataAccessException("select failed: " + e.getMessage(), e);
        }
    }

    /** Writes the rows added and changed in the data object; generated values come back into the rows. */
    public DataObject add(DataObject dobj) throws DataAccessException { return save(dobj); }

    public DataObject update(DataObject dobj) throws DataAccessException { return save(dobj); }

    private DataObject save(DataObject dobj) throws DataAccessException {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            c.setAutoCommit(false);
            for (Row r : dobj.getUpdatedRows()) {
                List<String> keys = keys(c, r.getTableName());
                List<Object> params = new ArrayList<>();
                StringBuilder sb = new StringBuilder();
                for (String col : r.getColumns()) {
                    if (keys.stream().anyMatch(col::equalsIgnoreCase)) continue;
                    sb.append(sb.length() > 0 ? ", " : "").append(col).append(" = ?");
                    params.add(r.get(col));
                }
                if (sb.length() > 0) exec(c, "UPDATE " + r.getTableName() + " SET " + sb + " WHERE ", keyCriteria(c, r), params);
            }
            for (Row r : dobj.getAddedRows()) insert(c, r);
            c.commit();
            dobj.clearChanges();
            return dobj;
        } catch (SQLException e) {
            throw new DataAccessException("write failed: " + e.getMessage(), e);
        }
    }

    private void insert(Connection c, Row r) throws SQLException {
        List<String> names = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (String col : r.getColumns()) {
            if (r.get(col) != null) { names.add(col); params.add(r.get(col)); }
        }
        String sql = names.isEmpty() ? "INSERT INTO " + r.getTableName() + " DEFAULT VALUES RETURNING *"
                : "INSERT INTO " + r.getTableName() + " (" + String.join(", ", names) + ") VALUES ("
                  + String.join(", ", java.util.Collections.nCopies(names.size(), "?")) + ") RETURNING *";
        try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
            // Each insert returns exactly one row; its column names are upper-cased, and Row keys
            // ignore case, so generated values such as keys replace the row's own entries instead
            // of adding copies.
            rs.next();
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) r.set(md.getColumnName(i).toUpperCase(), rs.getObject(i));
        }
    }

    public void delete(Criteria criteria) throws DataAccessException {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            exec(c, "DELETE FROM " + criteria.getTableName() + " WHERE ", criteria, new ArrayList<>());
        } catch (SQLException e) {
            throw new DataAccessException("delete failed: " + e.getMessage(), e);
        }
    }

    public int update(UpdateQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : query.getUpdateColumns().entrySet()) {
            sb.append(sb.length() > 0 ? ", " : "").append(e.getKey()).append(" = ?");
            params.add(e.getValue());
        }
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            return exec(c, "UPDATE " + query.getTableName() + " SET " + sb + " WHERE ", new Criteria(), params);
        } catch (SQLException e) {
            throw new DataAccessException("update failed: " + e.getMessage(), e);
        }
    }

    private static Criteria equalTo(String table, Row row, List<String> names) {
        Criteria crit = new Criteria();
        for (String n : names) crit.and(new Criteria(Column.getColumn(table, n), row.get(n), 0));
        return crit;
    }

    private static Criteria keyCriteria(Connection c, Row r) throws SQLException {
        List<String> keys = keys(c, r.getTableName());
        if (keys.isEmpty()) throw new SQLException("no primary key on " + r.getTableName());
        for (String k : keys) if (r.get(k) == null) throw new SQLException("row of " + r.getTableName() + " lacks key " + k);
        return equalTo(r.getTableName(), r, keys);
    }

    private static int exec(Connection c, String sql, Criteria crit, List<Object> params) throws SQLException {
        String where = crit.toSQL(params);
        try (PreparedStatement ps = prepare(c, sql + where, params)) {
            return ps.executeUpdate();
        }
    }

    /** Values go as untyped text so that PostgreSQL casts them to each column's type. */
    public static PreparedStatement prepare(Connection c, String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            Object v = params.get(i);
            if (v == null) ps.setNull(i + 1, Types.OTHER);
            else ps.setObject(i + 1, v.toString(), Types.OTHER);
        }
        return ps;
    }

    static List<String> columns(Connection c, String table) throws SQLException {
        String key = c.getMetaData().getURL() + "/" + table.toLowerCase();
        List<String> cols = COLUMNS.get(key);
        if (cols == null) {
            cols = new ArrayList<>();
            try (ResultSet rs = c.getMetaData().getColumns(null, "public", table.toLowerCase(), null)) {
                while (rs.next()) cols.add(rs.getString("COLUMN_NAME").toUpperCase());
            }
            if (cols.isEmpty()) throw new SQLException("no table " + table);
            COLUMNS.put(key, cols);
        }
        return cols;
    }

    static List<String> keys(Connection c, String table) throws SQLException {
        String key = c.getMetaData().getURL() + "/" + table.toLowerCase();
        List<String> keys = KEYS.get(key);
        if (keys == null) {
            keys = new ArrayList<>();
            DatabaseMetaData md = c.getMetaData();
            try (ResultSet rs = md.getPrimaryKeys(null, "public", table.toLowerCase())) {
                while (rs.next()) keys.add(rs.getString("COLUMN_NAME").toUpperCase());
            }
            KEYS.put(key, keys);
        }
        return keys;
    }
}
