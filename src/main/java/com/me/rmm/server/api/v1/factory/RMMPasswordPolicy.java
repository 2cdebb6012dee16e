/*
 * Declares reading and saving the password policy; saving takes a raw property map and answers
 * with a Response.
 */
package com.me.rmm.server.api.v1.factory;

import com.me.rmm.common.api.exception.RMMException;

import java.util.Map;

import javax.ws.rs.core.Response;

public interface RMMPasswordPolicy {
    Map getRMMPasswordPolicyDetails() throws RMMException;
    Response saveRMMPasswordPolicy(Map props) throws RMMException;
}
