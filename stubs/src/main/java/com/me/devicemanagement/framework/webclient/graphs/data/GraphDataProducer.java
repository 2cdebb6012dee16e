// Stand-in for the host framework's chart data base class: entries built from the values that the subclass computes.
package com.me.devicemanagement.framework.webclient.graphs.data;

import com.me.devicemanagement.framework.webclient.graphs.GraphEntry;
import com.me.devicemanagement.framework.webclient.graphs.util.GraphUtil;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class GraphDataProducer {
    public HashMap<String, String> getChartProps(String graphName, HashMap parameterMap) throws Exception {
        HashMap<String, String> props = new HashMap<>();
        props.put("title", graphName);
        return props;
    }

    public HashMap<String, Long> getGraphValues(String graphName, HashMap parameterMap) throws Exception {
        return new HashMap<>();
    }

    public LinkedList<GraphEntry> getGraphColumnsWithValues(String graphName, HashMap parameterMap) throws Exception {
        LinkedList<GraphEntry> entries = new LinkedList<>();
        HashMap<String, Long> values = getGraphValues(graphName, parameterMap);
        int index = 0;
        for (Map.Entry<String, Long> e : values == null ? new HashMap<String, Long>().entrySet() : values.entrySet()) {
            GraphEntry entry = new GraphEntry();
            entry.setName(e.getKey());
            entry.setLabel(e.getKey());
            entry.setValue(e.getValue());
            entry.setColor(GraphUtil.getInstance().getColorFromColorMap(index++));
            entries.add(entry);
        }
        return entries;
    }
}
