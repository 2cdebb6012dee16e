/*
 * Static entry point that asks DBSynchronizer to sync with its subscribers.
 */
package com.me.rmm.common.util;

import com.manageengine.ads.fw.dbsync.DBSynchronizer;

public class RmmDbSyncUtil {
    public static void dbSyncWithSubscribers(){
        DBSynchronizer.syncWithSubscribers();
    }
}
