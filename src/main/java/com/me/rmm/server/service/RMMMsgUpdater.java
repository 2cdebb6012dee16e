/*
 * Points the MsgContent row named CUSTOMER_NOT_ADDED_WRITE at the RMM message handler class by
 * setting its MSG_HANDLER_CLASS and saving the data object. When no row matches, the data object
 * is still passed to update with nothing changed. Any failure is logged as a warning and not
 * rethrown, so startup continues.
 */
package com.me.rmm.server.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RMMMsgUpdater { 
    private static Logger logger = Logger.getLogger("RMMLogger");
    public static void updateXMLMsgs() {
        try {
            String className = "com.me.rmm.webclient.message.RMMMsgHandler";
            Criteria criMsgName = new Criteria(Column.getColumn("MsgContent", "MSG_NAME"),"CUSTOMER_NOT_ADDED_WRITE",QueryConstants.LIKE);
            DataObject dObj=SyMUtil.getPersistence().get("MsgContent", criMsgName);
            if(!dObj.isEmpty()){
                Row r=dObj.getRow("MsgContent");
                r.set("MSG_HANDLER_CLASS", className);
                dObj.updateRow(r);
            }
            SyMUtil.getPersistence().update(dObj);
        }
        catch (Exception ex) {
            logger.log(Level.WARNING,"Exception occurred at RMMMsgUpdater-updateXMLMsgs");
        }
    }
}
