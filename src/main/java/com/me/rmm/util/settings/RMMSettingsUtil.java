package com.me.rmm.util.settings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Named settings of the product (REBRAND_SETTINGS, OPM_SDP_SETTINGS, ...), each a JSON object in RmmSettings.
 */
public class RMMSettingsUtil {

    private static DataObject read(String settingName) throws DataAccessException {
        return SyMUtil.getPersistence().get("RmmSettings", new Criteria(Column.getColumn("RmmSettings", "SETTING_NAME"), settingName, QueryConstants.EQUAL));
    }

    /** The setting as a new mutable map; empty when it was never saved. */
    public static Map<String, Object> getSettingsAsMap(String settingName) throws DataAccessException {
        Object value = read(settingName).getFirstValue("RmmSettings", "SETTING_VALUE");
        return value == null ? new HashMap<>() : new JSONObject(value.toString()).toMap();
    }

    /** Saves the map as the whole value of the setting. */
    public static void addOrUpdateSettings(String settingName, Map<String, ?> settings) throws DataAccessException {
        Persistence persistence = SyMUtil.getPersistence();
        DataObject dataObject = read(settingName);
        Row row = dataObject.getFirstRow("RmmSettings");
        boolean isNew = row == null;
        if (isNew) {
            row = new Row("RmmSettings");
            row.set("SETTING_NAME", settingName);
        }
        row.set("SETTING_VALUE", new JSONObject(settings).toString());
        if (isNew) {
            dataObject.addRow(row);
            persistence.add(dataObject);
        } else {
            dataObject.updateRow(row);
            persistence.update(dataObject);
        }
    }
}
