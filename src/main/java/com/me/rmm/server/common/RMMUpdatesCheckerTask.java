/*
 * Runs the scheduled update check: it loads the flash-message data, passes its extra properties to
 * the product-specific update, then runs the parent task. Afterwards, if the UpdatesCheckerTask
 * parameter reads started, it is set to success and a thread waiting on TASKCHECKER is woken.
 */
package com.me.rmm.server.common;

import com.me.devicemanagement.framework.server.util.UpdatesParamUtil;
import com.me.devicemanagement.onpremise.server.common.ProductUpdatesCheckerTask;
import com.me.rmm.server.util.RMMFlashMessageConstants;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RMMUpdatesCheckerTask extends ProductUpdatesCheckerTask{
    private static Logger logger = Logger.getLogger("RMMLogger");

    @Override
    public void executeTask(final Properties taskProps)
    {
        logger.log(Level.INFO,"RmmUpdatesCheckerTask : executeTask ");
        RMMFlashMessage flashMessage = new RMMFlashMessage();
        flashMessage.downloadAndInitialise();
        updateProductSpecificDetails(flashMessage.getOtherProps());
        logger.log(Level.INFO,"RmmUpdatesCheckerTask : executeTask : calls Super UpdatesCheckerTask ");
        super.executeTask( taskProps);

        // Mark the task as done and wake up whoever waits on it
        String updates_checker_task = UpdatesParamUtil.getUpdParameter("UpdatesCheckerTask");
        // A null value, or any value other than started, leaves the parameter unchanged and wakes
        // no thread.
        if(updates_checker_task !=null && updates_checker_task.equalsIgnoreCase("started"))
        {
            UpdatesParamUtil.updateUpdParams("UpdatesCheckerTask", "success");
            // notify requires holding the monitor of TASKCHECKER, and it wakes only one waiting
            // thread.
            synchronized (RMMFlashMessageConstants.TASKCHECKER) {
                try {
                    RMMFlashMessageConstants.TASKCHECKER.notify();
                }
                catch(Exception e){
                    logger.log(Level.WARNING,"Exception occurred inside synchronized block: ",e );
                }
            }
        }
    }

}
