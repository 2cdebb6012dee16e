// Stand-in for the host framework's REST API error handler that a product extends (it adds nothing here).
package com.manageengine.ads.fw.api;

public class RestAPIErrorHandlerImpl {
}
