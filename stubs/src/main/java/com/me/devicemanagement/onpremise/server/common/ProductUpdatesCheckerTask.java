// Stand-in for the host framework's updates-checker task: records the check time and keeps the product's details as update parameters.
package com.me.devicemanagement.onpremise.server.common;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.UpdatesParamUtil;

import java.util.Properties;

public class ProductUpdatesCheckerTask implements SchedulerExecutionInterface {

    @Override
    public void executeTask(Properties taskProps) {
        UpdatesParamUtil.updateUpdParams("LAST_UPDATES_CHECK_TIME", String.valueOf(System.currentTimeMillis()));
    }

    public void updateProductSpecificDetails(Properties otherProps) {
        for (String key : otherProps.stringPropertyNames()) {
            UpdatesParamUtil.updateUpdParams(key, otherProps.getProperty(key));
        }
    }
}
