/*
 * Launches each operator main class in a JVM of its own with the test classpath and -Dserver.home
 * set to a chosen home, then checks exit codes and the effects on files and the database. Product
 * start and stop are observed through small shell scripts that record their arguments; the
 * programs find them through a properties file that maps the monitoring product's GUID to its
 * folder. The run helper appends all output to operator.log under the shared home and fails the
 * test if a program is still running after two minutes. Tests that change shared files, rows or
 * databases put them back in finally blocks so later tests see the installation as before.
 */
package com.me.rmm.operator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.rmm.ServerTestBase;
import com.me.rmm.util.RMMFwUtil;

import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The main programs an operator runs with java -cp against the installation, each in a process of its own. */
class OperatorProgramsTest extends ServerTestBase {

    /**
     * The GUID the location file maps to the monitoring product's folder; the shutdown argument
     * names it too, so both point at the same product.
     */
    private static final String OPM_GUID = "{C85FFCA7-C613-4F4C-AA3B-79D14FD769C6}";

    @Test
    void startUpRunsTheMonitoringProductsStartScript() throws Exception {
        // Creates bin/ADSStartup.bat, which records its arguments in started.txt.
        Path product = script("start-product", "ADSStartup.bat", "started.txt");
        // the registry points at a folder without the product's scripts: nothing is started
        locate(Files.createDirectories(home.resolve("empty-product")));
        // The program still exits with 0 when it finds no start script.
        assertEquals(0, run(home, "com.me.rmm.server.SingleStartUpExtn"));
        assertFalse(Files.exists(product.resolve("started.txt")));
        locate(product);
        assertEquals(0, run(home, "com.me.rmm.server.SingleStartUpExtn"));
        // The start script gets the product's bin folder followed by the words console and false.
        assertEquals(product.resolve("bin") + " console false", Files.readString(product.resolve("started.txt")).trim());
    }

    @Test
    void shutDownRunsTheStopScriptOfEachListedProduct() throws Exception {
        // Creates bin/ADSShutdown.bat, which records its arguments in stopped.txt.
        Path product = script("stop-product", "ADSShutdown.bat", "stopped.txt");
        locate(product);
        // no product list given: the program fails and stops nothing
        assertNotEquals(0, run(home, "com.me.rmm.server.SingleShutDownExtn"));
        assertFalse(Files.exists(product.resolve("stopped.txt")));
        // The product list is a JSON array whose quotes are written as &quot; entities; its single
        // entry is tagged OpM and carries the GUID the location file maps to the script folder.
        assertEquals(0, run(home, "com.me.rmm.server.SingleShutDownExtn", "[{&quot;TAG_NAME&quot;:&quot;OpM&quot;,&quot;GUID&quot;:&quot;" + OPM_GUID + "&quot;}]"));
        // The stop script gets only the product's bin folder.
        assertEquals(product.resolve("bin").toString(), Files.readString(product.resolve("stopped.txt")).trim());
    }

    @Test
    void migratedServerTakesTheProductDetailsFile() throws Exception {
        Path xml = home.resolve("conf/RMM/ADSProductDetails.xml");
        // The installed details file is kept so the finally block can write it back.
        String saved = Files.readString(xml);
        // Template for String.format: the first placeholder is the first product's port, the
        // second is the second product's port.
        String details = "<ADSProducts><ADSProductDetails INTEGRATED_PRODUCT_NAME=\"DC\" PROTOCOL=\"HTTPS\" PORT=\"%s\"/>"
                + "<ADSProductDetails INTEGRATED_PRODUCT_NAME=\"OpManager\" PROTOCOL=\"HTTPS\" PORT=\"%s\"/></ADSProducts>";
        try {
            // a port that is no number: no product row changes, the server is still marked migrated
            Files.writeString(xml, String.format(details, "80x", "8443"));
            // The program exits with 0 even though one port is not a number.
            assertEquals(0, run(home, "com.me.rmm.server.util.RMMMigratedServerUtil"));
            // Product 1 keeps its http protocol, showing that the bad file changed no product row.
            assertEquals("http", DBUtil.getFirstValue("SELECT PROTOCOL FROM ADSProductDetails WHERE PRODUCT_ID = 1"));
            assertEquals("true", RMMFwUtil.getValueFromRmmParam("Migrated_Server"));

            Files.writeString(xml, String.format(details, "8383", "8443"));
            assertEquals(0, run(home, "com.me.rmm.server.util.RMMMigratedServerUtil"));
            // Hosts are stored in lower case, so the expected name is lowered the same way.
            String host = InetAddress.getLocalHost().getHostName().toLowerCase();
            List<Object[]> rows = DBUtil.query("SELECT PROTOCOL, HOST, PORT FROM ADSProductDetails ORDER BY PRODUCT_ID");
            // Rows are compared as lists, so each port must come back as the Integer 8383 or 8443,
            // with https and the local host name.
            assertEquals(List.of("https", host, 8383), List.of(rows.get(0)));
            assertEquals(List.of("https", host, 8443), List.of(rows.get(1)));
            assertEquals(host, RMMFwUtil.getValueFromRmmParam("RMM_SERVER_HOST"));
            assertEquals("true", RMMFwUtil.getValueFromRmmParam("UPDATE_DEFAULT_INTEGRATION_SETTINGS"));
        } finally {
            Files.writeString(xml, saved);
            // Both rows go back to http, localhost and their ports BASE+20 and BASE+60, undoing
            // the migration for later tests.
            DBUtil.execute("UPDATE ADSProductDetails SET PROTOCOL = 'http', HOST = 'localhost', PORT = ? WHERE PRODUCT_ID = 1", BASE + 20);
            DBUtil.execute("UPDATE ADSProductDetails SET PROTOCOL = 'http', HOST = 'localhost', PORT = ? WHERE PRODUCT_ID = 2", BASE + 60);
            // Removing the migrated marker lets a later run start from an unmigrated server again.
            DBUtil.execute("DELETE FROM RmmParams WHERE PARAM_NAME = 'Migrated_Server'");
        }
    }

    @Test
    void standAlonePersistenceDropsTheOldDatabaseAndGrantsReadAccess() throws Exception {
        // the installation's database, which the given statements name
        if (DBUtil.getFirstValue("SELECT 1 FROM pg_database WHERE datname = 'rmmcentral'") == null) {
            DBUtil.execute("CREATE DATABASE rmmcentral");
        }
        // an installation without its database settings: the program fails
        assertEquals(1, run(Files.createTempDirectory("no-settings"), "com.me.rmm.persistence.StandAlonePersistenceRMMExtn"));
        try {
            // a grant that fails fails the run: a database whose tables live in a schema other than public
            Properties params = new Properties();
            try (Reader in = Files.newBufferedReader(home.resolve("conf/database_params.conf"))) {
                params.load(in);
            }
            // BASE is part of the name, giving this run's bare database a name of its own.
            String bare = "rmm_test_bare_" + BASE;
            // Any bare database left by an earlier run is dropped before it is created again.
            DBUtil.execute("DROP DATABASE IF EXISTS " + bare);
            DBUtil.execute("CREATE DATABASE " + bare);
            // The regex replaces the last path segment of the JDBC URL, the database name; for
            // example .../rmm_test_7 becomes .../rmm_test_bare_7 when BASE is 7.
            params.setProperty("url", params.getProperty("url").replaceAll("/[^/]*$", "/" + bare));
            try (Connection c = DriverManager.getConnection(params.getProperty("url"), params.getProperty("username"), params.getProperty("password"))) {
                // Without a public schema, the tables in this database are created in rmm instead.
                c.createStatement().execute("DROP SCHEMA public CASCADE; CREATE SCHEMA rmm");
            }
            // With this search_path, unqualified table names in this database resolve to the rmm
            // schema.
            DBUtil.execute("ALTER DATABASE " + bare + " SET search_path = rmm");
            // getParent of bare/conf is bare, which becomes the program's server home.
            Path bareHome = Files.createDirectories(home.resolve("bare/conf")).getParent();
            try (Writer out = Files.newBufferedWriter(bareHome.resolve("conf/database_params.conf"))) {
                params.store(out, null);
            }
            // Exit code 1 is expected because a grant fails against this database.
            assertEquals(1, run(bareHome, "com.me.rmm.persistence.StandAlonePersistenceRMMExtn"));
            DBUtil.execute("DROP DATABASE " + bare);

            // Against the real installation the program must succeed.
            assertEquals(0, run(home, "com.me.rmm.persistence.StandAlonePersistenceRMMExtn"));
            assertNull(DBUtil.getFirstValue("SELECT 1 FROM pg_database WHERE datname = 'desktopcentral'"));
            // The medc role is expected to be able to read rmmparams but not to insert into it.
            assertEquals(true, DBUtil.getFirstValue("SELECT has_table_privilege('medc', 'rmmparams', 'SELECT')"));
            assertEquals(false, DBUtil.getFirstValue("SELECT has_table_privilege('medc', 'rmmparams', 'INSERT')"));
        } finally {
            // the machine keeps the (empty) database every start makes
            if (DBUtil.getFirstValue("SELECT 1 FROM pg_database WHERE datname = 'desktopcentral'") == null) DBUtil.execute("CREATE DATABASE desktopcentral");
        }
    }

    @Test
    void installUtilStoresTheWebServerPorts() throws Exception {
        // The web server settings file the install program writes.
        Path settings = home.resolve("conf/websettings.conf");
        // A port that is not a number gives exit code 4 and no settings file.
        assertEquals(4, run(home, "com.me.rmm.util.RMMInstallUtil", home.toString(), "80x", "8443"));
        assertFalse(Files.exists(settings));
        // The first argument is the home folder, then the HTTP port and the HTTPS port.
        assertEquals(0, run(home, "com.me.rmm.util.RMMInstallUtil", home.toString(), "9090", "9443"));
        Properties stored = new Properties();
        try (Reader in = Files.newBufferedReader(settings)) {
            stored.load(in);
        }
        // The two ports are stored under opm.http.port and opm.https.port.
        assertEquals("9090", stored.getProperty("opm.http.port"));
        assertEquals("9443", stored.getProperty("opm.https.port"));
    }

    /** A product folder with bin/NAME, a script that writes its arguments to OUT in the folder. */
    private static Path script(String folder, String name, String out) throws Exception {
        // The folder sits under the shared home, so the location file can point at it.
        Path product = home.resolve(folder);
        Path bin = Files.createDirectories(product.resolve("bin"));
        // A shell script that writes all of its arguments ("$@") on one line to the output file,
        // whose absolute path is written into the script.
        Path script = Files.writeString(bin.resolve(name), "#!/bin/sh\necho \"$@\" > \"" + product.resolve(out) + "\"\n");
        // Without the execute bit the launched program could not run the script.
        assertTrue(script.toFile().setExecutable(true));
        return product;
    }

    /** The registry stand-in's settings: the monitoring product's GUID mapped to its folder. */
    private static void locate(Path product) throws Exception {
        // The file is overwritten on each call, so only one mapping is in place at a time.
        Files.writeString(home.resolve("conf/product-locations.properties"), OPM_GUID + "=" + product + "\n");
    }

    /**
     * Runs main in a new JVM with the given server home and arguments and returns its exit code.
     */
    private static int run(Path serverHome, String main, String... args) throws Exception {
        // Uses the java binary and classpath of the test JVM, so the child sees the same classes.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dserver.home=" + serverHome, "-cp", System.getProperty("java.class.path"), main));
        command.addAll(List.of(args));
        // Standard error is merged into standard output, and each run appends to the same log.
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(home.resolve("operator.log").toFile())).start();
        // waitFor returns false if the process is still running after two minutes, which fails the
        // test with the program's name.
        assertTrue(process.waitFor(2, TimeUnit.MINUTES), main + " did not end");
        return process.exitValue();
    }
}
