/*
 * Returns support-tab data and the build history under rmmSupportTab. Each method is restricted to
 * callers holding the Settings_Write role and returns the support service's result directly.
 */
package com.me.rmm.server.api.v1.controller;

import com.me.rmm.common.api.exception.RMMException;
import com.me.rmm.server.api.v1.factory.RMMSupportService;
import com.me.rmm.server.factory.RMMApiFactoryProvider;

import java.util.List;
import java.util.Map;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.SecurityContext;

@Path("rmmSupportTab")
public class RMMSupportController {
	
	@Context
	private SecurityContext securityContext;
	
	private RMMSupportService rmmSupportService = (RMMSupportService) RMMApiFactoryProvider.getRmmServiceImplClassInstance("SUPPORT_SERVICE_IMPL");
	
	@GET
	@Produces("application/supportTabResponse.v1+json")
	@RolesAllowed("Settings_Write")
	public Map getSupportPageDetails() throws RMMException {    
	    return rmmSupportService.getSupportPageDetails();
	}
	
	@GET
	@Path("buildHistory")
	@RolesAllowed("Settings_Write")
	@Produces("application/buildHistoryResponse.v1+json")
	public List getBuildHistory() throws RMMException {
		// The list comes from the service as is; no paging or filtering parameters are accepted.
		return rmmSupportService.getBuildHistory();
	}
}
