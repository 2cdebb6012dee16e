/*
 * Declares operations to create, update, summarise and delete customers, each returning a JAX-RS
 * Response; create and update take a map of uploaded files alongside plain properties.
 */
package com.me.rmm.server.api.v1.factory;

import com.adventnet.iam.security.UploadedFileItem;
import com.me.devicemanagement.framework.server.core.TimezoneUtil;
import com.me.devicemanagement.framework.server.model.DCTimezone;
import com.me.rmm.common.api.exception.RMMException;

import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import javax.ws.rs.core.Response;

public interface RMMCustomerService {

    Response createCustomer(Map<String, UploadedFileItem> uploadedFiles, Properties props) throws RMMException;
    Response updateCustomer(Map<String, UploadedFileItem> uploadedFiles, Properties props) throws RMMException;
    Response getCustomerSummary(String customerId) throws RMMException;
    Response deleteCustomer(Long customerId) throws RMMException;

    /**
     * Looks up the JVM's current default time zone ID in TimezoneUtil, so the result follows
     * TimeZone.getDefault and changes if that default is reset; implementers inherit this unless
     * they override it.
     */
    default DCTimezone getCurrentTimezone(){
        String timeZoneId = TimeZone.getDefault().getID();
        return TimezoneUtil.getTimeZone(timeZoneId);
    }

}
