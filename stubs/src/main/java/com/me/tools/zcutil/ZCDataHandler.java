// Stand-in for the usage-tracking handler contract that a product implements.
package com.me.tools.zcutil;

import com.me.tools.upload.Response;

import java.util.HashMap;
import java.util.Properties;

public interface ZCDataHandler {
    HashMap addTrackers();

    ApplicationData uploadData();

    void uploadODData(long issueCreationTime);

    Response getRecentResponse();

    void setResponse(Response response);

    Properties getInstallationDetails();

    int getProductVersion();

    String getMultiQueryFile();
}
