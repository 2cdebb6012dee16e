// Stand-in for the host framework's user-details model: the body of an add/modify user request, passed on to the parent product.
package com.me.ems.onpremise.uac.api.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserDetails {
    private String userName;
    private String domainName;
    private String password;
    private String email;
    private String phoneNumber;
    private Long roleID;
    private List<Long> customerIDs;
    private String addedType;
    private Boolean adminApprovalNeeded;

    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getDomainName() { return domainName; }
    public void setDomainName(String domainName) { this.domainName = domainName; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getPhoneNumber() { return phoneNumber; }
    public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }
    public Long getRoleID() { return roleID; }
    public void setRoleID(Long roleID) { this.roleID = roleID; }
    public List<Long> getCustomerIDs() { return customerIDs; }
    public void setCustomerIDs(List<Long> customerIDs) { this.customerIDs = customerIDs; }
    public String getAddedType() { return addedType; }
    public void setAddedType(String addedType) { this.addedType = addedType; }
    public Boolean getAdminApprovalNeeded() { return adminApprovalNeeded; }
    public void setAdminApprovalNeeded(Boolean adminApprovalNeeded) { this.adminApprovalNeeded = adminApprovalNeeded; }
}
