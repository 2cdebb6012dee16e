/*
 * Returns the signed-in user's name and domain as a two-entry map, read from the RMMUser that the
 * security layer places in the injected SecurityContext.
 */
package com.me.rmm.server.api.v1.controller;

import com.me.rmm.server.api.v1.model.RMMUser;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.SecurityContext;

@Path("")
public class RMMAPIController 
{
	@Context
	private SecurityContext securityContext;
	
	@GET
    @Path("userDetails")
    @Produces({"application/userDetails.v1+json"})
    public Map<String, Object> getUserDetails(@Context HttpServletRequest request)
	{
	    RMMUser rmmUser = (RMMUser) securityContext.getUserPrincipal();
	    Map <String, Object> result = new HashMap<>();
	    result.put("userName", rmmUser.getName());
	    // A user with no domain gets "-" instead of null, so domainName always holds a string.
	    result.put("domainName", Optional.ofNullable(rmmUser.getDomainName()).orElse("-"));
	    return result;
	}
}
