/*
 * Builds and shows a startup-failure solution page for the server. The product display name comes
 * from general_properties.conf. For the given failure case, the page texts are looked up in
 * rmm_troubleshooter_solution.properties under keys made of the case name plus fixed suffixes,
 * then filled with the product name, support id or upload-logs URL. Those texts are kept in
 * instance fields that invokeTroubleShooterWindow later reads to write an HTML page and open it,
 * so getRootCauseSolutionForStartupFailure must run first. A static initializer sets the
 * troubleshoot-enabled flag on the shared instance from system_properties.conf.
 */
package com.me.rmm.util;

import com.me.devicemanagement.onpremise.start.DCStarter;
import com.me.devicemanagement.onpremise.start.servertroubleshooter.util.ServerTroubleshooterUtil;
import com.me.devicemanagement.onpremise.start.util.NginxServerUtils;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RMMTroubleShooterUtil {

    public static Logger logger = Logger.getLogger("ServerTroubleshooterLogger");

    public static String serverHome = System.getProperty("server.home");
    /**
     * Shared instance, created lazily by getInstance; the static block at the end of the class is
     * the first caller.
     */
    public static RMMTroubleShooterUtil rmmTroubleShooterUtil = null;
    /**
     * Holds the raw text of enable.server.troubleshoot, or "true" when that key is absent. It is
     * only assigned when system_properties.conf exists.
     */
    private String isTroubleShootEnabled;

    /**
     * These page texts are filled by getRootCauseSolutionForStartupFailure and passed to
     * generateHtmlRedirectionFile.
     */
    private String pageTitle = "";
    private String heading = "";
    private String unReachableMsg = "";
    private String solution = "";
    private String solutionDetails = "";
    private String recommendation = "";
    private String solutionHeading = "";

    public String productUrl = WebServerUtil.getProductUrl();
    public String uploadLogsUrl = WebServerUtil.getUploadLogsUrl();

    /**
     * Built once per instance from uploadLogsUrl, as an HTML link to the upload page.
     */
    public String contactSupportMsg = "If the problem persists, please <a target=\"_blank\" href=\"" + uploadLogsUrl + "\">upload</a> the logs to support for further assistance.";

    public String mailContent = "";
    public String subject = "";

    public static RMMTroubleShooterUtil getInstance() {
        if (rmmTroubleShooterUtil == null) {
            rmmTroubleShooterUtil = new RMMTroubleShooterUtil();
        }
        return rmmTroubleShooterUtil;
    }

    /**
     * Looks up the texts for a failure case. For example, the case
     * "dcrmm_build_number_incompatible" reads that key for the heading, then keys with the
     * suffixes _unreachableMsg, _solution, _solutionDetail, _recommendation, _mailContent and
     * _mailSubject. Any missing key reads as "".
     */
    public void getRootCauseSolutionForStartupFailure(String failureCase) throws Exception {
        String generalProperty = serverHome + File.separator + "conf" + File.separator + "general_properties.conf";
        Properties prop = ServerTroubleshooterUtil.getInstance().getProperties(generalProperty);

        String productName = prop.getProperty("displayname");
        String supportID = "rmmcentral-support";
        String genHeading = "";
        String genUnReachableMsg = "";
        String genSolution = "";
        String genSolutionDetails = "";
        String genRecommendation = "";
        String genSolutionheading = "";
        String genMailContent = "";
        String genSubject = "";

        String troubleshootPropertyPath = serverHome + File.separator + "conf" + File.separator + "rmm_troubleshooter_solution.properties";
        // For example, a displayname of "Foo" gives the title "Unable to start Foo server"; a
        // missing displayname gives "Unable to start null server".
        pageTitle = "Unable to start " + productName + " server";

        Properties troubleshootProperty = ServerTroubleshooterUtil.getProperties(troubleshootPropertyPath);
        genSolutionheading = troubleshootProperty.getProperty("troubleshooter_solution_header", "");
        // The header value itself is never shown; any non-empty value only turns on the fixed
        // heading "Solution".
        if (genSolutionheading.equals("")) {
            solutionHeading = "";
        } else {
            solutionHeading = "Solution";
        }

        genHeading = troubleshootProperty.getProperty(failureCase, "");
        // These checks only clear a field when its key is missing. Non-empty values are copied
        // into the fields only in the switch below.
        if (genHeading.equals("")) {
            heading = "";
        }

        genUnReachableMsg = troubleshootProperty.getProperty(failureCase + "_unreachableMsg", "");
        if (genUnReachableMsg.equals("")) {
            unReachableMsg = "";
        }

        genSolution = troubleshootProperty.getProperty(failureCase + "_solution", "");
        if (genSolution.equals("")) {
            solution = "";
        }

        genSolutionDetails = troubleshootProperty.getProperty(failureCase + "_solutionDetail", "");
        if (genSolutionDetails.equals("")) {
            solutionDetails = "";
        }

        genRecommendation = troubleshootProperty.getProperty(failureCase + "_recommendation", "");
        if (genRecommendation.equals("")) {
            recommendation = "";
        }

        genMailContent = troubleshootProperty.getProperty(failureCase + "_mailContent", "");
        if (genMailContent.equals("")) {
            mailContent = "";
        }

        genSubject = troubleshootProperty.getProperty(failureCase + "_mailSubject", "");
        if (genSubject.equals("")) {
            subject = "";
        }

        ServerTroubleshooterUtil.getDBPropertiesFromFile();

        // Only the two build-number cases fill the fields and show the page. Any other case
        // changes just pageTitle, solutionHeading and any fields cleared above.
        switch (failureCase) {
            case "dcrmm_build_number_incompatible":
            case "opmrmm_build_number_incompatible":

                heading = genHeading;
                // The unreachable message, solution, mail content and subject are passed through
                // getValue with the listed arguments. The heading, details and recommendation are
                // used as read.
                unReachableMsg = ServerTroubleshooterUtil.getInstance().getValue(genUnReachableMsg, new Object[]{productName});
                solutionDetails = genSolutionDetails;
                recommendation = genRecommendation;
                solution = ServerTroubleshooterUtil.getInstance().getValue(genSolution, new Object[]{productName, uploadLogsUrl});
                mailContent = ServerTroubleshooterUtil.getInstance().getValue(genMailContent, new Object[]{productName, supportID});
                subject = ServerTroubleshooterUtil.getInstance().getValue(genSubject, new Object[]{productName});
                showSolutionPage(failureCase);
                break;
            default:
                break;
        }
    }

    /**
     * Every case, the default included, takes the same branch. The page opens only when the
     * troubleshoot flag equals "true", ignoring case. Errors are logged and then rethrown to the
     * caller.
     */
    public void showSolutionPage(String failureCase) throws Exception {

        try {
            Properties wsProps = new Properties();
            String generalProperty = serverHome + File.separator + "conf" + File.separator + "general_properties.conf";
            Properties prop = ServerTroubleshooterUtil.getInstance().getProperties(generalProperty);
            String productName = prop.getProperty("displayname");

            switch (failureCase) {
                case "dcrmm_build_number_incompatible":
                case "opmrmm_build_number_incompatible":
                default:
                    if (isTroubleShootEnabled.equalsIgnoreCase("true")) {
                        // wsProps is passed in empty.
                        invokeTroubleShooterWindow(wsProps);
                    }
                    break;
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while showing the server startup failure html(maintenace_mode) to customer.", ex);
            throw ex;
        }
    }

    /**
     * Starts a web server and opens the generated page. Any exception is logged as a warning and
     * not rethrown.
     */
    private void invokeTroubleShooterWindow(Properties wsProps) {
        try {
            // For the nginx and nginxCustom web servers, a standalone configuration is written
            // before the server is started.
            if (WebServerUtil.getWebServerName().equals("nginx") || WebServerUtil.getWebServerName().equals("nginxCustom")) {
                NginxServerUtils.generateNginxStandaloneConf(wsProps);
            }
            boolean isStarted = WebServerUtil.startWebServer(serverHome);
            // The page file is written whether or not the server started. The details and
            // recommendation are joined into one argument.
            WebServerUtil.generateHtmlRedirectionFile(pageTitle, heading, unReachableMsg, solution, solutionDetails + recommendation, solutionHeading, contactSupportMsg);

            String pageUrlToOpen = "";
            if (!isStarted) {
                // If the web server did not start, the maintenance-mode file under the server home
                // is opened directly.
                pageUrlToOpen = WebServerUtil.getServerHomeCanonicalPath() + File.separator + WebServerUtil.MAINTENANCE_MODE_FILE;

            } else {
                pageUrlToOpen = WebServerUtil.getServerProtocol() + "://" + WebServerUtil.getMachineName() + ":" + WebServerUtil.getAvailablePort();
            }
            // When a startup status notifier is running, the URL is handed to it as it is removed.
            // Otherwise a browser is launched directly.
            if (DCStarter.getStartupStatusNotifier() != null && DCStarter.getStartupStatusNotifier().isStatusNotifierRunning()) {
                DCStarter.getStartupStatusNotifier().removeStatusNotifier(pageUrlToOpen);
            } else {
                WebServerUtil.openBrowserUsingDCWinutil(pageUrlToOpen);
            }

        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while invoking Trouble Shooter Window ", ex);
        }
    }

    static {

        // The static block runs after the static fields above are set, so the instance it creates
        // through getInstance is not reset to null. If the file is absent, the flag stays unset.
        String systemProperties = System.getProperty("server.home") + "/conf/system_properties.conf";
        File file = new File(systemProperties);
        Properties prop;
        if (file.exists()) {
            prop = ServerTroubleshooterUtil.getProperties(systemProperties);
            if (prop.containsKey("enable.server.troubleshoot")) {
                getInstance().isTroubleShootEnabled = prop.getProperty("enable.server.troubleshoot");
            } else {
                getInstance().isTroubleShootEnabled = "true";
            }
        }
    }

}
