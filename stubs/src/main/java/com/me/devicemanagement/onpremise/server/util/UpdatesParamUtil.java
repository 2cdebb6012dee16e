// Stand-in for the host framework's on-premise update parameters: reads the UpdateParams table through the framework's utility.
package com.me.devicemanagement.onpremise.server.util;

public class UpdatesParamUtil {
    public static String getUpdParameter(String name) {
        return com.me.devicemanagement.framework.server.util.UpdatesParamUtil.getUpdParameter(name);
    }
}
