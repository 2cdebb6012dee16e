/*
 * Runs a license check once per login: for requests whose normalized URI is in a configured list
 * and whose session marks a login task, it works out whether any endpoint license limit is
 * exceeded and saves the answer as a user parameter. init fills the URI list, doFilter reads it,
 * and destroy clears it. The request is passed down the chain after the check, whether or not the
 * check ran, and even if it failed.
 */
package com.me.rmm.common.filter;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SecurityUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.rmm.license.addons.provider.RMMAddonsProvider;
import com.me.rmm.license.core.FreeEditionHandler;
import com.me.rmm.license.core.RMMLicenseProvider;
import com.me.rmm.util.RMMUtil;

import java.io.IOException;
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

/**
 * Post login filter for RMM
 */
public class RMMPostLoginFilter implements Filter {

	/**
	 * URIs that trigger the check. It starts empty, so nothing is checked when the init parameter
	 * is absent.
	 */
	private List toBeFilteredURLsList = new ArrayList();

	private static Logger logger = Logger.getLogger("RMMLogger");

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		String restrictedURLs = filterConfig.getInitParameter("toBeFilteredURLs");
		if (restrictedURLs != null) {
			// The split does not trim, so entries must match the normalized URI exactly, with no
			// spaces around commas.
			this.toBeFilteredURLsList = Arrays.asList(restrictedURLs.split(","));
		}
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {

		HttpServletRequest request = (HttpServletRequest) servletRequest;

		// getSession() creates a session if none exists. A missing attribute becomes the string
		// "null", which parseBoolean reads as false, so the request is not treated as a login
		// call.
		boolean isLoginCall = Boolean.parseBoolean(String.valueOf(request.getSession().getAttribute("loginTask")));

		String currURI = SecurityUtil.getNormalizedRequestURI(request);

		boolean toBeFiltered = this.toBeFilteredURLsList.contains(currURI);

		if (toBeFiltered && isLoginCall) {
			try {
				// Stays empty when there is no principal. It is used only in the log line.
				String loginUserName = "";
				if (request.getUserPrincipal() != null) {
					loginUserName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
				}
				Long userId = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
				logger.log(Level.INFO, "In RMMPostLoginFilter . Logged in user : {0}", loginUserName);
				Boolean isAddonEndpointLimitExceeded = RMMAddonsProvider.isEndpointsLicenseExceeded();
				Boolean isEndpointLimitExceeded;
				// In the free edition the limit counts as exceeded if either the "DC" check or the
				// "OpManager" check reports it; otherwise a single overall check decides.
				if (FreeEditionHandler.getInstance().isFreeEdition()) {
					isEndpointLimitExceeded = RMMLicenseProvider.getInstance().getRMMLicenseAPI().isEndpointsLicenseExceeded("DC")
							|| RMMLicenseProvider.getInstance().getRMMLicenseAPI().isEndpointsLicenseExceeded("OpManager");
				} else {
					isEndpointLimitExceeded = RMMLicenseProvider.getInstance().getRMMLicenseAPI().isEndpointsLicenseExceeded();
				}
				// Add-on overuse also counts, for example a core result of false and an add-on
				// result of true gives true.
				isEndpointLimitExceeded = isEndpointLimitExceeded || isAddonEndpointLimitExceeded;
				logger.log(Level.INFO, "LicenseLimitExceeded value in Login Action is : {0}", isEndpointLimitExceeded);
				if (isEndpointLimitExceeded) {
					RMMUtil.increaseLoginShortFallPageVisitCount();
				}
				// Stored as the text "true" or "false" for this user, so it is refreshed on each
				// login that passes through here.
				SyMUtil.updateUserParameter(userId, "RMM_LICENSE_LIMIT_EXCEEDED", isEndpointLimitExceeded.toString());
			} catch (Exception exception) {
				// Failures are only logged; the user parameter keeps its previous value and the
				// request continues.
				logger.log(Level.WARNING, "Exception in LoginFilter for RMM - {0}", exception.getLocalizedMessage());
			}
		}

		filterChain.doFilter(servletRequest, servletResponse);
	}

	@Override
	public void destroy() {

		this.toBeFilteredURLsList = null;
	}
}
