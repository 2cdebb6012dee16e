/*
 * Declares adding and updating replication policies for a customer; updating also names the
 * existing replication ID.
 */
package com.me.rmm.server.api.v1.factory;

import java.util.Map;

public interface RMMReplicationService {
    Map addReplicationPolicy(Map props, Long customerId) throws Exception;
    Map updateReplicationPolicy(Map props, Long replicationId, Long customerId) throws Exception;
}
