// Stand-in for the host framework's locale helper: the server's default locale.
package com.me.devicemanagement.framework.server.util;

import java.util.Locale;

public class I18NUtil {
    public static Locale getDefaultLocale() {
        return Locale.getDefault();
    }
}
