// Stand-in for the host framework's chart helper: a colour palette indexed by entry.
package com.me.devicemanagement.framework.webclient.graphs.util;

public class GraphUtil {
    private static final GraphUtil INSTANCE = new GraphUtil();
    private static final String[] COLORS = {"4A90E2", "50E3C2", "F5A623", "D0021B", "9013FE", "7ED321", "B8E986", "8B572A"};

    public static GraphUtil getInstance() {
        return INSTANCE;
    }

    public String getColorFromColorMap(int index) {
        return COLORS[Math.floorMod(index, COLORS.length)];
    }
}
