/*
 * Exposes remote-office REST operations under rmmRemoteOffices by forwarding each request to a
 * service implementation looked up from RMMApiFactoryProvider when the controller is built. JAX-RS
 * injects the customer from the X-Customer header into a field. The create, read, update, delete,
 * summary and probe-detail methods read that field. The endpoint-list and probe-download methods
 * never read it. Every method returns whatever the service builds, so status codes and response
 * bodies are decided there, not here.
 */
package com.me.rmm.server.api.v1.controller;

import com.me.ems.framework.common.api.annotations.AllowEntityFilter;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;
import com.me.rmm.common.api.exception.RMMException;
import com.me.rmm.server.api.v1.factory.RMMRemoteOfficeService;
import com.me.rmm.server.factory.RMMApiFactoryProvider;

import java.util.List;
import java.util.Map;

import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("rmmRemoteOffices")
public class RMMRemoteOfficeController
{
    /**
     * The key string selects which implementation the provider returns, and the cast throws
     * ClassCastException at construction if that object is not an RMMRemoteOfficeService.
     */
    private RMMRemoteOfficeService rmmRemoteOfficeService = (RMMRemoteOfficeService) RMMApiFactoryProvider.getRmmServiceImplClassInstance("REMOTE_OFFICE_SERVICE_IMPL");
    
    @HeaderParam("X-Customer")
    private String customerId;

    @GET
    @AllowEntityFilter
    @Path("/{remoteOfficeID}")
    @CustomerSegmented (requireCustomerID = true)
    @Produces("application/remoteOfficeDetails.v1+json")
    public Response getRemoteOfficeDetails(@PathParam("remoteOfficeID") Long remoteOfficeID) throws RMMException
    {
        // Arguments go as id then customer, the reverse of the create, update and delete calls
        // below, so check the service signature before reordering.
        return rmmRemoteOfficeService.getRemoteOfficeDetails(remoteOfficeID, customerId);
    }

    @POST
    @CustomerSegmented (requireCustomerID = true)
    @Consumes("application/remoteOfficeDetails.v1+json")
    @Produces("application/remoteOfficeAddedStatus.v1+json")
    public Response createRemoteOffice(Map remoteOfficeDetails) throws RMMException
    {
        // The body map is passed on as deserialized, so any checks on its keys happen in the
        // service.
        return rmmRemoteOfficeService.createRemoteOffice(customerId, remoteOfficeDetails);
    }

    @PUT
    @Path("/{remoteOfficeID}")
    @CustomerSegmented (requireCustomerID = true)
    @Consumes("application/remoteOfficeDetails.v1+json")
    @Produces("application/remoteOfficeUpdateStatus.v1+json")
    public Response updateRemoteOffice(Map remoteOfficeDetails, @PathParam("remoteOfficeID") Long remoteOfficeID) throws RMMException
    {
        return rmmRemoteOfficeService.updateRemoteOffice(customerId, remoteOfficeID, remoteOfficeDetails);
    }

    @DELETE
    @Path("/{remoteOfficeID}")
    @CustomerSegmented (requireCustomerID = true)
    @Produces("application/remoteOfficeDeletedStatus.v1+json")
    public Response deleteRemoteOffice(@PathParam("remoteOfficeID") Long remoteOfficeID) throws RMMException
    {
        return rmmRemoteOfficeService.deleteRemoteOffice(customerId, remoteOfficeID);
    }

    @GET
    @CustomerSegmented(requireCustomerID=true)  
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed("CA_Write")
    @Path("summary")
    public Response getRemoteOfficeSummary(@QueryParam("remoteOfficeID") Long remoteOfficeID) throws RMMException
    {
        return rmmRemoteOfficeService.getRemoteOfficeSummary(remoteOfficeID, customerId);
    }

    @GET
    @CustomerSegmented(requireCustomerID=true)  
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed("CA_Write")
    @Path("probeDetails")
    public Response getProbeDetails(@Context HttpServletRequest request,@QueryParam("remoteOfficeID") Long remoteOfficeID, @QueryParam("opmCustomerID") Long opmCustomerID) throws RMMException
    {
        // request.getScheme() supplies the scheme the client used, for example "https", so the
        // service can build probe details for that scheme. Missing query parameters arrive as null
        // Longs.
        return rmmRemoteOfficeService.getProbeDetails(request.getScheme(), remoteOfficeID, customerId, opmCustomerID);
    }
    
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("getProbeExeDownloadInfo")
    @RolesAllowed("CA_Write")
    public Response getProbeExeDownloadInfo() throws RMMException {
        // No customer value is read or passed here, so the result cannot vary with the X-Customer
        // header.
        return rmmRemoteOfficeService.getProbeExeDownloadInfo();
    }
    
    @GET
    @CustomerSegmented(requireCustomerID=true)
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("getMonitoringEndpointList")
    @RolesAllowed(value = {"CA_Write"})
    public Object getMonitoringEndpointList(@QueryParam("searchKey[]") List searchKey, @QueryParam("searchValue[]") List searchValue, @QueryParam("sortColumn") String sortColumn, @QueryParam("sortOrder") String sortOrder, @QueryParam("pageNo") Integer pageNo, @QueryParam("pageSize") Integer pageSize, @QueryParam("opmCustomerID") Long opmCustomerID, @QueryParam("remoteOfficeName") String remoteOfficeName, @QueryParam("customerName") String customerName) throws RMMException
    {

        // The customer header field is not passed here, so filtering rests on opmCustomerID and
        // customerName. The bracketed names searchKey[] and searchValue[] bind repeated query
        // parameters into lists. Missing paging values arrive as null Integers.
        return rmmRemoteOfficeService.getMonitoringEndpointList ( searchKey, searchValue, sortColumn, sortOrder, pageNo, pageSize, opmCustomerID, remoteOfficeName, customerName);
    }
}
