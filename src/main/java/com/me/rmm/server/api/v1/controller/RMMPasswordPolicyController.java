/*
 * Reads and saves the password policy through the service looked up from the factory by key. Both
 * handlers share the rmmPasswordPolicy path and are told apart by GET and POST.
 */
package com.me.rmm.server.api.v1.controller;

import com.me.rmm.common.api.exception.RMMException;
import com.me.rmm.server.api.v1.factory.RMMPasswordPolicy;
import com.me.rmm.server.factory.RMMApiFactoryProvider;

import java.util.Map;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

@Path("")
public class RMMPasswordPolicyController {
    
    private RMMPasswordPolicy rmmPasswordPolicy = (RMMPasswordPolicy) RMMApiFactoryProvider.getRmmServiceImplClassInstance("PASSWORD_POLICY_SERVICE_IMPL");
    
    @GET
    @Path("rmmPasswordPolicy")
    @Produces({ "application/passwordPolicyResponse.v1+json" })
    public Map getRmmPasswordPolicy() throws RMMException{
        return rmmPasswordPolicy.getRMMPasswordPolicyDetails();
    }
    
    @POST
    @Path("rmmPasswordPolicy")
    @Consumes({ "application/savePasswordPolicy.v1+json" })
    @RolesAllowed({"Settings_Write"})
    public Response saveRmmPasswordPolicy(Map passwordPolicy) throws RMMException{
        return rmmPasswordPolicy.saveRMMPasswordPolicy(passwordPolicy);
    }
    
}
