/*
 * Adds checks on user name and phone number, then delegates to the inherited addition validation,
 * so the base checks run only when both of these pass.
 */
package com.me.ems.onpremise.uac.validators;

import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.onpremise.uac.api.v1.model.UserDetails;

import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

public class RMMUserAccountValidatorImpl extends UserAccountValidatorImpl {
    @Override
    public void validateAddition(final UserDetails userDetails) throws APIException {
        // Only letters, digits and a few punctuation characters are accepted; the + quantifier
        // also rejects an empty or missing user name.
        final String pattern = "^[\\p{L}\\p{N}-\\._+@$]+$";
        // The whitespace test runs separately from the pattern. A null name becomes empty through
        // defaultString and fails the match, so it gets the same UAC004 error.
        if(StringUtils.containsWhitespace(userDetails.getUserName()) || !StringUtils.defaultString(userDetails.getUserName()).matches(pattern)){
            throw new APIException(Response.Status.BAD_REQUEST, "UAC004", "rmm.admin.uac.whitespace_in_username");
        }
       // A null or empty phone number is allowed. Otherwise isNumeric rejects signs and
       // separators, so "555-1234" fails with 1103L.
       if(userDetails.getPhoneNumber() != null && !userDetails.getPhoneNumber().isEmpty() && !StringUtils.isNumeric(userDetails.getPhoneNumber())){
        	throw new APIException(Response.Status.BAD_REQUEST, "1103L", "PhoneNumber cannot contain non-numeric characters");
        }
        super.validateAddition(userDetails);
    }
}
