/*
 * Returns a page of devices for the customer named in X-Customer. It first confirms that the
 * customer has a name on record, then adds the current user and login IDs from the auth utility
 * before calling the device service.
 */
package com.me.rmm.server.api.v1.controller;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;
import com.me.rmm.server.api.v1.service.RMMDeviceService;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

@Path("")
public class RMMDeviceController {
    
    RMMDeviceService rmmDeviceService = new RMMDeviceService();
    
    @GET
    @Consumes({ "application/json" })
    @Produces({ "application/json" })
    @Path("getDeviceList")
    @CustomerSegmented(requireCustomerID = true)
    public Object getAllDeviceList(@HeaderParam("X-Customer") long customerID, @QueryParam("pageNo") final Integer pageNo, @QueryParam("size") final Integer size) throws Exception {
        // A customer ID with no name on record returns the plain string "INVALID_CUSTOMER_ID"
        // instead of a device list, which is why the method's return type is Object.
        if (CustomerInfoUtil.getInstance().getCustomerName(customerID) == null) {
            return "INVALID_CUSTOMER_ID";
        }
        // Both IDs come from the auth utility, not from the request parameters.
        final Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
        final Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        // pageNo and size are boxed and passed on unchecked, so either may be null here.
        return rmmDeviceService.getAllDeviceList(pageNo, size, loginID, userID, customerID);
    }
    
}
