// Stand-in for the host framework's stand-alone persistence start: makes the database ready outside the server.
package com.adventnet.persistence;

public class StandAlonePersistence {
    public void startServer() throws Exception { PersistenceInitializer.initialize(); }
}
