// Stand-in for the host framework's update parameters: rows of the UpdateParams table.
package com.me.devicemanagement.framework.server.util;

public class UpdatesParamUtil {
    public static String getUpdParameter(String name) {
        return DBUtil.getParam("UpdateParams", name);
    }

    public static void updateUpdParams(String name, String value) {
        DBUtil.setParam("UpdateParams", name, value);
    }

    public static void deleteUpdParameter(String name) {
        DBUtil.deleteParam("UpdateParams", name);
    }
}
