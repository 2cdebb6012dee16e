// Stand-in for the host framework's product-update messages: reads the updates data from server.home/conf/product-updates.json (nothing is downloaded) and keeps what it says as update parameters.
package com.me.devicemanagement.onpremise.server.common;

import com.me.devicemanagement.framework.server.util.UpdatesParamUtil;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class FlashMessage {
    private static final Logger LOGGER = Logger.getLogger("RMMLogger");
    protected JSONObject updatesJSON = new JSONObject();

    private static File confFile(String name) {
        return new File(System.getProperty("server.home"), "conf" + File.separator + name);
    }

    public void downloadAndInitialise() {
        File file = confFile("product-updates.json");
        if (!file.exists()) {
            LOGGER.info("No product updates data in " + file);
            return;
        }
        try (Reader reader = new FileReader(file)) {
            updatesJSON = (JSONObject) new JSONParser().parse(reader);
            checkAndShowMsg();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot read the product updates data", e);
        }
    }

    public void checkAndShowMsg() {
        checkForVersionMessage(getVersionLabel("VersionMsgContent", null), null, false);
        checkForEOLMessage(false);
    }

    public String getVersionLabel(String label, Properties localProps) {
        JSONObject content = (JSONObject) updatesJSON.get(label);
        return content == null ? null : (String) content.get("VersionLabel");
    }

    public Map<String, String> fetchLargeNwKeyMap() {
        Map<String, String> keys = new HashMap<>();
        keys.put("LatestBuildVersion", "LatestBuildVersion");
        keys.put("Priority", "Priority");
        keys.put("DownloadUrl", "DownloadUrl");
        return keys;
    }

    /** Keeps the latest build version, its priority and its download URL as update parameters. */
    public void checkForVersionMessage(String versionLabel, Properties localProps, boolean isLargeNetwork) {
        JSONObject content = (JSONObject) updatesJSON.get(isLargeNetwork ? "LargeNetwork" : "VersionMsgContent");
        if (versionLabel == null || content == null) {
            return;
        }
        Map<String, String> keys = fetchLargeNwKeyMap();
        String[][] params = {{"LATEST_BUILD_VERSION", "LatestBuildVersion"}, {"UPDATE_MESSAGE_PRIORITY", "Priority"}, {"UPDATE_DOWNLOAD_URL", "DownloadUrl"}};
        for (String[] param : params) {
            Object value = content.get(isLargeNetwork ? keys.get(param[1]) : param[1]);
            if (value != null) {
                UpdatesParamUtil.updateUpdParams(param[0], String.valueOf(value));
            }
        }
    }

    /** Keeps each entry of EndOfSupport (EOL_DATE, EOS_POPUP_TITLE...) as an update parameter. */
    public void checkForEOLMessage(boolean isLargeNetwork) {
        JSONObject content = (JSONObject) updatesJSON.get("EndOfSupport");
        if (content != null) {
            for (Object key : content.keySet()) {
                UpdatesParamUtil.updateUpdParams(String.valueOf(key), String.valueOf(content.get(key)));
            }
        }
    }

    /** Writes the FlashMsg content to conf/flashMessage.json; false when there is none. */
    public boolean downloadFlashMessageJSON() {
        JSONObject flash = (JSONObject) updatesJSON.get("FlashMsg");
        if (flash == null) {
            return false;
        }
        try {
            Files.write(confFile("flashMessage.json").toPath(), flash.toJSONString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot write the flash message", e);
            return false;
        }
    }

    /** Keeps conf/flashMessage.json as the update parameter FLASH_MESSAGE. */
    public void checkAndDownloadFlashMessage(boolean isDownloaded) {
        try {
            UpdatesParamUtil.updateUpdParams("FLASH_MESSAGE", new String(Files.readAllBytes(confFile("flashMessage.json").toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot read the flash message", e);
        }
    }

    public Properties getOtherProps() {
        Properties props = new Properties();
        JSONObject other = (JSONObject) updatesJSON.get("OtherProps");
        if (other != null) {
            for (Object key : other.keySet()) {
                props.setProperty(String.valueOf(key), String.valueOf(other.get(key)));
            }
        }
        return props;
    }
}
