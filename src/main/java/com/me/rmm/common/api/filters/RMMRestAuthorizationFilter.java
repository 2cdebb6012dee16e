package com.me.rmm.common.api.filters;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;
import com.me.rmm.common.api.exception.ApiExceptionResponseConstruction;
import com.me.rmm.common.api.exception.RMMException;
import com.me.rmm.server.api.v1.model.RMMUser;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.annotation.Priority;
import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.ext.Provider;

/**
 * Enforces @RolesAllowed (the user needs one of the roles) and @CustomerSegmented: where a customer is required,
 * the X-Customer header must name an existing customer the user may manage (every customer for an administrator,
 * else those of LoginUserCustomerMapping). The header's value ("" when absent) is kept as the request property
 * X-Customer.
 */
@Provider
@Priority(Priorities.AUTHORIZATION)
public class RMMRestAuthorizationFilter implements ContainerRequestFilter {
    @Context
    ResourceInfo resourceInfo;

    @Override
    public void filter(ContainerRequestContext requestContext) {
        String customer = requestContext.getHeaderString("X-Customer");
        requestContext.setProperty("X-Customer", customer == null ? "" : customer);
        Method method = resourceInfo.getResourceMethod();
        Class<?> resource = resourceInfo.getResourceClass();
        SecurityContext securityContext = requestContext.getSecurityContext();
        RolesAllowed roles = method.isAnnotationPresent(RolesAllowed.class) ? method.getAnnotation(RolesAllowed.class) : resource.getAnnotation(RolesAllowed.class);
        if (roles != null && Arrays.stream(roles.value()).noneMatch(securityContext::isUserInRole)) {
            requestContext.abortWith(error(Response.Status.FORBIDDEN, "1111003", "You are not permitted to do this action"));
            return;
        }
        CustomerSegmented segmented = method.isAnnotationPresent(CustomerSegmented.class) ? method.getAnnotation(CustomerSegmented.class) : resource.getAnnotation(CustomerSegmented.class);
        if (segmented != null && segmented.requireCustomerID()) {
            Long customerId = customer != null && customer.matches("\\d{1,18}") ? Long.valueOf(customer) : null;
            try {
                if (customerId == null || SyMUtil.getPersistence().get("CustomerInfo", new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)).isEmpty()) {
                    requestContext.abortWith(error(Response.Status.BAD_REQUEST, "1111004", "Invalid customer in X-Customer"));
                } else if (!mayManage((RMMUser) securityContext.getUserPrincipal(), customerId)) {
                    requestContext.abortWith(error(Response.Status.FORBIDDEN, "1111005", "The customer is not assigned to you"));
                }
            } catch (Exception e) {
                requestContext.abortWith(error(Response.Status.INTERNAL_SERVER_ERROR, "1111001", "Unable to check the customer"));
            }
        }
    }

    private static boolean mayManage(RMMUser user, Long customerId) throws Exception {
        if (user.isAdminUser()) {
            return true;
        }
        Criteria criteria = new Criteria(Column.getColumn("LoginUserCustomerMapping", "DC_USER_ID"), user.getUserID(), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("LoginUserCustomerMapping", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        return !SyMUtil.getPersistence().get("LoginUserCustomerMapping", criteria).isEmpty();
    }

    static Response error(Response.Status status, String code, String message) {
        return ApiExceptionResponseConstruction.errorResponse(new RMMException(status, code, message));
    }
}
