package com.me.rmm.adsf;

import com.manageengine.ads.fw.api.RestAPIAuthorization;
import com.me.rmm.ads.util.AdsCommonUtilExtn;

import java.net.InetAddress;
import java.net.URL;
import java.util.Arrays;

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
        // Only the integrated products call this API: the caller must be at the host of one of them.
        InetAddress caller = InetAddress.getByName(request.getRemoteAddr());
        for (Long productId : AdsCommonUtilExtn.getAllIntegratedProductIdTagName().keySet()) {
            String host = new URL(AdsCommonUtilExtn.getProductURL(productId)).getHost();
            if (Arrays.asList(InetAddress.getAllByName(host)).contains(caller)) {
                return true;
            }
        }
        return false;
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
