package com.me.rmm.license.core;

/**
 * The licence questions of the product: managed endpoint counts against the licensed limits and the licence type.
 */
public interface RMMLicenseAPI {
    int getManagedEndpointsCount();

    int getManagedEndpointsCount(String productTag);

    String getNoOfWorkstationEndpointLicense();

    boolean isEndpointsLicenseReached();

    boolean isEndpointsLicenseExceeded();

    boolean isEndpointsLicenseReached(String productTag);

    boolean isEndpointsLicenseExceeded(String productTag);

    Boolean isEndpointServiceEnabled();

    boolean isFreeLicense();

    boolean isEvaluationLicense();

    boolean isRegisteredLicense();

    void setFreeEditionConfiguredStatus();

    boolean isFreeEditionForwardRequired();
}
