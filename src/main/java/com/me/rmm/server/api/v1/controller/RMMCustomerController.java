/*
 * Manages customers under the rmmCustomer path. Create and update take a multipart form: they
 * flatten its text fields into Properties, gather its uploaded files through the framework
 * form-file API, and hand both to the customer service. The X-Customer header is bound to a field
 * that only the summary endpoint reads. Delete takes the customer from a query parameter instead,
 * and the remaining handler returns the current timezone from the service.
 */
package com.me.rmm.server.api.v1.controller;

import com.adventnet.iam.security.UploadedFileItem;
import com.me.devicemanagement.framework.server.model.DCTimezone;
import com.me.devicemanagement.framework.webclient.factory.WebclientAPIFactoryProvider;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;
import com.me.rmm.common.api.exception.RMMException;
import com.me.rmm.server.api.v1.factory.RMMCustomerService;
import com.me.rmm.server.factory.RMMApiFactoryProvider;

import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("rmmCustomer")
public class RMMCustomerController{
	
	private RMMCustomerService rmmCustomerService = (RMMCustomerService) RMMApiFactoryProvider.getRmmServiceImplClassInstance("CUSTOMER_MANAGEMENT_SERVICE_IMPL");
	/**
	 * Filled by the JAX-RS runtime from the X-Customer request header; it stays null when the
	 * header is absent.
	 */
	@HeaderParam("X-Customer")
    private String customerId;
    
    @POST
    @Consumes({ "multipart/form-data" })
    @Produces({ "application/customerCreatedStatus.v1+json" })
    public Response createCustomer(@Context SecurityContext securityContext, @Context HttpServletRequest request) throws RMMException{
        // Uploaded files are gathered separately from the text parameters read below.
        Map<String,UploadedFileItem> uploadedFiles = WebclientAPIFactoryProvider.getFormFileAPI().getAllUploadedFileItem(request);
        Enumeration<String> parameterNames = request.getParameterNames();
        Properties properties = new Properties();
        while(parameterNames.hasMoreElements()) {
            String key = parameterNames.nextElement();
            // Only the first value of each parameter is kept, because getParameter returns a
            // single value even when a name repeats.
            properties.put(key, request.getParameter(key));
        }        
        return rmmCustomerService.createCustomer(uploadedFiles, properties);
    }
	
	@PUT
    @Consumes({ "multipart/form-data" })
    @Produces({ "application/customerUpdatedStatus.v1+json" })
    public Response updateCustomer(@Context SecurityContext securityContext, @Context HttpServletRequest request) throws RMMException{
        // Same form handling as createCustomer, with only the service call differing, so any
        // change to how parameters are collected belongs in both methods.
        Map<String,UploadedFileItem> uploadedFiles = WebclientAPIFactoryProvider.getFormFileAPI().getAllUploadedFileItem(request);
        Enumeration<String> parameterNames = request.getParameterNames();
        Properties properties = new Properties();
        while(parameterNames.hasMoreElements()) {
            String key = parameterNames.nextElement();
            properties.put(key, request.getParameter(key));
        }        
        return rmmCustomerService.updateCustomer(uploadedFiles, properties);
    }
	
	@GET
    @CustomerSegmented(requireCustomerID = true)
    @Consumes({ "application/json" })
    @Produces({ "application/json" })
    @RolesAllowed({"CA_Write"})
    @Path("summary")
    public Response getCustomerSummary() throws RMMException{
        // Reads the header-bound field rather than a method parameter, so the summary is for the
        // customer given in X-Customer.
        return rmmCustomerService.getCustomerSummary(this.customerId);
    }
	
	/**
	 * Delete the customer
	 */
	@DELETE
	@Produces({"application/customerDeletedStatus.v1+json"})
	public Response deleteCustomer(@Context SecurityContext securityContext, @QueryParam("customerID") Long customerID) throws RMMException{
	    
		// A missing customerID query parameter arrives here as null because the parameter is a
		// boxed Long. A non-numeric value is rejected by the JAX-RS runtime before this method
		// runs.
		return rmmCustomerService.deleteCustomer(customerID);
	}

	@GET 
	@Produces({ "application/json" })
	@Path("currentTimezone")
	public DCTimezone getCurrentTimezone(){
	    return rmmCustomerService.getCurrentTimezone();
	}
	
}
