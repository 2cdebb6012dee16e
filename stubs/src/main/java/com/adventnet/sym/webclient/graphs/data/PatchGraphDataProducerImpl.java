// Stand-in for the parent product's (DC) patch chart data: patches live in the parent product, not in this database, so the values are empty.
package com.adventnet.sym.webclient.graphs.data;

import com.me.devicemanagement.framework.webclient.graphs.data.GraphDataProducer;
import java.util.HashMap;

public class PatchGraphDataProducerImpl extends GraphDataProducer {
    @Override
    public HashMap<String, Long> getGraphValues(String graphName, HashMap parameterMap) {
        return new HashMap<>();
    }
}
