/*
 * Reads and saves the parent product's password policy and account-lockout policy, using two
 * remote APIs for each direction. The read path picks a fixed set of fields from
 * GET_PASSWORD_POLICY and GET_USER_ACCOUNT_POLICY into one flat map, renaming lockoutDuration to
 * lockPeriod and invalidAttemptsCount to badAttemptCount. The save path splits that same flat map
 * into bodies for SAVE_PASSWORD_POLICY and SAVE_USER_ACCOUNT_POLICY, reversing the names and
 * adding fixed values for the fields the map lacks. In both paths the calls run in order, and the
 * second call is skipped if the first one fails.
 */
package com.me.rmm.server.api.v1.service;

import com.me.rmm.ads.RmmApiErrorHandling;
import com.me.rmm.ads.api.RestAPI;
import com.me.rmm.ads.api.RestAPIUtil;
import com.me.rmm.ads.util.AdsCommonUtilExtn;
import com.me.rmm.common.api.exception.RMMException;
import com.me.rmm.common.util.RmmDbSyncUtil;
import com.me.rmm.server.api.v1.factory.RMMPasswordPolicy;
import com.me.rmm.util.CommonUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.json.JSONObject;

public class RMMPasswordPolicyServiceImpl implements RMMPasswordPolicy {

    private static Logger logger = Logger.getLogger("RMMLogger");

    /**
     * Any failure, including a check result other than Success, becomes an RMMException with
     * INTERNAL_SERVER_ERROR. A field that is missing from a response is stored as null rather than
     * left out.
     */
    @Override
    public Map getRMMPasswordPolicyDetails() throws RMMException {
        try {
            Map<String, Object> responseMap = new HashMap<>();
            RestAPI restAPI = new RestAPI();
            Long dcProductCode = AdsCommonUtilExtn.getParentProductId();

            Long apiId = RestAPIUtil.getAPIId(dcProductCode, "GET_PASSWORD_POLICY");
            Properties headers = RestAPIUtil.getAPIHeaders(apiId);
            Object response = restAPI.execute(dcProductCode, apiId, new Properties(), headers);
            // equalsIgnoreCase lets SUCCESS or success pass as well.
            boolean check = RmmApiErrorHandling.apiResponseCheck(dcProductCode, response).equalsIgnoreCase("Success");
            if (!check) {
                logger.log(Level.SEVERE, "Error while fetching password policy details - {0}", response);
                throw new RMMException(Response.Status.INTERNAL_SERVER_ERROR, "600000L", "Error in getting Password Policy");
            }
            Map apiResponse = CommonUtil.jsonObjectToMap((JSONObject) response);
            responseMap.put("loginNameUsageRestricted", apiResponse.get("loginNameUsageRestricted"));
            responseMap.put("minimumLength", apiResponse.get("minimumLength"));
            responseMap.put("preventReuseFor", apiResponse.get("preventReuseFor"));
            responseMap.put("loginRestrictionEnabled", apiResponse.get("loginRestrictionEnabled"));

            apiId = RestAPIUtil.getAPIId(dcProductCode, "GET_USER_ACCOUNT_POLICY");
            headers = RestAPIUtil.getAPIHeaders(apiId);
            response = restAPI.execute(dcProductCode, apiId, new Properties(), headers);
            check = RmmApiErrorHandling.apiResponseCheck(dcProductCode, response).equalsIgnoreCase("Success");
            if (!check) {
                logger.log(Level.SEVERE, "Error while fetching password policy details - {0}", response);
                throw new RMMException(Response.Status.INTERNAL_SERVER_ERROR, "600000L", "Error in getting User Account policy");
            }
            Map userAccountPolicy = CommonUtil.jsonObjectToMap((JSONObject) response);
            responseMap.put("lockPeriod",userAccountPolicy.get("lockoutDuration"));
            responseMap.put("badAttemptCount",userAccountPolicy.get("invalidAttemptsCount"));

            return responseMap;
        } catch (RMMException e) {
            throw e;
        } catch (Exception e) {
            throw new RMMException(Response.Status.INTERNAL_SERVER_ERROR, "600000L", "Error in getting Policy details");
        }
    }

    /**
     * An empty string response counts as success, and any other text fails that step. Because the
     * two saves are separate calls, a failure in the user account step leaves the password policy
     * already saved. The finally block runs the subscriber sync on success and on failure, and
     * success returns 202 Accepted.
     */
    @Override
    public Response saveRMMPasswordPolicy(Map policyDetails) throws RMMException {
        try {
            RestAPI restAPI = new RestAPI();
            Long productCode = AdsCommonUtilExtn.getParentProductId();
            logger.log(Level.INFO, "Calling DM save Password policy method");
            Long apiID = RestAPIUtil.getAPIId(productCode, "SAVE_PASSWORD_POLICY");
            Properties headers = RestAPIUtil.getAPIHeaders(apiID);
            // The null fills the parameter slot and the policy goes as the body. The response is
            // cast to String, so a reply that is not a string fails with a cast error and becomes
            // the generic save error.
            Object response = restAPI.execute(productCode, apiID, null, constructPasswordPolicyApiBody(policyDetails), headers, true);
            boolean respCheck = ((String) response).isEmpty();
            if (!respCheck) {
                logger.log(Level.SEVERE, "Error when saving DM Password policy API. Response - {0}", new Object[]{response});
                throw new RMMException(Response.Status.INTERNAL_SERVER_ERROR, "600000L", "Error in saving Password Policy");
            }

            logger.log(Level.INFO, "Calling DM save User Account policy method");
            apiID = RestAPIUtil.getAPIId(productCode, "SAVE_USER_ACCOUNT_POLICY");
            headers = RestAPIUtil.getAPIHeaders(apiID);
            response = restAPI.execute(productCode, apiID, null, constructUserAccountPolicyApiBody(policyDetails), headers, true);
            respCheck = ((String) response).isEmpty();
            if (!respCheck) {
                logger.log(Level.SEVERE, "Error when saving DM Password policy API. Response - {0}", new Object[]{response});
                throw new RMMException(Response.Status.INTERNAL_SERVER_ERROR, "600000L", "Error in saving User account policy details");
            }
            return Response.accepted().build();
        } catch (RMMException e) {
            throw e;
        } catch (Exception e) {
            throw new RMMException(Response.Status.INTERNAL_SERVER_ERROR, "600000L", "Error in saving Policy details");
        } finally {
            RmmDbSyncUtil.dbSyncWithSubscribers();
        }
    }

    /**
     * Copies the four user-editable fields and fixes the rest: at least one special character,
     * complex passwords on, and password expiry off.
     */
    private Properties constructPasswordPolicyApiBody(Map policyDetails) {
        Properties passPolicy = new Properties();
        passPolicy.put("minimumLength",policyDetails.get("minimumLength"));
        passPolicy.put("preventReuseFor",policyDetails.get("preventReuseFor"));
        passPolicy.put("loginRestrictionEnabled",policyDetails.get("loginRestrictionEnabled"));
        passPolicy.put("loginNameUsageRestricted",policyDetails.get("loginNameUsageRestricted"));
        passPolicy.put("minimumSpecialChars",1);
        passPolicy.put("complexPasswordEnabled",true);
        passPolicy.put("passwordExpireAfter",0);
        passPolicy.put("passwordExpireConfigure",false);
        return passPolicy;
    }

    /**
     * Maps lockPeriod and badAttemptCount to the remote field names and fixes the other fields,
     * including a sessionExpiry of 120 and inactivity expiry turned off; actionType 1 is sent
     * unchanged.
     */
    private Properties constructUserAccountPolicyApiBody(Map policyDetails) {
        Properties uacPolicy = new Properties();
        uacPolicy.put("lockoutDuration",policyDetails.get("lockPeriod"));
        uacPolicy.put("invalidAttemptsCount",policyDetails.get("badAttemptCount"));
        uacPolicy.put("actionType",1);
        uacPolicy.put("inactiveAfter",0);
        uacPolicy.put("inactiveAfterConfigure",false);
        uacPolicy.put("isSessionExpiryConfigurable",true);
        uacPolicy.put("hideLoginDomainList",false);
        uacPolicy.put("sessionExpiry",120);
        return uacPolicy;

    }
}
