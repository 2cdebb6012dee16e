/*
 * Remote-office helpers. One checks for an agent's serverinfo.plist file, one counts a customer's
 * remote offices from the RMMRemoteOfficeHandler details, and one flattens a single remote-office
 * map into a summary. The methods are independent and share only the logger.
 */
package com.me.rmm.util;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.rmm.remoteoffice.RMMRemoteOfficeHandler;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ECUtil
{

    private static Logger logger = Logger.getLogger("RMMLogger");

    /**
     * Builds the plist path under the client data directory and only checks that the file exists;
     * it never reads or creates the file.
     */
    public static Boolean isPListReady(Long customerID, Long branchID)
    {
        String clientDataDir = DCMetaDataUtil.getInstance().getClientDataDir();
        String fs = File.separator;
        String pListPath = clientDataDir + fs + customerID + fs + "agent" + fs + "serverinfo.plist";
        if (branchID != null)
        {
            // With a branch, the path moves into a branch folder and the file name gets a branch
            // prefix. For example, customer 5 and branch 12 give
            // clientDataDir/5/agent/12/12_serverinfo.plist.
            pListPath = clientDataDir + fs + customerID + fs + "agent" + fs + branchID + fs + branchID + "_serverinfo.plist";
        }
        return ApiFactoryProvider.getFileAccessAPI().isFileExists(pListPath);
    }

    /**
     * Returns how many remote offices belong to the customer. The stored customerID is
     * a string, parsed for comparison. Any failure (null id, bad cast, unparseable id) is logged,
     * and the count reached so far is returned.
     */
    public static Long roCountOfCustomer(Long customerId)
    {
        Long count = 0L;
        try
        {
            HashMap<String, Object> roDetails = (HashMap<String, Object>) RMMRemoteOfficeHandler.getInstance().getRemoteOfficeDetails();
            for (Map.Entry<String, Object> roEntry : roDetails.entrySet())
            {
                HashMap<String, Object> customerInfo = (HashMap<String, Object>) ((HashMap<String, Object>) roEntry.getValue()).get("customerInfo");
                // A stored customerID of "7" matches customerId 7L.
                if (customerId.equals(Long.valueOf((String) customerInfo.get("customerID"))))
                {
                    count++;
                }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception in getting RO list for given Customer. Error - {0}", e.getLocalizedMessage());
        }
        return count;
    }

    /**
     * Copies the id, name, replication policy id, distribution resource id, customer id and
     * customer name into a new map. A missing replicationPolicy or customerInfo map throws a
     * NullPointerException to the caller.
     */
    public static Map getRoSummaryFromDcResponse(Map roMap)
    {
        Map map = new HashMap();
        map.put("remoteOfficeID", roMap.get("remoteOfficeID"));
        map.put("remoteOfficeName", roMap.get("remoteOfficeName"));

        Map replPol = (Map) roMap.get("replicationPolicy");
        map.put("replicationPolicyID", replPol.get("replicationPolicyID"));
        // Boolean.parseBoolean is case-insensitive, and a missing hasDS becomes the string "null",
        // which reads as false.
        if (roMap.containsKey("dsDetails") && Boolean.parseBoolean(String.valueOf(roMap.get("hasDS"))))
        {
            Map dsDetails = (Map) roMap.get("dsDetails");
            map.put("disResourceID", dsDetails.get("dsID"));
        }
        else
        {
            // Stored as null rather than omitted, so the disResourceID key is always present.
            map.put("disResourceID", null);
        }
        map.put("customerID", ((Map) roMap.get("customerInfo")).get("customerID"));
        map.put("customerName", ((Map) roMap.get("customerInfo")).get("customerName"));

        return map;
    }

}
