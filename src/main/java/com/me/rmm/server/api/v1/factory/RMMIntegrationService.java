/*
 * Declares reading and updating application and app-feature settings, plus resetting app settings,
 * each update or reset driven by an untyped property map.
 */
package com.me.rmm.server.api.v1.factory;

import com.me.rmm.common.api.exception.RMMException;

import java.util.Map;

import org.json.JSONObject;

public interface RMMIntegrationService {
    Map<String, Object> updateApplicationSettings(Map props) throws RMMException;
    JSONObject getAppFeatureSettings() throws RMMException;
    String updateAppFeatureSettings(Map props) throws RMMException;
    String resetAppSettings(Map props) throws RMMException;
}
