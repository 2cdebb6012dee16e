package com.me.rmm.adsf;

import com.manageengine.ads.fw.api.RestAPIAuthorization;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class APIAuthorization implements RestAPIAuthorization {

    /**
     * Override this method to do authorization for API call based on the
     * request information like resource, operation (GET, POST, PUT, and etc.).
     *
     * <pre>
     * @param request                 HTTP request
     * @return                        authorized / not
     * @throws Exception              if any
     * </pre>
     */
    @Override
    public boolean isAuthorized(HttpServletRequest request) throws Exception {
        /* Add your required authorization logic here */
        return true;
    }

    /**
     * Override this method if you have any cleanup task to be done with your
     * authorization logic. The task which you have done or the resource which
     * you have tapped from the function isAuthorized() can be cleaned over
     * here.
     *
     * <pre>
     * @param httpServletRequest      HTTP request
     * @param httpServletResponse     HTTP response
     * </pre>
     */
    @Override
    public void cleanupTask(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {

    }
}
