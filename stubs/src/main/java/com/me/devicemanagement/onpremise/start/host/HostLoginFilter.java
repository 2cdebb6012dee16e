// Stand-in for the host framework's sign-in: HTTP Basic checked against the framework's user tables; sets the request's login, records the session and sets the host's CSP header.
package com.me.devicemanagement.onpremise.start.host;

import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.onpremise.server.authentication.DMOnPremiseUserUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class HostLoginFilter implements Filter, HttpSessionListener {

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        String header = request.getHeader("Authorization");
        String[] credentials = header != null && header.regionMatches(true, 0, "Basic ", 0, 6)
                ? new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2) : null;
        Object found = credentials != null && credentials.length == 2 ? DBUtil.getFirstValue("SELECT LOGIN_ID FROM AaaLogin WHERE NAME = ?", credentials[0]) : null;
        Long loginId = found == null ? null : ((Number) found).longValue();
        Object ssoLogin = credentials == null && request.getSession(false) != null ? request.getSession(false).getAttribute("LOGIN_ID") : null;
        if (ssoLogin != null) {
            loginId = (Long) ssoLogin;
        } else if (loginId == null || !DMOnPremiseUserUtil.hashPassword(credentials[1]).equals(DMOnPremiseUserUtil.getPasswordHash(loginId))) {
            HttpServletResponse response = (HttpServletResponse) res;
            response.setHeader("WWW-Authenticate", "Basic realm=\"RMM\"");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        HttpSession session = request.getSession();
        session.setAttribute("loginTask", String.valueOf(session.isNew()));
        if (session.isNew()) {
            Object sessionId = DBUtil.getFirstValue("INSERT INTO AaaAccSession (ACCOUNT_ID, USER_HOST, OPENTIME, STATUS) VALUES (?, ?, ?, 'ACTIVE') RETURNING SESSION_ID",
                    DMOnPremiseUserUtil.getAccountIdForLoginId(loginId), request.getRemoteHost(), System.currentTimeMillis());
            DBUtil.execute("INSERT INTO AaaAccHttpSession (SESSION_ID, SSO_ID, HTTP_SESSION_ID) VALUES (?, ?, ?)", sessionId, session.getId(), session.getId());
        }
        String who = credentials != null ? credentials[0] : DMUserHandler.getUserName(loginId);
        Principal principal = () -> who;
        ((HttpServletResponse) res).setHeader("Content-Security-Policy", "default-src 'self'; connect-src 'self' http://localhost:8110 https://localhost:8111");
        DMUserHandler.setCurrentLoginId(loginId);
        try {
            chain.doFilter(new HttpServletRequestWrapper(request) {
                @Override
                public Principal getUserPrincipal() {
                    return principal;
                }
            }, res);
        } finally {
            DMUserHandler.setCurrentLoginId(null);
        }
    }

    @Override
    public void sessionCreated(HttpSessionEvent event) {
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent event) {
        DBUtil.execute("UPDATE AaaAccSession SET STATUS = 'CLOSED', CLOSETIME = ? WHERE SESSION_ID IN (SELECT SESSION_ID FROM AaaAccHttpSession WHERE HTTP_SESSION_ID = ?)",
                System.currentTimeMillis(), event.getSession().getId());
    }

    @Override
    public void destroy() {
    }
}
