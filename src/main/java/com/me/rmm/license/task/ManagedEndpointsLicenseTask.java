/*
 * Scheduled job that refreshes managed endpoint counts and then the license-limit flag through
 * RMMLicenseUtil. Both calls run in that order inside one try, so if the count update throws, the
 * flag step is skipped; exceptions are logged and never reach the scheduler.
 */
package com.me.rmm.license.task;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.rmm.license.core.RMMLicenseUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ManagedEndpointsLicenseTask implements SchedulerExecutionInterface {
    RMMLicenseUtil rmmLicenseUtil = new RMMLicenseUtil();

	private Logger logger = Logger.getLogger("RMMLogger");
    
	@Override
	public void executeTask(Properties props){
		logger.log(Level.INFO,"Scheduler task for updating the managed count details started");
		 try {
			 rmmLicenseUtil.updateManagedEndpointsCount();
			 rmmLicenseUtil.setLicenseLimitExceededParam();
			 logger.log(Level.INFO,"Scheduler task for updating the managed count details ended");
		 }catch(Exception ex) {
			 logger.log(Level.WARNING,"Exception in updating the managed endpoints count details",ex);
		 }
	}

}
