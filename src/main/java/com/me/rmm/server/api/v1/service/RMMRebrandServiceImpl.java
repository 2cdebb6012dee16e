/*
 * Applies or resets product rebranding by calling the parent product's REBRAND and RESET_REBRAND
 * APIs and recording the outcome in REBRAND_SETTINGS. saveRebrandDetails sends the form properties
 * and an optional logo as a multipart request; after a successful logo upload it sets
 * logoRebranded and clears restoreDefault. resetDefault sets restoreDefault after a successful
 * reset. Both treat an empty response as success, return 304 Not Modified otherwise, and sync
 * subscribers in a finally block.
 */
package com.me.rmm.server.api.v1.service;

import com.adventnet.persistence.DataAccessException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.rmm.ads.api.RestAPI;
import com.me.rmm.ads.api.RestAPIUtil;
import com.me.rmm.ads.util.AdsCommonUtilExtn;
import com.me.rmm.common.api.exception.RMMException;
import com.me.rmm.common.util.RmmDbSyncUtil;
import com.me.rmm.server.api.v1.factory.RMMRebrandService;
import com.me.rmm.util.RMMFwUtil;
import com.me.rmm.util.RMMUtil;
import com.me.rmm.util.settings.RMMSettingsUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class RMMRebrandServiceImpl implements RMMRebrandService {

    private static Logger logger = Logger.getLogger("RMMLogger");

    /**
     * The API id is looked up under the parent product but the call is executed with the current
     * product id. An uploaded logo is copied to ../temp/rebrandedLogo.gif, relative to the working
     * directory, and sent under the dcLogo field. The finally block deletes the copied file
     * whether or not the call succeeded, and any exception becomes BAD_REQUEST.
     */
    @Override
    public Response saveRebrandDetails(File uploadedFile, Properties properties) throws RMMException {
        String logoField = "dcLogo";
        boolean isLogoRebranded = (uploadedFile != null);
        HashMap<String, File> files = new HashMap<>();
        try {
            RestAPI restAPI = new RestAPI();
            Long productId = AdsCommonUtilExtn.getProductId();
            Long apiId = RestAPIUtil.getAPIId(AdsCommonUtilExtn.getParentProductId(), "REBRAND");
            Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);
            String boundary = RMMUtil.getParamBoundary();
            // The header and execute must use the same boundary to separate the parts, so both
            // take it from a single getParamBoundary call.
            headerProps.put("Content-Type", "multipart/form-data; boundary=" + boundary);
            if (isLogoRebranded) {
                File tempFile = new File(".." + File.separator + "temp" + File.separator + "rebrandedLogo" + ".gif");
                ApiFactoryProvider.getFileAccessAPI().copyFileWithResponse(uploadedFile.getAbsolutePath(), tempFile.getAbsolutePath());
                files.put(logoField, tempFile);
            }
            // The result of encodeProperties is what gets sent, not the caller's properties.
            properties = RMMFwUtil.encodeProperties(properties);
            Object response = restAPI.execute(productId, apiId, properties, headerProps, files, boundary);

            if (String.valueOf(response).equals("")) {
                if (isLogoRebranded) {
                    updateRMMSettingsForLogoChange();
                }
                return Response.ok().build();
            }
            logger.log(Level.WARNING, "Error in updating Rebrand details");
            return Response.notModified().build();
        } catch (Exception e) {
            throw new RMMException(Response.Status.BAD_REQUEST, "ERROR", "Error in updating Rebrand details");
        } finally {
            RMMFwUtil.deleteFiles(files);
            RmmDbSyncUtil.dbSyncWithSubscribers();
        }
    }

    /**
     * Reads the stored settings, sets logoRebranded and drops restoreDefault so that a new logo
     * cancels an earlier reset flag, then writes the map back.
     */
    private void updateRMMSettingsForLogoChange() throws DataAccessException{
        Map<String, Object> map = RMMSettingsUtil.getSettingsAsMap("REBRAND_SETTINGS");
        map.put("logoRebranded", true);
        map.remove("restoreDefault");
        RMMSettingsUtil.addOrUpdateSettings("REBRAND_SETTINGS", map);
    }

    /**
     * Only restoreDefault is written; unlike the logo path, the stored settings are not read
     * first.
     */
    @Override
    public Response resetDefault() throws RMMException {
        try {
            RestAPI restAPI = new RestAPI();
            Long productId = AdsCommonUtilExtn.getProductId();
            Long apiId = RestAPIUtil.getAPIId(AdsCommonUtilExtn.getParentProductId(), "RESET_REBRAND");
            Properties headers = RestAPIUtil.getAPIHeaders(apiId);
            Object response = restAPI.execute(productId, apiId, new Properties(), headers);
            if (String.valueOf(response).equals("")){
                Map<String, Object> map = new HashMap<>();
                map.put("restoreDefault", true);
                RMMSettingsUtil.addOrUpdateSettings("REBRAND_SETTINGS", map);

                return Response.ok().build();
            }
            logger.log(Level.WARNING, "Error in Resetting Rebrand details");
            return Response.notModified().build();
        } catch (Exception e) {
            throw new RMMException(Response.Status.BAD_REQUEST, "ERROR", "Error in Resetting Rebrand details");
        } finally {
            RmmDbSyncUtil.dbSyncWithSubscribers();
        }
    }

}
