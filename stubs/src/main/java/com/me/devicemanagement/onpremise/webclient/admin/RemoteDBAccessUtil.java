// Stand-in for the host framework's database access settings: url, username and password from conf/database_params.conf.
package com.me.devicemanagement.onpremise.webclient.admin;

import com.adventnet.db.api.RelationalAPI;

import java.util.Properties;

public class RemoteDBAccessUtil {
    public static Properties getDBProps() {
        return RelationalAPI.getDBProps();
    }
}
