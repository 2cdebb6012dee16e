/*
 * Adds remote-office counts to the tracking JSON: totals across all customers and a per-customer
 * breakdown. Totals are row counts of RmmRemoteOfficeProductMapping in the DAO's all-offices and
 * with-probe results. Per-customer counts come from MERMMTrackerUtil's product-wise counts for the
 * "DC" product (all offices) and the "OpManager" product (offices with a probe). Each part writes
 * its keys in a finally block, so they appear even after an error, holding whatever was computed
 * by then.
 */
package com.me.rmm.server.metracker;

import com.adventnet.persistence.DataObject;
import com.me.rmm.ads.util.AdsCommonUtilExtn;
import com.me.rmm.server.dao.RemoteOfficeDao;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MERMMTrackerRemoteOfficeImpl {

    private static Logger logger = Logger.getLogger("METrackLog");

    void addTrackingProperties(JSONObject rmmTrackerProperties) {
        logger.log(Level.INFO, "RMM Remote Office Tracking Impl Starts ...");
        addTotalRemoteOfficeData(rmmTrackerProperties);
        addCustomerWiseRemoteOfficeData(rmmTrackerProperties);
    }

    private void addTotalRemoteOfficeData(JSONObject rmmTrackerProperties) {
        int totalRemoteOffices = 0, remoteOfficesWithProbe = 0, remoteOfficesWithoutProbe = 0;

        RemoteOfficeDao remoteOfficeDao = new RemoteOfficeDao();

        try {
            DataObject remoteOfficeDO = remoteOfficeDao.getAllRemoteOffices();
            if (remoteOfficeDO != null && !remoteOfficeDO.isEmpty()) {
                // Counts rows of the mapping table in the result; a null or empty result leaves 0.
                totalRemoteOffices = remoteOfficeDO.size("RmmRemoteOfficeProductMapping");
            }

            DataObject withProbeDO = remoteOfficeDao.getRemoteOfficesWithProbe();
            if (withProbeDO != null && !withProbeDO.isEmpty()) {
                remoteOfficesWithProbe = withProbeDO.size("RmmRemoteOfficeProductMapping");
            }

            // Example: 10 offices, 4 with a probe, gives 6 without. If either query throws, this
            // line is skipped and the without-probe count stays 0.
            remoteOfficesWithoutProbe = totalRemoteOffices - remoteOfficesWithProbe;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting remote office with/without probe count", e);
        } finally {
            logger.log(Level.INFO, "Tracking Summary : Total Remote Offices Count - {0} , With Probe - {1}, Without Probe - {2}",
                    new Object[]{totalRemoteOffices, remoteOfficesWithProbe, remoteOfficesWithoutProbe});
            rmmTrackerProperties.put("TotalRemoteOffices", totalRemoteOffices);
            rmmTrackerProperties.put("TotalRemoteOfficesWithProbe", remoteOfficesWithProbe);
            rmmTrackerProperties.put("TotalRemoteOfficesWithoutProbe", remoteOfficesWithoutProbe);
        }
    }

    private void addCustomerWiseRemoteOfficeData(JSONObject rmmTrackerProperties) {

        Map customerRODetails = new HashMap();

        try {
            Map<Object, Integer> remoteOfficesCountMap = getCustomerWiseTotalROCount();
            Map<Object, Integer> probeCountMap = getCustomerWiseProbeCount();

            // Only customers in the DC count are listed; a customer found only in the probe count
            // is ignored. Example: customer 5 with 3 offices and 1 probe gives {3, 1, 2}, and a
            // customer missing from the probe map gets 0 with probe.
            remoteOfficesCountMap.forEach((customerID, totalCount) -> {
                Map countMap = new HashMap();
                int withProbe = 0, withoutProbe;

                if (probeCountMap.containsKey(customerID)) {
                    withProbe = probeCountMap.get(customerID);
                }

                withoutProbe = totalCount - withProbe;

                countMap.put("RemoteOffices", totalCount);
                countMap.put("RemoteOfficesWithProbe", withProbe);
                countMap.put("RemoteOfficesWithoutProbe", withoutProbe);

                customerRODetails.put(customerID, countMap);
            });
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting customer-wise remote office tracking data", e);
        } finally {
            logger.log(Level.INFO, "Tracking Summary : Customer-wise Remote Offices count - {0}", customerRODetails);
            // If fetching either count map throws, this stores an empty map; a failure mid-loop
            // stores the customers done so far.
            rmmTrackerProperties.put("CustomerDetails", customerRODetails);
        }
    }

    private Map getCustomerWiseTotalROCount() {
        Long productID = AdsCommonUtilExtn.getProductIdByTagName("DC");
        return MERMMTrackerUtil.getInstance().getProductWiseRemoteOfficeCount(productID);
    }

    private Map getCustomerWiseProbeCount() {
        Long productID = AdsCommonUtilExtn.getProductIdByTagName("OpManager");
        return MERMMTrackerUtil.getInstance().getProductWiseRemoteOfficeCount(productID);
    }
}
