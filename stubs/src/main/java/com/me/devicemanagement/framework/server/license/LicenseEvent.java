// Stand-in for the host framework's licence change event.
package com.me.devicemanagement.framework.server.license;

public class LicenseEvent {
}
