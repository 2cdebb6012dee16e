/*
 * Declares shared lookups used across the console: product metadata, build version and product
 * properties, integrated products for a request and user, customer lists, live-chat customer data,
 * and system parameters fetched by key.
 */
package com.me.rmm.server.api.v1.factory;

import com.me.rmm.common.api.exception.RMMException;
import com.me.rmm.server.api.v1.model.RMMUser;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public interface RMMCommonService {
    Map fetchProductMeta();
    boolean isGettingStartedClosed(Long userId, String gettingStartedParam);
    /**
     * Unlike isGettingStartedClosed, which answers with a boolean, this takes the closed flag as a
     * String and answers with a Response.
     */
    Response closeGettingStarted(Long userId,String gettingStartedParam,String isClosed) throws RMMException;
    Map<String, Object> getRmmBuildVersion();
    Map<String, Object> getRmmProductProperties();
    List getIntegratedProducts(HttpServletRequest request, RMMUser rmmUser);
    List rmmCustomerList();
    Map<Object,Object> rmmLiveChatCustomerInfo();
    List getSystemParams(List<String> keys);
}
