// Stand-in for the host framework's persistence bootstrap: creates the database and roles if missing and runs the SQL scripts.
package com.adventnet.persistence;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.api.RelationalAPI;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Connects to the server's postgres database with the url's credentials and creates roles medc and
 * dcuser, the url's database and desktopcentral where missing. Then, unless table rmmparams
 * already exists in the url's database, it runs in order each bundled SQL script found on the
 * classpath, skipping absent ones. In the same transaction it stores the current time in
 * milliseconds as InstallationProperties parameter it and sets DBCredentialsAudit's postgres
 * password to superuser_pass.
 */
public class PersistenceInitializer {
    private static final Logger LOGGER = Logger.getLogger(PersistenceInitializer.class.getName());
    private static final String[] SCRIPTS = {"sql/framework-schema.sql", "sql/rmm-schema.sql", "sql/framework-data.sql",
        "sql/rmm-data.sql", "sql/ads-apis.sql", "sql/ads-apis-opm.sql"};

    public static DBAdapter createDBAdapter(Properties props) { return new DBAdapter(); }

    /** Idempotent: creates what is missing (database of the url, roles medc and dcuser, database desktopcentral, tables). */
    public static synchronized void initialize() throws SQLException, IOException {
        Properties p = RelationalAPI.getDBProps();
        String url = p.getProperty("url");
        int slash = url.lastIndexOf('/');
        int q = url.indexOf('?', slash);
        String db = q < 0 ? url.substring(slash + 1) : url.substring(slash + 1, q);
        String adminUrl = url.substring(0, slash + 1) + "postgres" + (q < 0 ? "" : url.substring(q));
        try (Connection c = DriverManager.getConnection(adminUrl, p.getProperty("username"), p.getProperty("password", ""));
             Statement st = c.createStatement()) {
            for (String role : List.of("medc", "dcuser")) {
                if (!exists(c, "SELECT 1 FROM pg_roles WHERE rolname = ?", role)) st.execute("CREATE ROLE \"" + role + "\" LOGIN");
            }
            for (String name : List.of(db, "desktopcentral")) {
                if (!exists(c, "SELECT 1 FROM pg_database WHERE datname = ?", name)) st.execute("CREATE DATABASE \"" + name.replace("\"", "") + "\"");
            }
        }
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement()) {
            if (exists(c, "SELECT 1 FROM information_schema.tables WHERE table_schema = 'public' AND table_name = ?", "rmmparams")) return;
            LOGGER.info("Creating the tables of " + db);
            c.setAutoCommit(false);
            for (String script : SCRIPTS) {
                try (InputStream in = PersistenceInitializer.class.getClassLoader().getResourceAsStream(script)) {
                    if (in != null) st.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO InstallationProperties (PARAM_NAME, PARAM_VALUE) VALUES ('it', ?)")) {
                ps.setString(1, String.valueOf(System.currentTimeMillis()));
                ps.executeUpdate();
            }
            try (PreparedStatement ps = c.prepareStatement("UPDATE DBCredentialsAudit SET PASSWORD = ? WHERE USERNAME = 'postgres'")) {
                ps.setString(1, p.getProperty("superuser_pass", ""));
                ps.executeUpdate();
            }
            c.commit();
        }
    }

    private static boolean exists(Connection c, String sql, String value) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, value);
            try (ResultSet rs = ps.executeQuery()) { return rs.next(); }
        }
    }
}
