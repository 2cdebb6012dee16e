/*
 * Declares saving and reading NAT settings, with saving given the current request, plus reading
 * secure gateway settings.
 */
package com.me.rmm.server.api.v1.factory;

import com.me.rmm.common.api.exception.RMMException;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface RMMNatSettingsService {
    Map<String, Object> rmmSaveNatSettings(HttpServletRequest request, Map props) throws RMMException;
    Map<Object,Object> getRMMNatSettings();

    Map getSecureGatewaySettings() throws RMMException;
}
