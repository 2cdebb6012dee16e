/*
 * Declares saving rebranding details from a file plus properties, and resetting branding to
 * defaults.
 */
package com.me.rmm.server.api.v1.factory;

import java.io.File;
import java.util.Properties;

import javax.ws.rs.core.Response;

public interface RMMRebrandService {
    Response saveRebrandDetails(File file, Properties rbProp)  throws Exception;
    Response resetDefault() throws Exception;
}
