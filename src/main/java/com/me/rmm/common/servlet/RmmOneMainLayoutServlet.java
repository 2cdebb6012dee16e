/*
 * Same flow as the rmmapp layout servlet, but it forwards to the rmmoneapp index. For example, a
 * request with server name rmm01 gets rmm01 in place of localhost for the 8110 and 8111 origins in
 * the CSP header, and then the index page is served.
 */
package com.me.rmm.common.servlet;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RmmOneMainLayoutServlet extends HttpServlet {
    private static Logger logger = Logger.getLogger("RMMLogger");

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try{
            String serverName = request.getServerName();
            String httpService = "http://".concat(serverName).concat(":8110");
            String httpsService = "https://".concat(serverName).concat(":8111");
            // A missing CSP header makes this throw; it is caught and logged, and the page is
            // still forwarded.
            String newCSP = response.getHeader("Content-Security-Policy")
                    .replace("http://localhost:8110",httpService)
                    .replace("https://localhost:8111", httpsService);
            response.setHeader("Content-Security-Policy", newCSP);
        }catch(Exception ex){
            logger.log(Level.SEVERE, "Exception occurred while replace monitoring service name in CSP ");
        }

        request.getRequestDispatcher("/ember/rmmoneapp/dist/index.html").forward(request, response);
    }
}
