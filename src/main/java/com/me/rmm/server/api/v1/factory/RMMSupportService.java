/*
 * Declares fetching the support page details and the build history list.
 */
package com.me.rmm.server.api.v1.factory;

import com.me.rmm.common.api.exception.RMMException;

import java.util.List;
import java.util.Map;

public interface RMMSupportService {
    Map getSupportPageDetails();
    List getBuildHistory() throws RMMException;
}
