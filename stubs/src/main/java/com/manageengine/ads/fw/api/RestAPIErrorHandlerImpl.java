// Stand-in for the host framework's REST API error handler that a product extends: writes an inbound API call's error as JSON.
package com.manageengine.ads.fw.api;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class RestAPIErrorHandlerImpl {

    public void handleError(HttpServletResponse response, int status, String message) throws IOException {
        response.setStatus(status);
        response.setContentType("application/json");
        response.getWriter().print(new JSONObject().put("errorCode", status).put("errorMsg", message));
    }
}
