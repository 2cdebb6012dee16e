// Stand-in for the host framework's personalization: keeps a user's settings as user parameters and the time zone and language in AaaUserProfile.
package com.me.ems.onpremise.personalization.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.uac.api.v1.model.User;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class PersonalizationAPIImpl {

    public Map<String, Object> updatePersonalizeSettings(Map<String, Object> detailsMap, User user, HttpServletRequest request) throws Exception {
        for (Map.Entry<String, Object> setting : detailsMap.entrySet()) {
            SyMUtil.updateUserParameter(user.getUserID(), setting.getKey(), String.valueOf(setting.getValue()));
        }
        return detailsMap;
    }

    /** Keys: userTimeZone (e.g. "Asia/Kolkata") and userLocale (e.g. "en_US"). */
    public Map<String, Object> updateTimeZoneAndLanguage(Map<String, Object> detailsMap, User user) throws Exception {
        Persistence persistence = Persistence.getInstance();
        DataObject profile = persistence.get("AaaUserProfile", new Criteria(Column.getColumn("AaaUserProfile", "USER_ID"), user.getUserID(), 0));
        Row row = profile.getFirstRow("AaaUserProfile");
        boolean isNew = row == null;
        if (isNew) {
            row = new Row("AaaUserProfile");
            row.set("USER_ID", user.getUserID());
        }
        if (detailsMap.get("userTimeZone") != null) {
            row.set("TIMEZONE", String.valueOf(detailsMap.get("userTimeZone")));
        }
        if (detailsMap.get("userLocale") != null) {
            String[] locale = String.valueOf(detailsMap.get("userLocale")).split("_", 2);
            row.set("LANGUAGE_CODE", locale[0]);
            row.set("COUNTRY_CODE", locale.length > 1 ? locale[1] : null);
        }
        if (isNew) {
            profile.addRow(row);
        } else {
            profile.updateRow(row);
        }
        persistence.update(profile);
        return detailsMap;
    }
}
