package com.me.rmm.common.api.filters;

import static org.junit.jupiter.api.Assertions.*;

import com.me.ems.framework.common.api.annotations.CustomerSegmented;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.rmm.TestDb;
import com.me.rmm.server.api.v1.model.RMMUser;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RMMRestAuthorizationFilterTest {
    static String customer, otherCustomer;
    static Long techLogin, techUser;

    @RolesAllowed({"CA_Write", "Settings_Write"})
    public void roles() { }

    @CustomerSegmented(requireCustomerID = true)
    public void segmented() { }

    @BeforeAll
    static void setUp() throws Exception {
        TestDb.init();
        customer = TestDb.add("CustomerInfo", "CUSTOMER_NAME", "Acme").get("CUSTOMER_ID").toString();
        otherCustomer = TestDb.add("CustomerInfo", "CUSTOMER_NAME", "Other").get("CUSTOMER_ID").toString();
        techUser = (Long) TestDb.add("AaaUser", "FIRST_NAME", "tech").get("USER_ID");
        techLogin = (Long) TestDb.add("AaaLogin", "USER_ID", techUser, "NAME", "tech").get("LOGIN_ID");
        TestDb.add("UsersRoleMapping", "LOGIN_ID", techLogin, "UM_ROLE_ID", 2L);
        TestDb.add("LoginUserCustomerMapping", "DC_USER_ID", techUser, "CUSTOMER_ID", Long.valueOf(customer));
    }

    /** Runs the filter for this class's method as the technician; returns the status it aborted with (0 = passed). */
    private int run(String method, String header, String... roles) throws Exception {
        User user = new User();
        user.setLoginID(techLogin);
        user.setUserID(techUser);
        user.setRoles(List.of(roles));
        RMMUser principal = new RMMUser(user);
        SecurityContext security = (SecurityContext) proxy(SecurityContext.class, Map.of("getUserPrincipal", a -> principal, "isUserInRole", a -> principal.isUserInRole((String) a[0])));
        Response[] aborted = new Response[1];
        ContainerRequestContext request = (ContainerRequestContext) proxy(ContainerRequestContext.class, Map.of(
                "getHeaderString", a -> header, "getSecurityContext", a -> security,
                "setProperty", a -> null, "abortWith", a -> aborted[0] = (Response) a[0]));
        RMMRestAuthorizationFilter filter = new RMMRestAuthorizationFilter();
        filter.resourceInfo = (ResourceInfo) proxy(ResourceInfo.class, Map.of("getResourceMethod", a -> getClass().getMethod(method), "getResourceClass", a -> getClass()));
        filter.filter(request);
        return aborted[0] == null ? 0 : aborted[0].getStatus();
    }

    interface Answer { Object apply(Object[] args) throws Exception; }

    private static Object proxy(Class<?> type, Map<String, Answer> answers) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> answers.get(m.getName()).apply(a));
    }

    @Test
    void technicianNeedsOneOfTheRolesAndOnlyReachesItsOwnCustomers() throws Exception {
        assertEquals(0, run("roles", null, "Common_Write", "CA_Write"));
        assertEquals(0, run("segmented", customer));
        assertEquals(403, run("segmented", otherCustomer));
    }
}
