/*
 * Manages user accounts under users: adding, modifying and deleting users, and changing their
 * contact details. Add, modify and delete pass the body together with both the JAX-RS request
 * context and the servlet request to the user-account service. The contact change passes only the
 * login id and a map. The service builds every response.
 */
package com.me.rmm.server.api.v1.controller;

import com.me.ems.onpremise.uac.api.v1.model.UserDetails;
import com.me.rmm.common.api.exception.RMMException;
import com.me.rmm.server.api.v1.factory.RMMUserAccountService;
import com.me.rmm.server.factory.RMMApiFactoryProvider;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("users")
public class RMMUserAccountController {
    private RMMUserAccountService rmmUserAccountService = (RMMUserAccountService) RMMApiFactoryProvider.getRmmServiceImplClassInstance("USER_ACCOUNT_SERVICE_IMPL");


    @Context
    SecurityContext securityContext;

    @POST
    @Consumes("application/userAddition.v1+json")
    @Produces("application/userAddition.v1+json")
    public Response addUser(UserDetails userDetails,@Context ContainerRequestContext containerRequestContext,@Context HttpServletRequest httpServletRequest) throws RMMException {
       // JAX-RS deserializes the UserDetails body from the userAddition JSON before this call. The
       // two context objects let the service read request-level data itself.
       return rmmUserAccountService.addUser(userDetails,containerRequestContext,httpServletRequest);
    }

    @POST
    @Path("{loginID}")
    @Consumes("application/userModification.v1+json")
    @Produces("application/userModification.v1+json")
    public Response modifyUser(@PathParam("loginID")Long loginID,UserDetails userDetails,@Context ContainerRequestContext containerRequestContext,@Context HttpServletRequest httpServletRequest) throws RMMException {
      // Modification uses POST rather than PUT on users/{loginID}, so clients must send a POST to
      // change a user.
      return   rmmUserAccountService.modifyUser(loginID,userDetails,containerRequestContext,httpServletRequest);
    }

    @DELETE
    @Path("{loginID}")
    @Consumes("application/userDeletion.v1+json")
    @Produces("application/userDeletion.v1+json")
    public Response deleteUser(Map<String,Object> contactDetails,@PathParam("loginID")Long loginID,@Context ContainerRequestContext containerRequestContext,@Context HttpServletRequest httpServletRequest) throws RMMException {
      // The DELETE request carries a JSON body that is bound to contactDetails and passed to the
      // service ahead of the login id.
      return  rmmUserAccountService.deleteUser(contactDetails, loginID,containerRequestContext,httpServletRequest);
    }

    @POST
    @Path("{loginID}/contact")
    @Consumes("application/userContactModification.v1+json")
    @Produces("application/userContactModification.v1+json")
    public Response modifyUserContactDetails(@PathParam("loginID")Long loginID,Map<String,Object> userDetails) throws RMMException {
      // Only the login id and the raw map reach the service here; no request contexts are passed.
      return    rmmUserAccountService.modifyUserContact(loginID,userDetails);
    }
}
