// Stand-in for the host framework's user account validator: a new user needs a name not yet taken in its domain.
package com.me.ems.onpremise.uac.validators;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Persistence;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.onpremise.uac.api.v1.model.UserDetails;

import javax.ws.rs.core.Response;

public class UserAccountValidatorImpl {

    public void validateAddition(UserDetails userDetails) throws APIException {
        String name = userDetails.getUserName(), domain = userDetails.getDomainName() == null ? "-" : userDetails.getDomainName();
        if (name == null || name.trim().isEmpty()) {
            throw new APIException(Response.Status.BAD_REQUEST, "UAC001", "The user name is required");
        }
        Criteria sameLogin = new Criteria(Column.getColumn("AaaLogin", "NAME"), name, 0, false)
                .and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domain, 0));
        try {
            if (!Persistence.getInstance().get("AaaLogin", sameLogin).isEmpty()) {
                throw new APIException(Response.Status.CONFLICT, "UAC002", "The user " + name + " already exists");
            }
        } catch (DataAccessException e) {
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "UAC003", "The users could not be read");
        }
    }
}
