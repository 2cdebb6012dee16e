package com.me.rmm;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

/** A fresh database rmm_test_own_<port base> (once per test JVM) under a temporary server.home. */
public class TestDb {
    private static final String NAME = "rmm_test_own_" + Integer.getInteger("test.port.base", 18100);
    private static String home;

    public static synchronized void init() throws Exception {
        if (home == null) {
            Path dir = Files.createTempDirectory("rmm-own");
            Files.createDirectories(dir.resolve("conf"));
            Files.copy(Path.of("server/conf/database_params.conf"), dir.resolve("conf/database_params.conf"));
            home = dir.toString();
        }
        freshDatabase(Path.of(home), NAME);
    }

    /** Points the home's conf/database_params.conf at database name, dropped first, and makes the home server.home with the tables filled. */
    public static void freshDatabase(Path home, String name) throws Exception {
        Path params = home.resolve("conf/database_params.conf");
        Properties props = new Properties();
        try (Reader in = Files.newBufferedReader(params)) { props.load(in); }
        String base = props.getProperty("url").replaceAll("/[^/]*$", "/");
        if (!props.getProperty("url").equals(base + name)) {
            try (Connection c = DriverManager.getConnection(base + "postgres", props.getProperty("username"), props.getProperty("password"));
                 Statement st = c.createStatement()) {
                st.execute("DROP DATABASE IF EXISTS " + name + " WITH (FORCE)");
            }
            props.setProperty("url", base + name);
            try (Writer out = Files.newBufferedWriter(params)) { props.store(out, null); }
        }
        System.setProperty("server.home", home.toString());
        PersistenceInitializer.initialize();
    }

    /** Adds one row: table, then column/value pairs; the row comes back with its generated values. */
    public static Row add(String table, Object... columnValues) throws Exception {
        Row row = new Row(table);
        for (int i = 0; i < columnValues.length; i += 2) row.set((String) columnValues[i], columnValues[i + 1]);
        DataObject dataObject = new DataObject();
        dataObject.addRow(row);
        Persistence.getInstance().add(dataObject);
        return row;
    }
}
