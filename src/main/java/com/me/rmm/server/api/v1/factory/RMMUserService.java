/*
 * Declares building the logged-in user's RMMUser metadata from a JAX-RS security context.
 */
package com.me.rmm.server.api.v1.factory;

import com.me.rmm.server.api.v1.model.RMMUser;

import javax.ws.rs.core.SecurityContext;

public interface RMMUserService {
    RMMUser getLoggedInUserMeta(SecurityContext sec);
}
