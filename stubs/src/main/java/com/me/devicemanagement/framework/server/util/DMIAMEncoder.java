// Stand-in for the host framework's SQL encoder: escapes a value for use inside an SQL string literal.
package com.me.devicemanagement.framework.server.util;

public class DMIAMEncoder {
    public static String encodeSQLForNonPatternContext(String value) {
        return value == null ? null : value.replace("'", "''");
    }
}
