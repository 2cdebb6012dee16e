// Stand-in for the parent product's (DC) usage tracker: its tracker classes (none here) and the installation details from the database.
package com.me.dc.server.metracker;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

public class MEDCTrackerImpl {

    public HashMap addTrackers() {
        return new HashMap<String, String>();
    }

    public Properties getInstallationDetails() {
        Properties details = new Properties();
        try {
            for (Iterator<Row> rows = Persistence.getInstance().get("InstallationProperties", (Criteria) null).getRows("InstallationProperties"); rows.hasNext(); ) {
                Row row = rows.next();
                if (row.get("PARAM_VALUE") != null) {
                    details.setProperty(row.getString("PARAM_NAME"), row.getString("PARAM_VALUE"));
                }
            }
        } catch (DataAccessException e) {
            throw new IllegalStateException("Cannot read the installation details", e);
        }
        return details;
    }
}
