/*
 * Runs once as a standalone program that starts the database, drops the desktopcentral database,
 * and gives the medc role and public select-only access to rmmcentral's public schema. It then
 * stops the database again. Connection details come from database_params.conf under server.home,
 * and main turns the outcome into the process exit code.
 */
package com.me.rmm.persistence;

import com.adventnet.persistence.StandAlonePersistenceDCExtn;
import com.adventnet.persistence.StandAlonePersistenceExtn;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StandAlonePersistenceRMMExtn extends StandAlonePersistenceExtn {


    private static final Logger LOGGER = Logger.getLogger(StandAlonePersistenceRMMExtn.class.getName());
    
    
    /**
     * Exits 0 only when startServer returns. Any exception, including the RuntimeException that
     * cleanupDatabase throws, prints its trace and exits 1.
     */
    public static void main(String[] args) {
        try {
            StandAlonePersistenceRMMExtn standAlonePersistence = new StandAlonePersistenceRMMExtn();
            standAlonePersistence.startServer();
            System.exit(0);
        } catch (final Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }
    
    @Override
    public void startServer() throws Exception {
        // Cleanup needs the database started first. If cleanupDatabase throws, stopDB is skipped
        // and the exception goes up to main.
        startDB();
        cleanupDatabase();
        stopDB();
    }
    
    @Override
    public void cleanupDatabase() {
        LOGGER.log(Level.INFO,"Inside StandAlonePersistenceRMMExtn:cleanupDatabase()");
        Properties props = new Properties();
        String confPath = System.getProperty("server.home") + File.separator + "conf" + File.separator + "database_params.conf";
        // A missing file is not an error here. props stays empty, url and password are null, and
        // the connection attempt below fails, which ends in the RuntimeException at the bottom.
        if(new File(confPath).exists()) {
            try (FileInputStream fis = new FileInputStream(confPath)){
                props.load(fis);
            } catch (FileNotFoundException ex) {
                throw new RuntimeException(ex);
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
            
        } 
        String url, password;
        url = props.getProperty("url");
        password = props.getProperty("superuser_pass");
        final String userString = "medc";
        final String YELLOWBRICK_SU_USER = "postgres";
        final String RMM_DATABASE_NAME = "rmmcentral";
        String DEFAULT_USER = "dcuser";
        
        LOGGER.log(Level.INFO, "Trying to connect to DC DB...");
        // Connects as the postgres role with superuser_pass rather than as medc or dcuser, whose
        // privileges are the ones being changed.
        try (Connection connection = DriverManager.getConnection (url, YELLOWBRICK_SU_USER, password);
                ) {

            try (Statement statement = connection.createStatement();) {
                LOGGER.log(Level.INFO, "Dropping DC DB...");
                // A failed drop, such as when desktopcentral no longer exists, is only printed and
                // the grants still run.
                statement.execute("drop database desktopcentral");
            } catch(Exception ex) {
                ex.printStackTrace();
            }
            
            try {
                Statement stmt = connection.createStatement();
                try {
                    // Revokes public schema access from medc and public first, then grants back
                    // connect on rmmcentral, schema usage and select on existing tables. The
                    // default-privileges line extends select to tables dcuser creates later. A
                    // failing statement stops the batch and fails the run.
                    stmt.execute("REVOKE ALL ON SCHEMA public FROM \"" + userString + "\", public");
                    stmt.execute("GRANT CONNECT ON DATABASE \"" + RMM_DATABASE_NAME + "\" TO \"" + userString + "\", public");
                    stmt.execute("GRANT USAGE ON SCHEMA public TO \"" + userString + "\", public");
                    stmt.execute("GRANT SELECT ON ALL TABLES IN SCHEMA public TO \"" + userString + "\", public");
                    stmt.execute("ALTER DEFAULT PRIVILEGES FOR ROLE \"" + DEFAULT_USER + "\" IN SCHEMA public GRANT SELECT ON TABLES TO \"" + userString + "\", public");
                    // This call sits inside the same try, so if it throws, the run fails just as
                    // it does for a failed grant.
                    StandAlonePersistenceDCExtn.revokeUserPermissions();
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, ex.toString());
                    throw ex;
                } finally {
                    // Closed even when a grant fails, before the error is rethrown.
                    stmt.close();
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Error in Creating MEDC and setting appropriate access ", ex);
                throw ex;
            }

        } catch (Exception e) {

            // Connection and grant failures arrive here and abort the run; a failed drop does not.
            LOGGER.log(Level.INFO, "Error in Creating MEDC and setting appropriate access ", e);
            throw new RuntimeException(e);
        }
    
    }
    
}
