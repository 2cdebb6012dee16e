// Stand-in for the parent product's (DC) patch chart data: the system health summary of the computers that the DC stand-in manages.
package com.adventnet.sym.webclient.graphs.data;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.webclient.graphs.data.GraphDataProducer;
import com.me.devicemanagement.onpremise.start.peers.DCPeer;
import java.util.HashMap;

public class PatchGraphDataProducerImpl extends GraphDataProducer {
    /** The request's customer's computers by health: "Healthy" with no missing patches, else "Vulnerable". */
    @Override
    public HashMap<String, Long> getGraphValues(String graphName, HashMap parameterMap) {
        HashMap<String, Long> counts = new HashMap<>();
        DCPeer.managedDevices(CustomerInfoUtil.getInstance().getCustomerId(), "computer")
                .forEach(d -> counts.merge(d.optLong("missingPatches") > 0 ? "Vulnerable" : "Healthy", 1L, Long::sum));
        return counts;
    }
}
