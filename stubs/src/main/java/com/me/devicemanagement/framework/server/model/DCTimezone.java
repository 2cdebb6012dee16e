// Stand-in for the host framework's time zone model: id, display name and offset of a time zone.
package com.me.devicemanagement.framework.server.model;

public class DCTimezone {
    private final String timeZoneId;
    private final String displayName;
    private final long offset;

    public DCTimezone(String timeZoneId, String displayName, long offset) {
        this.timeZoneId = timeZoneId;
        this.displayName = displayName;
        this.offset = offset;
    }

    public String getTimeZoneId() { return timeZoneId; }
    public String getDisplayName() { return displayName; }
    public long getOffset() { return offset; }
}
