// Stand-in for the parent product's (DC) Jersey providers: DCAPI, the set served under the DC API path.
package com.me.dc.common.core;

import com.me.ems.framework.common.core.JerseyControllerLoader;

public enum DCProvider implements JerseyControllerLoader.Provider {
    DCAPI
}
