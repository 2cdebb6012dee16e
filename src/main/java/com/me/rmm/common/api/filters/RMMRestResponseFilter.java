package com.me.rmm.common.api.filters;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.ext.Provider;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hands org.json replies to the JSON writer as maps and lists, so that they are written as the JSON they hold.
 */
@Provider
public class RMMRestResponseFilter implements ContainerResponseFilter {
    @Override
    public void filter(ContainerRequestContext request, ContainerResponseContext response) {
        Object entity = response.getEntity();
        if (entity instanceof JSONObject) {
            response.setEntity(((JSONObject) entity).toMap());
        } else if (entity instanceof JSONArray) {
            response.setEntity(((JSONArray) entity).toList());
        }
    }
}
