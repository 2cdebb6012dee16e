// Stand-in for the host framework's user model: the request's principal, built from the user tables.
package com.me.ems.framework.uac.api.v1.model;

import com.me.dc.uac.api.v1.service.DCCoreUserService;

import java.security.Principal;
import java.util.List;

public class User implements Principal {
    private Long userID;
    private Long loginID;
    private String name;
    private String displayName;
    private String scope;
    private String domainName;
    private String authType;
    private String email;
    private String phoneNumber;
    private List<String> roles;
    private String timeFormat;
    private String dateFormat;
    private String userLocale;
    private String userTimeZone;

    /** The login holds the UM role "Administrator". */
    public boolean isAdminUser() {
        return loginID != null && "Administrator".equals(DCCoreUserService.getUMRoleName(loginID));
    }

    public boolean isUserInRole(String role) {
        return roles != null && roles.contains(role);
    }

    public Long getUserID() { return userID; }
    public void setUserID(Long userID) { this.userID = userID; }
    public Long getLoginID() { return loginID; }
    public void setLoginID(Long loginID) { this.loginID = loginID; }
    @Override
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public String getScope() { return scope; }
    public void setScope(String scope) { this.scope = scope; }
    public String getDomainName() { return domainName; }
    public void setDomainName(String domainName) { this.domainName = domainName; }
    public String getAuthType() { return authType; }
    public void setAuthType(String authType) { this.authType = authType; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getPhoneNumber() { return phoneNumber; }
    public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }
    public List<String> getRoles() { return roles; }
    public void setRoles(List<String> roles) { this.roles = roles; }
    public String getTimeFormat() { return timeFormat; }
    public void setTimeFormat(String timeFormat) { this.timeFormat = timeFormat; }
    public String getDateFormat() { return dateFormat; }
    public void setDateFormat(String dateFormat) { this.dateFormat = dateFormat; }
    public String getUserLocale() { return userLocale; }
    public void setUserLocale(String userLocale) { this.userLocale = userLocale; }
    public String getUserTimeZone() { return userTimeZone; }
    public void setUserTimeZone(String userTimeZone) { this.userTimeZone = userTimeZone; }
}
