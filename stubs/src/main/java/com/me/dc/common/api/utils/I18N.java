// Stand-in for the parent product's (DC) message lookup: resolves a key through the framework's I18N.
package com.me.dc.common.api.utils;

public class I18N {
    public static String getMsg(String key) {
        return com.adventnet.i18n.I18N.getMsg(key, new Object[0]);
    }
}
