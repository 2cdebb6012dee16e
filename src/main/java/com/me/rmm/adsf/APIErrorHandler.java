/*
 * Uses the inherited REST API error handling as is, adding nothing.
 */
package com.me.rmm.adsf;

import com.manageengine.ads.fw.api.RestAPIErrorHandlerImpl;

public class APIErrorHandler extends RestAPIErrorHandlerImpl {
}
