/*
 * Declares adding, modifying and deleting users and changing a user's contact details; the first
 * three take both the JAX-RS request context and the servlet request.
 */
package com.me.rmm.server.api.v1.factory;

import com.me.ems.onpremise.uac.api.v1.model.UserDetails;
import com.me.rmm.common.api.exception.RMMException;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Response;

public interface RMMUserAccountService {
    Response addUser(UserDetails uInfo, ContainerRequestContext req, HttpServletRequest httpServletRequest) throws RMMException;
    Response modifyUser(Long managedId, UserDetails uInfo, ContainerRequestContext req, HttpServletRequest httpServletRequest) throws RMMException;
    Response deleteUser(Map<String, Object> props, Long managedId, ContainerRequestContext req, HttpServletRequest httpServletRequest) throws RMMException;
    /**
     * Unlike the other three methods, contact changes need only the managed ID and a contact map,
     * with no request objects.
     */
    Response modifyUserContact(Long managedId, Map<String, Object> userContact) throws RMMException;
}
