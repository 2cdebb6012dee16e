/*
 * Builds the logged-in user's metadata by setting flags on the security principal. It requests a
 * forced default-password reset when the default admin still uses the default password. It sets a
 * redirect to the remote office summary when there is a single customer with one remote office and
 * no managed endpoints, and records the first login time for tracking. The default-credential
 * check stores a negative result in an RMM param so later calls skip the password lookup.
 */
package com.me.rmm.server.api.v1.service;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.ems.onpremise.uac.core.UserManagementUtil;
import com.me.rmm.license.core.RMMLicenseProvider;
import com.me.rmm.server.api.v1.factory.RMMCommonService;
import com.me.rmm.server.api.v1.factory.RMMCustomerService;
import com.me.rmm.server.api.v1.factory.RMMUserService;
import com.me.rmm.server.api.v1.model.RMMUser;
import com.me.rmm.server.factory.RMMApiFactoryProvider;
import com.me.rmm.server.metracker.MERMMTrackerUtil;
import com.me.rmm.util.RMMFwUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.SecurityContext;

public class RMMUserServiceImpl implements RMMUserService {
	
	private static Logger logger = Logger.getLogger("RMMLogger");
	
	@Override
    public RMMUser getLoggedInUserMeta(SecurityContext securityContext) {
		// The principal must be an RMMUser; the setters below change that same object, which is
		// what is returned.
		RMMUser user=(RMMUser) securityContext.getUserPrincipal();
		boolean isDefaultAdminCredential = isDefaultAdminCredential();
		if(isDefaultAdminCredential){
			Map<String, Object> passwordChange = new HashMap<>();
			passwordChange.put("isRequired",true);
			passwordChange.put("actionType","defaultReset");
			user.setPasswordChange(passwordChange);
			user.setResetDefaultPasswordOnFirstLogin(true);
		}
		user.setRedirectToRemoteOfficeSummary(isRedirectToRemoteOfficeSummary());
		if(user.isFirstLogin()) {
			MERMMTrackerUtil.updateStartUpProps("FirstLoginTime");
		}
        return user;
    }
	
	public Boolean isRedirectToRemoteOfficeSummary(){
		RMMCommonService rmmCommonService = (RMMCommonService) RMMApiFactoryProvider.getRmmServiceImplClassInstance("COMMON_SERVICE_IMPL");
		List customerInfoList = rmmCommonService.rmmCustomerList();
		// Only a single-customer setup can redirect; zero or several customers return false
		// without further lookups.
		int customerCount = customerInfoList.size();
		Map customerInfo = null;
		if(customerCount == 1){
			try{
				RMMCustomerService rmmCustomerService = (RMMCustomerService) RMMApiFactoryProvider.getRmmServiceImplClassInstance("CUSTOMER_MANAGEMENT_SERVICE_IMPL");
				// The first list entry must be a HashMap holding dcCustomerID; any failure is
				// logged and leaves customerInfo null, which yields false.
				customerInfo = (Map) rmmCustomerService.getCustomerSummary((String) ((HashMap)customerInfoList.get(0)).get("dcCustomerID")).getEntity();
			}
			catch (Exception e){
				logger.log(Level.SEVERE,"Error in getting customerInfo in user meta API - {0}",e.getLocalizedMessage());
			}
			// equals(1) compares with an Integer, so only an Integer count of one matches.
			// Example: one customer, remoteOfficeCount 1 and 0 managed endpoints returns true.
			if(customerInfo != null && customerInfo.get("remoteOfficeCount").equals(1)){
				int managedEndpointsCount = RMMLicenseProvider.getInstance().getManagedEndpointsCount();
				if(managedEndpointsCount < 1){
					return true;
				}
				return false;
			}
		}
		return false;
	}
	
	public boolean isDefaultAdminCredential() {
	    // Starts true, so an exception before any decision reports the default credential as in
	    // use and forces the reset prompt.
	    boolean isDefaultPasswordUsed = true;
	    try {
	        String isDefaultAdminCredential = RMMFwUtil.getValueFromRmmParam("IS_DEFAULT_ADMIN_CREDENTIAL");
	        // A missing param counts as true, so the check keeps running until a later call stores
	        // false.
	        if(isDefaultAdminCredential == null || isDefaultAdminCredential.equalsIgnoreCase("true")){
	            Long defaultAdminLoginID = DBUtil.getUVHValue("AaaLogin:login_id:0");
	            Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
	            if(loginID != null && loginID.equals(defaultAdminLoginID)) {
	                UserManagementUtil userManagementUtil = new UserManagementUtil();
	                isDefaultPasswordUsed = userManagementUtil.isDefaultPasswordUsed(loginID);
	                if(!isDefaultPasswordUsed) {
	                    // Once the default admin has changed the password, false is stored and
	                    // later calls take the else branch without querying the password.
	                    RMMFwUtil.saveOrUpdateRmmParam("IS_DEFAULT_ADMIN_CREDENTIAL",false);
	                }
	            } else {
	                // Users other than the default admin are never asked to reset.
	                isDefaultPasswordUsed = false;
	            }
	        } else {
	            isDefaultPasswordUsed = false;
	        }
	    } catch(Exception e){
	        logger.log(Level.WARNING,"Exception occurred while checking Default Admin Credential is Used",e);
	    }
	    return isDefaultPasswordUsed;
	}
}
