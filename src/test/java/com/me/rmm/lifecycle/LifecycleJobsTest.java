package com.me.rmm.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.devicemanagement.framework.server.task.GlobalTaskHandler;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.UpdatesParamUtil;
import com.me.rmm.ServerTestBase;
import com.me.rmm.license.task.ManagedEndpointsLicenseTask;
import com.me.rmm.server.common.RMMUpdatesCheckerTask;
import com.me.rmm.server.service.RMMServiceHandler;
import com.me.rmm.util.RMMFwUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The tasks the host's scheduler runs and the listeners the service handler registers, each run as the host runs it. */
class LifecycleJobsTest extends ServerTestBase {

    /**
     * Reads the handler class of the single message row the service-handler test rewrites and then
     * deletes; a null result stands both for an unset column and for a missing row.
     */
    private static final String MSG = "SELECT MSG_HANDLER_CLASS FROM MsgContent WHERE MSG_NAME = 'CUSTOMER_NOT_ADDED_WRITE'";

    @Test
    void licenseTaskPullsTheCountsAndClearsTheLimitFlag() throws Exception {
        // Calls through call() are refused while the default password is still in use, so it is
        // changed before the usage status is read.
        changeDefaultPassword();
        long customer = customer("Taskco");
        for (String kind : new String[]{"computer", "computer", "mobile"}) {
            assertEquals(200, send(DC + "/peer/devices", "POST", new JSONObject().put("customerID", customer).put("kind", kind), null).status());
        }
        send(OPM + "/peer/devices", "POST", new JSONObject().put("customerID", customer).put("name", "switch-1"), null);
        // an endpoint the monitoring product does not manage is not counted
        send(OPM + "/peer/devices", "POST", new JSONObject().put("customerID", customer).put("name", "printer-1").put("managed", false), null);
        // The admin's user id keys the per-user parameter; setting the flag to true first lets the
        // final assertion show that the task reset it.
        Long admin = ((Number) DBUtil.getFirstValue("SELECT USER_ID FROM AaaLogin WHERE NAME = 'admin'")).longValue();
        SyMUtil.updateUserParameter(admin, "RMM_LICENSE_LIMIT_EXCEEDED", "true");

        // An empty Properties object, as the scheduler passes when the task has no arguments.
        new ManagedEndpointsLicenseTask().executeTask(new Properties());

        JSONObject usage = call("GET", "/emsapi/rmm/license/usageStatus", null).json();
        // 4 = 2 computers + 1 mobile device + 1 managed switch; the mobile device is also reported
        // on its own as the single MDM device.
        assertEquals(4, usage.getInt("managedEndpointsCount"));
        assertEquals(1, usage.getInt("managedOPMEndpointsCount"));
        assertEquals(1, usage.getInt("managedMDMDevicesCount"));
        assertEquals("false", SyMUtil.getUserParameter(admin, "RMM_LICENSE_LIMIT_EXCEEDED"));
    }

    @Test
    void globalTaskDistributesAPendingCertificate() throws Exception {
        // The global task looks for the certificate pair in this folder under the server home.
        Path certs = home.resolve("conf/certs");
        // Both files are removed so the first run meets the no-certificate case whatever earlier
        // tests left there.
        Files.deleteIfExists(certs.resolve("server.crt"));
        Files.deleteIfExists(certs.resolve("server.key"));
        // The flag is set before each run so its later value shows what the global task did with
        // it.
        RMMFwUtil.saveOrUpdateRmmParam("CERT_SYNC_REQUIRED", true);
        // no certificate in place yet: the sync stays pending
        GlobalTaskHandler.getInstance().executeGlobalTasks();
        assertEquals("true", RMMFwUtil.getValueFromRmmParam("CERT_SYNC_REQUIRED"));

        // The folder may be missing, since deleting the files does not create it.
        Files.createDirectories(certs);
        Files.writeString(certs.resolve("server.crt"), "CERT-FROM-GLOBAL-TASK");
        Files.writeString(certs.resolve("server.key"), "KEY-FROM-GLOBAL-TASK");
        GlobalTaskHandler.getInstance().executeGlobalTasks();
        // the monitoring product reported the import: the sync is no longer pending
        assertEquals("false", RMMFwUtil.getValueFromRmmParam("CERT_SYNC_REQUIRED"));
        // a trial is no free edition: the monitoring product's migration is not triggered
        assertNull(SyMUtil.getSyMParameter("IS_OPM_FREE_EDITION_MIGRATION_TRIGGERED"));
    }

    @Test
    void updatesTaskKeepsTheUpdatesDataAsFlags() throws Exception {
        // The updates task reads this file; it is rewritten before each run so every run sees
        // known content.
        Path updates = home.resolve("conf/product-updates.json");
        // Holds one section for each kind of data the task stores: build version and download
        // address, large-network count, end of support, flash message and other properties.
        Files.writeString(updates, "{\"VersionMsgContent\": {\"VersionLabel\": \"10.1.2500\", \"LatestBuildVersion\": \"10.1.2500.1\", \"Priority\": \"1\","
                + " \"DownloadUrl\": \"https://downloads.example/sp\"}, \"LargeNetwork\": {\"lnw-computer-count\": \"5000\"},"
                + " \"EndOfSupport\": {\"EOL_DATE\": \"2031-03-31\"}, \"FlashMsg\": {\"title\": \"Maintenance window\"}, \"OtherProps\": {\"LATEST_PPM\": \"10.1.2500.2\"}}");
        // Set to started so the final check for success shows that this run updated the status.
        UpdatesParamUtil.updateUpdParams("UpdatesCheckerTask", "started");
        new RMMUpdatesCheckerTask().executeTask(new Properties());

        assertEquals("10.1.2500.1", UpdatesParamUtil.getUpdParameter("LATEST_BUILD_VERSION"));
        assertEquals("https://downloads.example/sp", UpdatesParamUtil.getUpdParameter("UPDATE_DOWNLOAD_URL"));
        assertEquals("2031-03-31", UpdatesParamUtil.getUpdParameter("EOL_DATE"));
        assertEquals("10.1.2500.2", UpdatesParamUtil.getUpdParameter("LATEST_PPM"));
        // A flash message is present in the file, so its stop flag is expected as false.
        assertEquals("false", UpdatesParamUtil.getUpdParameter("STOP_FLASH_MESSAGE"));
        assertTrue(UpdatesParamUtil.getUpdParameter("FLASH_MESSAGE").contains("Maintenance window"));
        // The task also keeps a local copy of the flash message as a file under conf.
        assertTrue(Files.exists(home.resolve("conf/flashMessage.json")));
        assertEquals("success", UpdatesParamUtil.getUpdParameter("UpdatesCheckerTask"));

        // the maker stops the end-of-support message: its flags are cleared
        Files.writeString(updates, "{\"VersionMsgContent\": {\"VersionLabel\": \"10.1.2500\"}, \"LargeNetwork\": {\"lnw-computer-count\": \"5000\"},"
                + " \"EndOfSupport\": {\"EOL_DATE\": \"2031-03-31\"}, \"StopMsgs\": {\"EndOfSupport\": \"true\"}}");
        // The second run sees StopMsgs marking end of support as stopped, and no FlashMsg section
        // at all.
        new RMMUpdatesCheckerTask().executeTask(new Properties());
        assertEquals("true", UpdatesParamUtil.getUpdParameter("STOP_EOS_MESSAGE"));
        // The end-of-support date stored by the first run is removed once the message is stopped.
        assertNull(UpdatesParamUtil.getUpdParameter("EOL_DATE"));
        // no flash message any more: the local copy is removed
        assertFalse(Files.exists(home.resolve("conf/flashMessage.json")));
    }

    @Test
    void certificateChangeInTheHostReachesTheMonitoringProduct() throws Exception {
        changeDefaultPassword();
        // Temporary files with distinct contents stand for a certificate and key chosen in the
        // host.
        Path cert = Files.writeString(Files.createTempFile("server", ".crt"), "CERT-FROM-HOST");
        Path key = Files.writeString(Files.createTempFile("server", ".key"), "KEY-FROM-HOST");
        RMMFwUtil.saveOrUpdateRmmParam("CERT_SYNC_REQUIRED", true);
        // The upload sends both parts under the field names serverCert and certKeyFile.
        assertEquals(200, multipart("POST", "/emsapi/host/serverCertificate", "serverCert", cert, "certKeyFile", key).status());
        // the monitoring product reported the import: the sync is no longer pending
        assertEquals("false", RMMFwUtil.getValueFromRmmParam("CERT_SYNC_REQUIRED"));

        // an empty key: the monitoring product refuses it, so the server listener's sync flag stays set
        Files.write(key, new byte[0]);
        // The host still accepts the upload with 200 even though the monitoring product refuses
        // the empty key.
        assertEquals(200, multipart("POST", "/emsapi/host/serverCertificate", "serverCert", cert, "certKeyFile", key).status());
        assertEquals("true", RMMFwUtil.getValueFromRmmParam("CERT_SYNC_REQUIRED"));
        // A request with no key part at all is rejected by the host itself with 400.
        assertEquals(400, multipart("POST", "/emsapi/host/serverCertificate", "serverCert", cert).status());
    }

    @Test
    void serviceHandlerPointsTheMessageAtTheProductsHandler() {
        // The column is cleared first so the assertion shows that start-up writes it.
        DBUtil.execute("UPDATE MsgContent SET MSG_HANDLER_CLASS = NULL WHERE MSG_NAME = 'CUSTOMER_NOT_ADDED_WRITE'");
        new RMMServiceHandler().synchronousInitiate();
        assertEquals("com.me.rmm.webclient.message.RMMMsgHandler", DBUtil.getFirstValue(MSG));
        // without the message row nothing is written and the start goes on
        DBUtil.execute("DELETE FROM MsgContent WHERE MSG_NAME = 'CUSTOMER_NOT_ADDED_WRITE'");
        // Starting again with the row gone must complete without an exception; the query then
        // finds no row.
        new RMMServiceHandler().synchronousInitiate();
        assertNull(DBUtil.getFirstValue(MSG));
    }
}
