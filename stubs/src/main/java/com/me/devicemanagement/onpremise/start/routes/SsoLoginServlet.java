// Stand-in for the host framework's single sign-on login: checks a ticket from an integrated product through the product's authenticator and opens a session.
package com.me.devicemanagement.onpremise.start.routes;

import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.rmm.adsf.CustomSSOAuthenticator;
import com.manageengine.ads.fw.sso.cookie.Ticket;

import java.io.IOException;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class SsoLoginServlet extends HttpServlet {
    /** Session attribute holding the signed-in LOGIN_ID (Long). */
    public static final String LOGIN_ID = "LOGIN_ID";
    /** A ticket is the SSO id of an open session of that login, as the host records it at sign-in (AaaAccHttpSession.SSO_ID). */
    private static final String TICKET_SQL = "SELECT 1 FROM AaaAccHttpSession h JOIN AaaAccSession s ON s.SESSION_ID = h.SESSION_ID"
            + " JOIN AaaAccount a ON a.ACCOUNT_ID = s.ACCOUNT_ID JOIN AaaLogin l ON l.LOGIN_ID = a.LOGIN_ID"
            + " WHERE h.SSO_ID = ? AND l.NAME = ? AND s.STATUS = 'ACTIVE'";

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Ticket ticket = new Ticket();
        ticket.loginName = request.getParameter("loginName");
        ticket.serviceName = request.getParameter("serviceName");
        ticket.isValidTicket = DBUtil.getFirstValue(TICKET_SQL, request.getParameter("ticket"), ticket.loginName) != null;
        CustomSSOAuthenticator authenticator = new CustomSSOAuthenticator();
        response.setContentType("application/json");
        try {
            authenticator.init(ticket);
            authenticator.isValidAccount();
            authenticator.authenticate();
            authenticator.setSessionAttributes(request);
        } catch (LoginException e) {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            response.getWriter().print(new JSONObject().put("error", String.valueOf(e.getMessage())));
            return;
        }
        HttpSession session = request.getSession(true);
        Long loginId = ((Number) authenticator.getDataObject().getFirstValue("AaaLogin", "LOGIN_ID")).longValue();
        session.setAttribute(LOGIN_ID, loginId);
        response.getWriter().print(new JSONObject().put("loginName", ticket.loginName).put("loginID", loginId));
    }
}
