/*
 * Creates and updates replication policies under rmm-replication-policies. Each call parses the
 * X-Customer header into a numeric customer id and passes it, together with the request body map,
 * to the replication service.
 */
package com.me.rmm.server.api.v1.controller;

import com.me.ems.framework.common.api.annotations.CustomerSegmented;
import com.me.rmm.server.api.v1.factory.RMMReplicationService;
import com.me.rmm.server.factory.RMMApiFactoryProvider;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

@Path("rmm-replication-policies")
public class RMMReplicationController {

	private RMMReplicationService replicationService = (RMMReplicationService) RMMApiFactoryProvider.getRmmServiceImplClassInstance("REPLICATION_SERVICE_IMPL");


	@HeaderParam("X-Customer")
	private String customerIdStr;
	
	@POST
	@Consumes("application/replicationPolicyDetails.v1+json")
	@Produces("application/replicationPolicyAddedStatus.v1+json")
	@CustomerSegmented(requireCustomerID=true)
	public Map addReplicationPolicy(Map replicationDetails) throws Exception {
		// Long.parseLong throws NumberFormatException when the header is missing or not a number,
		// for example "abc", so the service is never reached in that case.
		long customerID = Long.parseLong(customerIdStr);
		return replicationService.addReplicationPolicy(replicationDetails, customerID);
	}

	@PUT
	@Path("/{policyID}")
	@Consumes("application/replicationPolicyDetails.v1+json")
	@Produces("application/replicationPolicyUpdatedStatus.v1+json")
	@CustomerSegmented(requireCustomerID=true)
	public Map updateReplicationPolicy(Map replicationDetails, @PathParam("policyID") Long policyID) throws Exception {
		long customerID = Long.parseLong(customerIdStr);
		// The id is parsed the same way as in the add method. The policy id from the URL and the
		// body map are forwarded without change.
		return replicationService.updateReplicationPolicy(replicationDetails, policyID, customerID);
	}
}
