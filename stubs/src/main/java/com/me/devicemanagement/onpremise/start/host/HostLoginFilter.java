// Stand-in for the host framework's sign-in: HTTP Basic checked against the framework's user tables; sets the request's login.
package com.me.devicemanagement.onpremise.start.host;

import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Principal;
import java.util.Base64;
import java.util.HexFormat;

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

public class HostLoginFilter implements Filter {

    private static final String LOGIN_SQL = "SELECT l.LOGIN_ID FROM AaaLogin l JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID"
            + " JOIN AaaPassword p ON p.ACCOUNT_ID = a.ACCOUNT_ID WHERE l.NAME = ? AND p.PASSWORD = ?";

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        String header = request.getHeader("Authorization");
        String[] credentials = header != null && header.regionMatches(true, 0, "Basic ", 0, 6)
                ? new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2) : null;
        Long loginId = credentials != null && credentials.length == 2 ? check(credentials[0], credentials[1]) : null;
        if (loginId == null) {
            HttpServletResponse response = (HttpServletResponse) res;
            response.setHeader("WWW-Authenticate", "Basic realm=\"RMM\"");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        HttpSession session = request.getSession();
        session.setAttribute("loginTask", String.valueOf(session.isNew()));
        Principal principal = () -> credentials[0];
        DMUserHandler.setCurrentLoginId(loginId);
        try {
            chain.doFilter(new HttpServletRequestWrapper(request) {
                @Override
                public Principal getUserPrincipal() {
                    return principal;
                }

                @Override
                public String getRemoteUser() {
                    return principal.getName();
                }
            }, res);
        } finally {
            DMUserHandler.setCurrentLoginId(null);
        }
    }

    private static Long check(String name, String password) throws ServletException {
        try {
            String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)));
            Object loginId = DBUtil.getFirstValue(LOGIN_SQL, name, hash);
            return loginId == null ? null : ((Number) loginId).longValue();
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    @Override
    public void destroy() {
    }
}
