/*
 * Guards requests by normalized URI. URIs in the restricted list get a 403 with a JSON error and
 * never reach the chain. Any other URI not in the allowed list is checked for whether the default
 * admin credential is still in use, and if it is, the request is answered with 423 and a JSON
 * error. Both lists come from comma-separated init parameters and must match exactly.
 */
package com.me.rmm.common.filter;

import com.me.devicemanagement.framework.server.util.SecurityUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.rmm.common.api.exception.RMMException;
import com.me.rmm.server.api.v1.service.RMMUserServiceImpl;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

public class RMMRestrictionFilter implements Filter {

	/**
	 * URIs that are always refused. Empty unless configured.
	 */
	private List restrictionList = new ArrayList();
	/**
	 * URIs exempt from the default-credential check. Empty unless configured, so by default every
	 * non-restricted URI is checked.
	 */
	private List allowedURLsList = new ArrayList();

	private static Logger logger = Logger.getLogger("RMMLogger");

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		String restrictedURLs = filterConfig.getInitParameter("restrictedURLs");
		String allowedURLs = filterConfig.getInitParameter("allowedURLs");
		if (restrictedURLs != null) {
			this.restrictionList = Arrays.asList(restrictedURLs.split(","));
		}
		if (allowedURLs != null) {
			this.allowedURLsList = Arrays.asList(allowedURLs.split(","));
		}

	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
		String currURI = SecurityUtil.getNormalizedRequestURI((HttpServletRequest) request);
		// The restriction is tested first, so a URI listed in both lists is still refused.
		boolean isRestricted = this.restrictionList.contains(currURI);
		boolean isAllowed = this.allowedURLsList.contains(currURI);

		if (isRestricted) {
			logger.log(Level.WARNING, "RMMRestrictionFilter :: Access restricted for {0}", currURI);
			HttpServletResponse httpResponse = (HttpServletResponse) response;
			httpResponse.setStatus(HttpServletResponse.SC_FORBIDDEN);
			httpResponse.setHeader("Content-Type", "application/json;charset=UTF-8");

			PrintWriter pout = httpResponse.getWriter();
			pout.print(new APIException(Response.Status.FORBIDDEN, "IAM0002", "Unauthorized access to Forbidden API").toJSONObject().toString());
			pout.close();
			// Returning without calling the chain ends the request with the 403 body.
			return;
		}
		if (!isAllowed) {
			try {
				// A new service is created on every request outside the allowed list, so the
				// credential check runs each time.
				RMMUserServiceImpl rmmUserService = new RMMUserServiceImpl();
				boolean isDefaultPasswordUsed = rmmUserService.isDefaultAdminCredential();
				if (isDefaultPasswordUsed) {
					HttpServletResponse httpServletResponse = (HttpServletResponse) response;
					String errorCode = "USER006";
					String remarks = "ems.admin.default_pwd";
					RMMException rmmException = new RMMException(errorCode, remarks);
					// 423 Locked
					httpServletResponse.setStatus(423);
					httpServletResponse.setHeader("Content-Type", "application/json;charset=UTF-8");
					PrintWriter printWriter = httpServletResponse.getWriter();
					printWriter.write(rmmException.toJSONObject().toString());
					printWriter.close();
					// As with the 403 path, the chain is skipped and the 423 body is the whole
					// response.
					return;
				}
			} catch (Exception e) {
				// If the credential check throws, the request is logged and then falls through to
				// the chain.
				logger.log(Level.WARNING, "Exception in RestrictionFilter for RMM - {0}", e.getLocalizedMessage());
			}
		}
		filterChain.doFilter(request, response);

	}

	@Override
	public void destroy() {
		// Only the restriction list is cleared here; the allowed list keeps its contents.
		this.restrictionList = null;
	}
}
