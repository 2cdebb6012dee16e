/*
 * Serves REST endpoints under the "rmm" path for refreshing endpoint counts, listing managed
 * endpoints in general and per add-on with paging, sorting and filters, and deleting them. Each
 * handler passes its query parameters, and for deletes the JSON body map, to one service object
 * and returns the service result as the response body. That service is looked up by key from
 * RMMApiFactoryProvider when the controller instance is built.
 */
package com.me.rmm.license.api.v1.controller;

import com.me.rmm.common.api.exception.RMMException;
import com.me.rmm.license.api.v1.factory.RMMEndpointsService;
import com.me.rmm.server.factory.RMMApiFactoryProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.SecurityContext;

@Path("rmm")
public class RMMEndpointsController
{
	/**
	 * Looked up by the key "RMM_DEVICES_SERVICE_IMPL" once per controller instance; the cast
	 * assumes that key yields an RMMEndpointsService.
	 */
	private RMMEndpointsService rmmEndpointsService = (RMMEndpointsService) RMMApiFactoryProvider.getRmmServiceImplClassInstance("RMM_DEVICES_SERVICE_IMPL");
	
	@Context
    private SecurityContext securityContext;
	
	@Context
	ContainerRequestContext requestContext;
	
	/**
	 * Mapped to GET, yet it delegates to the service's update method and needs the Common_Write
	 * role.
	 */
	@GET
	@Path("managedEndpoints")
	@RolesAllowed("Common_Write")
	@Produces("application/licenseUsageStatus.v1+json")
	public Map updateEndpointsCountDetails() throws RMMException
	{
		return rmmEndpointsService.updateEndpointsCountDetails();
	}
	
	/**
	 * pageNo and pageSize are primitive ints, so JAX-RS supplies 0 when they are absent, and they
	 * are boxed to Integer on the way to the service; absent string filters arrive as null.
	 */
	@GET
	@Path("opManager/endpoints")
	@Produces("application/endpointsList.v1+json")
	public List getManagedEndpointsDetails(@QueryParam("pageNo") int pageNo, @QueryParam("pageSize") int pageSize,
			@QueryParam("endpointTypeID") String endpointTypeID, @QueryParam("customerID") String customerID,
			@QueryParam("endpointDisplayName") String endpointDisplayName, @QueryParam("sortOrder") String sortOrder) throws RMMException
	{
		return rmmEndpointsService.getOPMManagedEndpointsDetails( pageNo,  pageSize,
				 endpointTypeID,  customerID,
				 endpointDisplayName,  sortOrder);
	}
	
	/**
	 * Same paging rule as above; addonName and the template, model and device filters are passed
	 * through unchanged.
	 */
	@GET
	@Path("addons/endpoints")
	@Produces("application/addonEndpointsList.v1+json")
	public List getAddonManagedEndpointsDetails(@QueryParam("addonName") String addonName,@QueryParam("pageNo") int pageNo, @QueryParam("pageSize") int pageSize,
			@QueryParam("templateName") String templateName, @QueryParam("sortOrder") String sortOrder, @QueryParam("modelName") String modelName, @QueryParam("deviceName") String deviceName) throws RMMException
	{
		return rmmEndpointsService.getAddonManagedEndpointsDetails( addonName, pageNo,  pageSize,
				 templateName,  sortOrder, modelName, deviceName);
	}
	
	/**
	 * Flag defaults when absent: inverseDelete false, isDeleteAll true, deleteMgmtEndpoints and
	 * deleteMonitoringEndpoints false.
	 */
	@DELETE
	@Path("endpoints")
	@RolesAllowed("Common_Write")
	@Consumes("application/endpointsList.v1+json")
	@Produces("application/deleteStatus.v1+json")
	public Map deleteManagedEndpointsDetails( @DefaultValue("false") @QueryParam("inverseDelete") Boolean inverseDelete,@DefaultValue("true") @QueryParam("isDeleteAll") Boolean isDeleteAll,
			@DefaultValue("false") @QueryParam("deleteMgmtEndpoints") Boolean deleteMgmtEndpoints,@DefaultValue("false") @QueryParam("deleteMonitoringEndpoints") Boolean deleteMonitoringEndpoints, Map deleteMap) throws RMMException
	{
		// The query flags overwrite any same-named keys in the request body; a missing body is an
		// empty one.
		if (deleteMap == null) {
			deleteMap = new HashMap();
		}
		// Example: no query string and a body of {"isDeleteAll": false} reaches the service with
		// isDeleteAll true, because the default query value overwrites the body key.
		deleteMap.put("isDeleteAll", isDeleteAll);
		deleteMap.put("deleteMgmtEndpoints", deleteMgmtEndpoints);
		deleteMap.put("deleteMonitoringEndpoints", deleteMonitoringEndpoints);
		// inverseDelete travels as its own argument, not inside the map.
		return rmmEndpointsService.deleteManagedEndpointsDetails(inverseDelete,deleteMap);
	}
	
	@DELETE
	@Path("addons/endpoints")
	@RolesAllowed("Common_Write")
	@Consumes("application/addonEndpointsList.v1+json")
	@Produces("application/addonDeleteStatus.v1+json")
	public Map deleteAddonManagedEndpoints(@QueryParam("addonName") String addonName, @DefaultValue("false") @QueryParam("inverseDelete") Boolean inverseDelete, Map deleteMap) throws RMMException
	{
		// Unlike the managed-endpoints delete, nothing is added to deleteMap here; only
		// inverseDelete gets a default, false.
		return rmmEndpointsService.deleteAddonManagedEndpoints(addonName,inverseDelete,deleteMap);
	}
	
	
	
	
}
