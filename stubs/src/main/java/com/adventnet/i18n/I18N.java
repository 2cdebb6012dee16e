// Stand-in for the host framework's message lookup: no texts are shipped, so the key comes back with its arguments filled in.
package com.adventnet.i18n;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.stream.Collectors;

public class I18N {
    public static String getMsg(String key, Object... args) {
        if (key == null) return "";
        if (args == null || args.length == 0) return key;
        try {
            if (key.contains("{0")) return MessageFormat.format(key, args);
        } catch (IllegalArgumentException e) {
            // not a pattern: append the arguments below
        }
        return key + " " + Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(" "));
    }
}
