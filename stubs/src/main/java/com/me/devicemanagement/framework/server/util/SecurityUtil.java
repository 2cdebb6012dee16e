// Stand-in for the host framework's security helper: normalised request URIs and the AdvancedSecurityParams table.
package com.me.devicemanagement.framework.server.util;

import java.net.URI;
import javax.servlet.http.HttpServletRequest;

public class SecurityUtil {
    /** Request URI without the context path, ";" parameters and "." segments, e.g. "/emsapi/rmmUserMeta". */
    public static String getNormalizedRequestURI(HttpServletRequest request) {
        String uri = request.getRequestURI().replaceAll(";[^/]*", "").replaceAll("/+", "/");
        uri = URI.create(uri).normalize().getPath();
        String context = request.getContextPath();
        if (context != null && !context.isEmpty() && uri.startsWith(context)) uri = uri.substring(context.length());
        return uri.length() > 1 && uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri;
    }

    public static void updateAdvancedSecurityDetail(String name, String value) {
        DBUtil.setParam("AdvancedSecurityParams", name, value);
    }
}
