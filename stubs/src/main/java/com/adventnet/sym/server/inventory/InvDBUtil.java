// Stand-in for the parent product's (DC) inventory queries: the computers that the DC stand-in manages, counted by OS.
package com.adventnet.sym.server.inventory;

import com.me.devicemanagement.onpremise.start.peers.DCPeer;
import java.util.HashMap;

public class InvDBUtil {
    /** Computers per OS of the customer and, when given, of the remote office. */
    public static HashMap<String, Long> getComputerByOSCount(String domain, Long branchId, Long customerId, Long technicianId) {
        HashMap<String, Long> counts = new HashMap<>();
        DCPeer.managedDevices(customerId, "computer").stream().filter(d -> branchId == null || d.optLong("remoteOfficeID") == branchId)
                .forEach(d -> counts.merge(d.optString("os", "Unknown"), 1L, Long::sum));
        return counts;
    }

    /** The DC stand-in holds no custom groups, so a custom group has no computers. */
    public static HashMap<String, Long> getComputerCountByOSGraph(Long branchId, String domain, Long customGroupId, Long customerId, Long technicianId) {
        return new HashMap<>();
    }
}
