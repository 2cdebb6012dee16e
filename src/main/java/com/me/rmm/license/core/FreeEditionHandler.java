package com.me.rmm.license.core;

import com.me.devicemanagement.framework.server.license.LicenseProvider;

/**
 * The limits of the free edition and whether this installation runs on it (licence type "F").
 * The computers limit covers the computers and mobile devices of the parent product; the endpoints limit is that
 * plus the monitored devices.
 */
public class FreeEditionHandler {
    private static final FreeEditionHandler INSTANCE = new FreeEditionHandler();
    private static final int USERS = 1;
    private static final int COMPUTERS = 25;
    private static final int MOBILE_DEVICES = 25;
    private static final int SERVERS = 0;
    private static final int MONITORING_ENDPOINTS = 10;

    public static FreeEditionHandler getInstance() {
        return INSTANCE;
    }

    public boolean isFreeEdition() {
        return "F".equalsIgnoreCase(LicenseProvider.getInstance().getLicenseType());
    }

    public int getFreeEditionUsers() {
        return USERS;
    }

    public int getFreeEditionComputers() {
        return COMPUTERS;
    }

    public int getFreeEditionMobileDevices() {
        return MOBILE_DEVICES;
    }

    public int getFreeEditionServers() {
        return SERVERS;
    }

    public int getFreeEditionMonitoringEndpoints() {
        return MONITORING_ENDPOINTS;
    }

    public int getFreeEditionEndpoints() {
        return COMPUTERS + MONITORING_ENDPOINTS;
    }
}
