/*
 * Wraps the inherited personalization and time-zone/language updates so that, once the parent
 * class has applied a change, `RmmDbSyncUtil.dbSyncWithSubscribers` runs before the parent's
 * result is returned. If the parent call throws, the sync is skipped and the exception reaches the
 * caller.
 */
package com.me.rmm.personalization.core;

import com.me.ems.framework.uac.api.v1.model.User;
import com.me.ems.onpremise.personalization.core.PersonalizationAPIImpl;
import com.me.rmm.common.util.RmmDbSyncUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class RMMPersonalizationAPIImpl extends PersonalizationAPIImpl {

    private static Logger logger = Logger.getLogger("RMMLogger");

    @Override
    public Map<String, Object> updatePersonalizeSettings(Map<String, Object> detailsMap,User user,HttpServletRequest request) throws Exception {
        logger.log(Level.INFO,"RMM Updating personalization");
        Map<String, Object> personalizeSettings = super.updatePersonalizeSettings(detailsMap,user,request);
        // This runs only after super returns, so subscribers are synced with the settings the
        // parent has just written.
        RmmDbSyncUtil.dbSyncWithSubscribers();
        return personalizeSettings;
    }
    @Override
    public Map<String, Object> updateTimeZoneAndLanguage(Map<String, Object> detailsMap,User user) throws Exception {
        logger.log(Level.INFO,"RMM Updating TimeZone And Language");
        Map<String, Object> returnMap = super.updateTimeZoneAndLanguage(detailsMap,user);
        RmmDbSyncUtil.dbSyncWithSubscribers();
        return returnMap;
    }
}
