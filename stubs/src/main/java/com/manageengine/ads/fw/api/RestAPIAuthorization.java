// Stand-in for the host framework's REST API authorization contract that a product implements.
package com.manageengine.ads.fw.api;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface RestAPIAuthorization {
    boolean isAuthorized(HttpServletRequest request) throws Exception;

    void cleanupTask(HttpServletRequest request, HttpServletResponse response);
}
