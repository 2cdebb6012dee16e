// Stand-in for the host framework's property helper: values of the keys that start with a prefix, in key order ("x.2" before "x.10").
package com.me.devicemanagement.framework.utils;

import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

public class PropertyUtils {
    public static List<String> loadPropertiesBasedOnKey(Properties props, String prefix) {
        return props.stringPropertyNames().stream().filter(k -> k.startsWith(prefix)).sorted(Comparator.comparing(String::length).thenComparing(Comparator.naturalOrder()))
                .map(props::getProperty).collect(Collectors.toList());
    }
}
