// Stand-in for the host framework's relational API: JDBC connections from conf/database_params.conf and query cursors.
package com.adventnet.db.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.Persistence;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class RelationalAPI {
    private static final RelationalAPI INSTANCE = new RelationalAPI();

    public static RelationalAPI getInstance() { return INSTANCE; }

    /** url, username, password, superuser_pass from &lt;server.home&gt;/conf/database_params.conf. */
    public static Properties getDBProps() {
        Properties props = new Properties();
        File f = new File(System.getProperty("server.home", "server") + File.separator + "conf" + File.separator + "database_params.conf");
        try (InputStream in = new FileInputStream(f)) {
            props.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + f, e);
        }
        return props;
    }

    public Connection getConnection() throws SQLException {
        Properties p = getDBProps();
        return DriverManager.getConnection(p.getProperty("url"), p.getProperty("username"), p.getProperty("password", ""));
    }

    /** Runs the select query; the caller closes the DataSet and the connection. */
    public DataSet executeQuery(Query query, Connection connection) throws SQLException {
        SelectQuery q = (SelectQuery) query;
        List<Object> params = new ArrayList<>();
        String sql = q.toSQL(params, null);
        PreparedStatement ps = Persistence.prepare(connection, sql, params);
        List<Column> cols = q.getSelectColumns().stream().anyMatch(c -> "*".equals(c.getColumnName())) ? null : q.getSelectColumns();
        return new DataSet(ps, ps.executeQuery(), cols);
    }
}
