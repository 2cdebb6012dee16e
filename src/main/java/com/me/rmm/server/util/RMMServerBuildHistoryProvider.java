/*
 * Records at server startup which RMM build is running and when it was detected.
 * updateServerStartup reads the RMM, DC and RMM framework build numbers from product configuration
 * and passes them to addOrUpdateBuildNumber. That method inserts or timestamps rows in
 * RmmServerBuildHistory and then calls addOrUpdateRMMBuildNumber. addOrUpdateRMMBuildNumber stores
 * the framework build in RmmParams, copies the OpManager framework build into rmm-product.conf and
 * syncs RmmParams with subscribers.
 */
package com.me.rmm.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.dbsync.DBSynchronizer;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.service.DCServerBuildHistoryProvider;
import com.me.rmm.common.RmmProductLoader;

import java.io.File;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RMMServerBuildHistoryProvider {

    private static Logger logger = Logger.getLogger("RMMLogger");
    /**
     * BUILD_TYPE value written into each newly inserted history row.
     */
    private static final int EXE = 1;

    /**
     * A missing or non-numeric build property throws out of this method before any database work,
     * because this parsing is not inside a try block.
     */
    public static void updateServerStartup() {

        Long currentTime = System.currentTimeMillis();
        logger.log(Level.INFO, "Going to update the RMM Uptime history with startTime: " + currentTime);
        String rmmBuildNoStr = (String) RmmProductLoader.getInstance().getValue("rmm_buildnumber");
        String dcBuildNoStr = SyMUtil.getProductProperty("buildnumber");
        Integer rmmBuildNumber = new Integer(rmmBuildNoStr);
        Integer dcBuildNumber = new Integer(dcBuildNoStr);
        Integer rmmFwBuildNumber = new Integer(RmmProductLoader.getInstance().getValue("rmm_fw_buildnumber").toString());
        addOrUpdateBuildNumber(rmmBuildNumber, dcBuildNumber, rmmFwBuildNumber, currentTime);
    }

    private static void addOrUpdateBuildNumber(Integer rmmBuildNumber, Integer dcBuildNumber, Integer rmmFwBuildNumber, Long currentTime) {
        logger.log(Level.INFO, "Update buildnumber is invoked startTime: " + currentTime + " rmmBuildNumber: " + rmmBuildNumber);
        String tableName = "RmmServerBuildHistory";
        try {
            Row bhRow = new Row(tableName);
            bhRow.set("BUILD_NUMBER", rmmBuildNumber);
            // Only BUILD_NUMBER is set on the row passed to get, so an empty result means the
            // current RMM build has no history row yet.
            DataObject dataObject = SyMUtil.getPersistence().get(tableName, bhRow);

            // First start on this build: one row is inserted with the DC build, the detection time
            // as milliseconds and as text, and a remarks string naming RMMService.
            if (dataObject.isEmpty()) {
                bhRow.set("DC_BUILD_NUMBER", dcBuildNumber);
                bhRow.set("BUILD_DETECTED_AT", currentTime);
                bhRow.set("BUILD_DETECTED_AT_STR", DCServerBuildHistoryProvider.getDate(currentTime));
                bhRow.set("REMARKS", "addedBy=RMMService, addedTime=" + DCServerBuildHistoryProvider.getDate(currentTime.longValue()));
                bhRow.set("BUILD_TYPE", EXE);
                dataObject.addRow(bhRow);
                SyMUtil.getPersistence().add(dataObject);

                logger.log(Level.INFO, "RMMCentral Exe build {0} detected & updated in history", rmmBuildNumber);
            } else {
                // Build already known: the current build's row and every row whose
                // BUILD_DETECTED_AT is -1 get the current DC build and time. For example, with
                // rows for build 100 at -1 and build 101, starting 101 restamps both rows.
                Criteria criteria = new Criteria(new Column(tableName, "BUILD_DETECTED_AT"), -1, QueryConstants.EQUAL);
                criteria.or(new Criteria(new Column(tableName, "BUILD_NUMBER"), rmmBuildNumber, QueryConstants.EQUAL));
                dataObject = SyMUtil.getPersistence().get(tableName, criteria);
                logger.log(Level.INFO, "RMMServerBuildHistory - build detected column empty for {0} rows", dataObject.size(tableName));
                Iterator iterator = dataObject.getRows(tableName);
                while (iterator.hasNext()) {
                    bhRow = (Row) iterator.next();
                    Object buildNumberFromRow = bhRow.get("BUILD_NUMBER");
                    bhRow.set("DC_BUILD_NUMBER", dcBuildNumber);
                    bhRow.set("BUILD_DETECTED_AT", currentTime);
                    bhRow.set("BUILD_DETECTED_AT_STR", DCServerBuildHistoryProvider.getDate(currentTime));
                    dataObject.updateRow(bhRow);
                    logger.log(Level.INFO, "RMMServerBuildHistory - updating time entry for build number", buildNumberFromRow);
                }
                SyMUtil.getPersistence().update(dataObject);
            }
            // Runs only when the history work above succeeded, because an exception jumps to the
            // catch.
            addOrUpdateRMMBuildNumber(rmmFwBuildNumber, currentTime);

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occurred while updating build number", e);
        }
    }

    private static void addOrUpdateRMMBuildNumber(Integer buildNumber, Long currentTime) {

        try {
            Row rmmParamsRow = new Row("RmmParams");
            rmmParamsRow.set("PARAM_NAME", "DC_RMM_FW_BUILDNUMBER");
            DataObject rmmDataObject = SyMUtil.getPersistence().get("RmmParams", rmmParamsRow);
            // A new DC_RMM_FW_BUILDNUMBER row is inserted when none exists. An existing row is
            // rewritten only when its stored value parses to a different number, so an unchanged
            // build keeps its old MODIFIED_TIME. A null or empty stored value is left as it is.
            if (rmmDataObject.isEmpty()) {
                rmmParamsRow.set("PARAM_VALUE", buildNumber);
                rmmParamsRow.set("MODIFIED_TIME", currentTime);
                rmmDataObject.addRow(rmmParamsRow);
            } else {
                String existingBuildNo = (String) rmmDataObject.getFirstValue("RmmParams", "PARAM_VALUE");
                if (existingBuildNo != null && !existingBuildNo.isEmpty() && Integer.parseInt(existingBuildNo) != buildNumber) {
                    rmmParamsRow = rmmDataObject.getFirstRow("RmmParams");
                    rmmParamsRow.set("PARAM_VALUE", buildNumber);
                    rmmParamsRow.set("MODIFIED_TIME", currentTime);
                    rmmDataObject.updateRow(rmmParamsRow);
                }
            }

            // When OpManager has stored its framework build in RmmParams, that value is written
            // into conf/rmm-product.conf under the lowercased key opmanager_rmm_fw_buildnumber.
            Row rmmOpmParamsRow = new Row("RmmParams");
            rmmOpmParamsRow.set("PARAM_NAME", "OpManager_RMM_FW_BUILDNUMBER");
            DataObject rmmOpmDataObject = SyMUtil.getPersistence().get("RmmParams", rmmOpmParamsRow);
            if (!rmmOpmDataObject.isEmpty()) {
                String opmRmmBuildNumber = rmmOpmDataObject.getFirstValue("RmmParams", "PARAM_VALUE").toString();
                Properties props = new Properties();
                props.put("OpManager_RMM_FW_BUILDNUMBER".toLowerCase(), opmRmmBuildNumber);
                String productConfFile = System.getProperty("server.home") + File.separator + "conf" + File.separator + "rmm-product.conf";
                FileAccessUtil.storeProperties(props, productConfFile, Boolean.TRUE);
            }

            // The DC_RMM_FW_BUILDNUMBER change is saved only here, after the OpManager step, so an
            // exception in that step skips the save. The subscriber sync below still runs, because
            // it sits outside the try.
            SyMUtil.getPersistence().update(rmmDataObject);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occurred while updating build number in RMM params table", e);
        }
        // Sync the RmmParams changes with the subscribers
        DBSynchronizer.syncWithSubscribers();
    }
}
