// Stand-in for the host framework's stand-alone database run: the machine's PostgreSQL is a service, so start only makes the database ready.
package com.adventnet.persistence;

public class StandAlonePersistenceExtn extends StandAlonePersistence {
    public void startDB() throws Exception { PersistenceInitializer.initialize(); }

    public void stopDB() throws Exception { }

    public void cleanupDatabase() { }
}
