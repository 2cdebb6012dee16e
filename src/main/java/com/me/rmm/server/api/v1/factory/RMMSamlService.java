/*
 * Declares SAML single sign-on operations: service provider info, certificate and metadata,
 * identity provider info, a duplicate-email check, and saving, updating or deleting the settings.
 */
package com.me.rmm.server.api.v1.factory;

import com.me.rmm.common.api.exception.RMMException;

import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public interface RMMSamlService {
    Response getServiceProviderInfo() throws RMMException;
    Response getSPCertificate() throws RMMException;
    Response getMetadata() throws RMMException;
    Hashtable isDuplicateEmailPresent() throws RMMException;
    Response getIdentityProviderInfo() throws RMMException;
    Response fqdnChangeClose() throws RMMException;
    /**
     * update and delete read their input from the raw servlet request alone, while saving takes
     * the request together with a property map.
     */
    Response update(HttpServletRequest request) throws RMMException;
    Response delete(HttpServletRequest request) throws RMMException;
    Map<String, Object> rmmSaveSamlSettings(HttpServletRequest request, Map props) throws RMMException;

}
