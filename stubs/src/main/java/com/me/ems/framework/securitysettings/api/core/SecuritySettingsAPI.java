// Stand-in for the host framework's security-settings API type that the settings classes implement.
package com.me.ems.framework.securitysettings.api.core;

public interface SecuritySettingsAPI {
}
