// Stand-in for the host framework's permission clean-up: takes the right to create objects in schema public from everyone.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import java.sql.Connection;
import java.sql.Statement;

public class StandAlonePersistenceDCExtn {
    public static void revokeUserPermissions() throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement()) {
            st.execute("REVOKE CREATE ON SCHEMA public FROM public");
        }
    }
}
