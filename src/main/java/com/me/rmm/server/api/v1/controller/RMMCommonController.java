/*
 * Exposes general RMM endpoints, most of which forward straight to the common service looked up
 * from the factory by key. Handlers that need the caller read the RMMUser from a SecurityContext
 * and pass the user, or its user ID, to the service. Some use the injected field; the
 * getting-started handlers use a SecurityContext passed in as a parameter. The getting-started
 * pair reads and writes a per-user closed flag keyed by a parameter name, and the write side
 * checks its body before calling the service.
 */
package com.me.rmm.server.api.v1.controller;

import com.me.ems.framework.common.api.annotations.CustomerSegmented;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.rmm.common.api.exception.RMMException;
import com.me.rmm.server.api.v1.factory.RMMCommonService;
import com.me.rmm.server.api.v1.model.RMMUser;
import com.me.rmm.server.factory.RMMApiFactoryProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("")
public class RMMCommonController{
	
	private RMMCommonService rmmCommonService = (RMMCommonService) RMMApiFactoryProvider.getRmmServiceImplClassInstance("COMMON_SERVICE_IMPL");
	@Context
	private SecurityContext securityContext;
    
	@GET
    @Path("rmmBuildVersion")
    @Produces("application/buildVersionResponse.v1+json")
	@CustomerSegmented
    public Map<String, Object> getRmmBuildVersion(){
        return rmmCommonService.getRmmBuildVersion();
    }

	@GET
    @Path("rmmProductProperties")
    @Produces("application/productPropertiesResponse.v1+json")
	@CustomerSegmented
    public Map<String, Object> getRmmProductProperties(){
        return rmmCommonService.getRmmProductProperties();
    }
	
	@GET
	@Path("integratedProductsSettings")
	@Produces({"application/json"})
	@CustomerSegmented
	public List getIntegratedProducts(@Context HttpServletRequest request){
	    RMMUser user = (RMMUser) securityContext.getUserPrincipal();
		// Passes the raw request to the service as well as the user.
		return rmmCommonService.getIntegratedProducts(request, user);
	}
	
	@GET
	@Path("rmmCustomerList")
	@Produces({"application/json"})
	@CustomerSegmented
	public List rmmCustomerList(){
		return  rmmCommonService.rmmCustomerList();
	}
	
	@GET
	@Path("rmmLiveChat/customerInfo")
	@Produces({"application/json"})
	@CustomerSegmented
	public Map<Object,Object> rmmLiveChatCustomerInfo(Map requestBody){
	    return rmmCommonService.rmmLiveChatCustomerInfo();		
	}
	
	@GET
	@Path("maintainRmmSession")
	@CustomerSegmented
	public String maintainRmmSession(){
	    // Calls nothing and always returns the literal "Success".
	    return "Success";
	}

	@GET
	@Path("rmmProductMeta")
	@Produces({"application/rmmProductMeta.v1+json"})
	@CustomerSegmented
	public Map<Object, Object> getRmmProductMeta() {
		return rmmCommonService.fetchProductMeta();
	}
	
	@GET
	@Path("rmmGettingStarted/status/{gettingStartedParam}")
	@Produces("application/gettingStartedStatus.v1+json")
	@CustomerSegmented
	public Map isGettingStartedClosed(@PathParam("gettingStartedParam") String gettingStartedParam, @Context SecurityContext securityContext) {
        RMMUser user = (RMMUser) securityContext.getUserPrincipal();
        Map gettingStartedMap = new HashMap<>();
        // Wraps the service's answer under the key isGettingStartedClosed, giving a one-entry map.
        gettingStartedMap.put("isGettingStartedClosed",rmmCommonService.isGettingStartedClosed(user.getUserID(), gettingStartedParam));
        return gettingStartedMap;
    }
	
	@PUT
    @Path("rmmGettingStarted/status")	
	@Consumes("application/gettingStartedInfo.v1+json")	
	public Response closeGettingStarted( Map gettingStartedInfo, @Context SecurityContext securityContext) throws RMMException {
		RMMUser user = (RMMUser) securityContext.getUserPrincipal();
		// Both values must be JSON strings; a non-string value fails the cast with
		// ClassCastException before the null check runs.
		String gettingStartedParam = (String) gettingStartedInfo.get("gettingStartedParam");
		String isClosed = (String) gettingStartedInfo.get("isClosed");
		if (gettingStartedParam == null || isClosed == null)
        {
			// Names every missing field. If both are null it gives "gettingStartedParam,isClosed";
			// if only isClosed is null it gives "isClosed"; otherwise only gettingStartedParam was
			// null.
			String missingParam = gettingStartedParam == null && isClosed == null ? "gettingStartedParam,isClosed" : isClosed == null ? "isClosed" : "gettingStartedParam";
            // Returns the framework's missing-parameter error response without calling the
            // service.
            return APIResponse.missingParamErrorResponse(missingParam);
        }
		return rmmCommonService.closeGettingStarted(user.getUserID(), gettingStartedParam, isClosed); 
	}
	@GET
    @Path("systemParams")
    @Produces("application/SystemParams.v1+json")
    public List getSystemParams(@QueryParam("paramName") List<String> paramNames) {
        return rmmCommonService.getSystemParams(paramNames);
    }
	
}
