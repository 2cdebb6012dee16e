/*
 * Reads the build number and product code from `RmmProductLoader` and returns them as strings. A
 * missing value makes `toString` throw.
 */
package com.me.rmm.security.breachnotification.core;

import com.me.rmm.common.RmmProductLoader;

public class RMMBreachNotificationImpl {

    public String getBuildVersion(){
        return RmmProductLoader.getInstance().getValue("rmm_buildnumber").toString();
    }

    public String getProductCode(){
        return RmmProductLoader.getInstance().getValue("rmm_productcode").toString();
    }

}
