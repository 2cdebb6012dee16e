// Stand-in for the parent product's (DC) inventory queries: computers live in the parent product, not in this database, so the counts are empty.
package com.adventnet.sym.server.inventory;

import java.util.HashMap;

public class InvDBUtil {
    public static HashMap<String, Long> getComputerByOSCount(String domain, Long branchId, Long customerId, Long technicianId) {
        return new HashMap<>();
    }

    public static HashMap<String, Long> getComputerCountByOSGraph(Long branchId, String domain, Long customGroupId, Long customerId, Long technicianId) {
        return new HashMap<>();
    }
}
