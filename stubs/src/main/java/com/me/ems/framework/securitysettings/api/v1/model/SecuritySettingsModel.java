// Stand-in for the host framework's security-settings model: basic settings with a total and a secure score.
package com.me.ems.framework.securitysettings.api.v1.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class SecuritySettingsModel {
    private final Map<String, Object> basicSettings = new LinkedHashMap<>();
    private double basicSettingTotalScore;
    private double basicSettingSecureScore;

    public void incrementBasicSettingTotalScore(Double score) {
        basicSettingTotalScore += score;
    }

    public void incrementBasicSettingSecureScore(Double score) {
        basicSettingSecureScore += score;
    }

    public void setBasicSettings(String key, Object value) {
        basicSettings.put(key, value);
    }

    public Map<String, Object> getBasicSettings() {
        return basicSettings;
    }

    public double getBasicSettingTotalScore() {
        return basicSettingTotalScore;
    }

    public double getBasicSettingSecureScore() {
        return basicSettingSecureScore;
    }
}
