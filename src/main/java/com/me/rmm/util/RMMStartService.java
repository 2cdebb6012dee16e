/*
 * Runs the RMM module's service lifecycle hooks. On create, it reads the persisted
 * RMM_SGS_SYNC_NEEDED flag from RmmParams and, if it is set, turns on secure gateway data sync,
 * waits, and then clears the flag. On start, it starts the dependent products and, only on a fresh
 * start, writes the default time zone and locale into the admin profiles. Stop and destroy both
 * shut the dependent products down. RmmParams rows keyed by PARAM_NAME hold flags that last across
 * restarts.
 */
package com.me.rmm.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.service.AbstractServiceImpl;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.ems.onpremise.security.securegatewayserver.core.SecureGatewayServerUtils;
import com.me.rmm.server.SingleShutDownExtn;
import com.me.rmm.server.SingleStartUpExtn;
import com.me.rmm.server.service.RMMServiceHandler;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RMMStartService extends AbstractServiceImpl {

    private static Logger out = Logger.getLogger("RMMLogger");

    @Override
    public void synchronousCreate(DataObject existingData) throws Exception {
        Criteria syncNeededCriteria = new Criteria(Column.getColumn("RmmParams", "PARAM_NAME"), "RMM_SGS_SYNC_NEEDED", QueryConstants.EQUAL, false);
        DataObject dataObject = DataAccess.get("RmmParams", syncNeededCriteria);
        if (dataObject != null && !dataObject.isEmpty()) {
            Row row = dataObject.getRow("RmmParams");
            // Boolean.valueOf yields true only for "true" in any letter case, so a null or any
            // other PARAM_VALUE leaves sync off.
            Boolean isDataSyncNeeded = Boolean.valueOf(row.getString("PARAM_VALUE"));
            if (isDataSyncNeeded) {
                SecureGatewayServerUtils.enableNeedDataSync();
                out.log(Level.INFO, "RMM SGS data sync enabled");
                try {
                    out.log(Level.INFO, "RMM SGS data sync Thread sleep started");
                    // This blocks the create phase for 70000 ms, about 70 seconds. The flag is
                    // cleared only after the wait.
                    Thread.sleep(70000);
                    out.log(Level.INFO, "RMM SGS data sync Thread sleep ended");
                    RMMFwUtil.saveOrUpdateRmmParam("RMM_SGS_SYNC_NEEDED", "false");
                } catch (InterruptedException e) {
                    // The flag is cleared here too, so an interrupted wait still keeps the next
                    // create from turning sync on again.
                    RMMFwUtil.saveOrUpdateRmmParam("RMM_SGS_SYNC_NEEDED", "false");
                    out.log(Level.WARNING, "InterruptedException occurred while sleep the thread for RMM-SGS sync ");
                }
            }
        }
    }

    @Override
    public void synchronousStart() throws Exception {
        out.log(Level.INFO, "Starting dependent products");
        // Dependent products are started on every start, before the fresh-start flag is even read.
        new SingleStartUpExtn().startServer();
        Criteria freshStartCriteria = new Criteria(Column.getColumn("RmmParams", "PARAM_NAME"), "RMM_FRESH_START", QueryConstants.EQUAL, false);
        DataObject dataObject = DataAccess.get("RmmParams", freshStartCriteria);
        if (!dataObject.isEmpty()) {
            // Only the first matching RmmParams row is read.
            Row row = dataObject.getRow("RmmParams");
            Boolean isFreshStart = Boolean.valueOf(row.getString("PARAM_VALUE"));
            if (isFreshStart){
                try {
                    Locale userLocale;
                    // If reading the setup locale throws, the message is logged and the framework
                    // default locale is used, so the profile update still runs.
                    try{
                        userLocale = RMMServiceHandler.getLocaleFromInstallShieldSetup();
                    } catch (Exception e){
                        out.warning(e.getMessage());
                        userLocale = I18NUtil.getDefaultLocale();
                    }
                    // No criteria is set on this query, so the time zone, language and country are
                    // written to every AaaUserProfile row.
                    UpdateQuery updateQuery = new UpdateQueryImpl("AaaUserProfile");
                    updateQuery.setUpdateColumn("TIMEZONE", SyMUtil.getDefaultTimeZoneID());
                    updateQuery.setUpdateColumn("LANGUAGE_CODE", userLocale.getLanguage());
                    updateQuery.setUpdateColumn("COUNTRY_CODE", userLocale.getCountry());
                    DataAccess.update(updateQuery);
                } catch (Exception e){
                    out.log(Level.SEVERE, "Exception while updating default admin time zone value...", e);
                }
            }
        }
    }

    @Override
    public void asynchronousStart() throws Exception {
    }

    @Override
    public void synchronousStop() throws Exception {
        out.log(Level.INFO, "Stopping dependent products");
        new SingleShutDownExtn().stopServer();
    }

    @Override
    public void synchronousDestroy() throws Exception {
        out.log(Level.INFO, "Stopping dependent products");
        new SingleShutDownExtn().stopServer();
    }
}
