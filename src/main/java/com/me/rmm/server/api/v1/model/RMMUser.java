/*
 * Extends the framework User with console-specific flags for the logged-in user. The constructor
 * first copies the base identity and preference fields. It then fills locale, secure gateway
 * enforcement, license limit, first-login, role name and password-change data from framework
 * utilities. Any exception during either step is logged and swallowed, which leaves the remaining
 * fields at their defaults.
 */
package com.me.rmm.server.api.v1.model;

import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.ems.onpremise.security.securegatewayserver.core.SecureGatewayServerUtils;
import com.me.ems.onpremise.uac.core.UserManagementUtil;
import com.me.rmm.util.RMMFwUtil;
import com.me.rmm.util.RMMUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RMMUser extends User {
    private static Logger logger = Logger.getLogger("RMMLogger");
    private Boolean isEndpointLicenseLimitExceeded;
    private String defaultLocale;
    private Boolean isSgsNotConfiguredEnforcement;
    /**
     * Holds isRequired and, only when a change is required, actionType; it is built in
     * setRMMParamsToObject.
     */
    private Map<String,Object> passwordChange ;
    private boolean isFirstLogin;
    private  String roleName;
    /**
     * The constructor sets neither this flag nor the next one, so both stay false unless a setter
     * is called.
     */
    private boolean isRedirectToRemoteOfficeSummary;

    private boolean resetDefaultPasswordOnFirstLogin;

    /**
     * Fields set before a failure keep their values, while Boolean, String and Map fields set
     * after it stay null and boolean fields stay false.
     */
    public RMMUser(User loginUser) {
        try {
            copyUserToRMMUser(loginUser);
            setRMMParamsToObject(loginUser);
        } catch(Exception e) {
            // Only the exception's message is logged, with no stack trace.
            logger.log(Level.SEVERE,"Exception when Constructing RMMUser Object - {0}", e.getLocalizedMessage());

        }
    }
    /**
     * Reads from the passed user rather than from the fields already copied onto this object.
     */
    private void setRMMParamsToObject(User loginUser) throws SyMException {
        setDefaultLocale(RMMFwUtil.getDefaultLocale());
        // True only for an admin user when the secure gateway is to be enabled; for non-admins, &&
        // skips the isSGSToBeEnabled call.
        setSgsNotConfiguredEnforcement(loginUser.isAdminUser() && SecureGatewayServerUtils.isSGSToBeEnabled());

        /** To check whether the License limit Exceeded.*/
        String isEndpointLimitExceeded = SyMUtil.getUserParameter(loginUser.getUserID(), "RMM_LICENSE_LIMIT_EXCEEDED");
        // A missing parameter means false; otherwise Boolean.valueOf gives true only for "true" in
        // any letter case, so "TRUE" gives true and "yes" gives false.
        Boolean limitExceeded = isEndpointLimitExceeded == null ? false : Boolean.valueOf(isEndpointLimitExceeded);
        setEndpointLicenseLimitExceeded(limitExceeded);

        setFirstLogin(ApiFactoryProvider.getUtilAccessAPI().isFirstLogin(loginUser.getUserID()));

        /** To get Role Name.*/
        setRoleName(RMMUtil.getRMMRoleName(loginUser.getLoginID()));
        // This local map shadows the passwordChange field and is stored only at the end, through
        // the setter.
        Map<String,Object> passwordChange = new HashMap<>();
        UserManagementUtil userManagementUtil = new UserManagementUtil();
        passwordChange.put("isRequired", userManagementUtil.isPasswordChangeRequired());
        // actionType is added only when a change is required: "policyReset" if the password policy
        // changed, otherwise "defaultReset". Example: a required change with a changed policy
        // gives {isRequired=true, actionType=policyReset}, and no required change gives just
        // {isRequired=false}.
        if(passwordChange.get("isRequired").equals(true)) {
            String remarks = "defaultReset";
            if(userManagementUtil.isPasswordPolicyChanged()) {
                remarks = "policyReset";
            }
            passwordChange.put("actionType", remarks);
        }
        setPasswordChange(passwordChange);
    }

    public Boolean getEndpointLicenseLimitExceeded() {
        return isEndpointLicenseLimitExceeded;
    }

    public void setEndpointLicenseLimitExceeded(Boolean endpointLicenseLimitExceeded) {
        isEndpointLicenseLimitExceeded = endpointLicenseLimitExceeded;
    }

    public String getDefaultLocale() {
        return defaultLocale;
    }

    public void setDefaultLocale(String defaultLocale) {
        this.defaultLocale = defaultLocale;
    }

    public Boolean getSgsNotConfiguredEnforcement() {
        return isSgsNotConfiguredEnforcement;
    }

    public void setSgsNotConfiguredEnforcement(Boolean sgsNotConfiguredEnforcement) {
        isSgsNotConfiguredEnforcement = sgsNotConfiguredEnforcement;
    }

    public Map<String, Object> getPasswordChange() {
        return passwordChange;
    }

    public void setPasswordChange(Map<String, Object> passwordChange) {
        this.passwordChange = passwordChange;
    }

    public boolean isFirstLogin() {
        return isFirstLogin;
    }

    public void setFirstLogin(boolean firstLogin) {
        isFirstLogin = firstLogin;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public boolean isRedirectToRemoteOfficeSummary() {
        return isRedirectToRemoteOfficeSummary;
    }

    public void setRedirectToRemoteOfficeSummary(boolean redirectToRemoteOfficeSummary) {
        isRedirectToRemoteOfficeSummary = redirectToRemoteOfficeSummary;
    }

    public boolean isResetDefaultPasswordOnFirstLogin() {
        return resetDefaultPasswordOnFirstLogin;
    }

    public void setResetDefaultPasswordOnFirstLogin(boolean resetDefaultPasswordOnFirstLogin) {
        this.resetDefaultPasswordOnFirstLogin = resetDefaultPasswordOnFirstLogin;
    }

    /**
     * Copies only the listed User fields, so any other base-class state stays at its default;
     * defaultLocale is set separately from RMMFwUtil, not from the user's locale.
     */
    private void copyUserToRMMUser(User loginUser) {
        setUserID(loginUser.getUserID());
        /** setLoginID **/
        setLoginID(loginUser.getLoginID());
        /** setName **/
        setName(loginUser.getName());
        /** setDisplayName **/
        setDisplayName(loginUser.getDisplayName());
        /** setScope **/
        setScope(loginUser.getScope());
        /** setDomainName **/
        setDomainName(loginUser.getDomainName());
        /** setAuthType **/
        setAuthType(loginUser.getAuthType());
        /** setEmail **/
        setEmail(loginUser.getEmail());
        /** setPhoneNumber **/
        setPhoneNumber(loginUser.getPhoneNumber());
        /** setRoles **/
        setRoles(loginUser.getRoles());
        /** setTimeFormat **/
        setTimeFormat(loginUser.getTimeFormat());
        /** setTimeFormat **/
        setTimeFormat(loginUser.getTimeFormat());
        /** setDateFormat **/
        setDateFormat(loginUser.getDateFormat());
        /** setUserLocale **/
        setUserLocale(loginUser.getUserLocale());
        /** setUserTimeZone **/
        setUserTimeZone(loginUser.getUserTimeZone());
    }
}
