// Stand-in for the usage-tracking data: the properties of each form, built and kept here (never sent).
package com.me.tools.zcutil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class ApplicationData {
    private final Map<String, Properties> forms = new LinkedHashMap<>();

    public void addFormData(String formName, Properties data) {
        forms.computeIfAbsent(formName, f -> new Properties()).putAll(data);
    }

    public Map<String, Properties> getForms() {
        return forms;
    }
}
