/*
 * Serves dashboard data under the dashboard path: the probe last-contact times that the dashboard
 * service returns for the customer ID passed as opmCustomerID.
 */
package com.me.rmm.server.api.v1.controller;

import com.me.ems.framework.common.api.annotations.CustomerSegmented;
import com.me.rmm.server.api.v1.service.RMMDashboardService;

import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

@Path("dashboard")
public class RMMDashboardController {
	
	private RMMDashboardService rmmDashboardService = new RMMDashboardService();
	
	@HeaderParam (value = "X-Customer")
	private long customerID;
    @GET 
    @Consumes({ "application/json" })
    @Produces({ "application/json" })
    @Path("opmProbeLastContactTime")
    @CustomerSegmented(requireCustomerID = true)
    public List<Map> getOpmProbeLastContactTime(@QueryParam("opmCustomerID") Long opmCustomerID) throws Exception{
        // opmCustomerID is boxed, so it is null when the query parameter is omitted, and the
        // service receives that null.
        return rmmDashboardService.getOpMProbeLastContactTime(opmCustomerID);
    }
}
