/*
 * Runs a named notification action from an HTTP request. executeMethod gathers NOTIFICATION_NAME
 * and every key of the NOTIFICATION_PARAMS JSON into one flat JSONObject and hands it to
 * NotificationHandler.executeAction. After that, it calls
 * SingleShutDownExtn.stopIntegratedProducts only for PRODUCT_DOWN_NOTIFIER. Any exception,
 * including malformed params JSON, is logged and yields null.
 */
package com.me.rmm.notification;

import com.manageengine.ads.fw.common.notifications.NotificationHandler;
import com.me.rmm.server.SingleShutDownExtn;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class NotificationHandlerExtn extends NotificationHandler {
    private static Logger logger = Logger.getLogger("RMMLogger");
    
    private static NotificationHandlerExtn notificationHandler = null;
    
    public static NotificationHandlerExtn getInstance() {
        if (notificationHandler == null) {
            notificationHandler = new NotificationHandlerExtn();
        }
        
        return notificationHandler;
    }

    
    public static JSONObject executeMethod(HttpServletRequest request,HttpServletResponse response){
        try {
            JSONObject params = new JSONObject();
            // With no NOTIFICATION_NAME in the request, org.json's put with a null value stores no
            // key, which is why the check below tests has first.
            params.put("NOTIFICATION_NAME", request.getParameter("NOTIFICATION_NAME"));
            String notificationParams = request.getParameter("NOTIFICATION_PARAMS");
            if(notificationParams != null){
                JSONObject parameter = new JSONObject(notificationParams);
                Iterator it = parameter.keys();
                while(it.hasNext()){
                    String pName = it.next().toString();
                    // Values are stored as strings, so {"count":3} gives "3". A key named
                    // NOTIFICATION_NAME overwrites the request value.
                    params.put(pName, parameter.get(pName).toString());
                }
            }
            JSONObject result = NotificationHandler.executeAction(params);
            if (params.has("NOTIFICATION_NAME") && params.get("NOTIFICATION_NAME").equals("PRODUCT_DOWN_NOTIFIER")) {
                SingleShutDownExtn.stopIntegratedProducts("desktopcentralservermsp");
            }
            return result;
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception occured in notification handler", e);
        }
        return null;
    }
}
