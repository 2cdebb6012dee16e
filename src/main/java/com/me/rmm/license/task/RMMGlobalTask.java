/*
 * Global task that starts the OpManager free edition migration and then the certificate check and
 * distribution. Both run inside one try, so a failure in the migration skips the certificate step;
 * any exception is logged as a warning and not rethrown.
 */
package com.me.rmm.license.task;

import com.me.devicemanagement.framework.server.task.GlobalTask;
import com.me.rmm.license.core.RMMLicenseUtil;
import com.me.rmm.util.RMMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RMMGlobalTask implements GlobalTask {
	
	RMMLicenseUtil rmmLicenseUtil = new RMMLicenseUtil();
	private Logger logger = Logger.getLogger("RMMLogger");
	public void executeTask(){
		logger.log(Level.INFO,"Scheduler task for triggering the OPM free edition migration started");
		 try {
			 rmmLicenseUtil.triggerOPMFreeEditionMigration();
			 logger.log(Level.INFO,"Scheduler task for triggering the OPM free edition migration started");
			 logger.log(Level.INFO,"RMMGlobalTask - Certificate Check");
			 RMMUtil.checkAndDistributeCertificate();
		 }catch(Exception ex) {
			 logger.log(Level.WARNING,"Exception in updating the managed endpoints count details",ex);
		 }
	}
}
