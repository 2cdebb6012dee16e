// Stand-in for the host framework's licence provider: a fresh installation's trial ("T"), its days counted from InstallationProperties "it"; once they have run out, the free edition ("F").
package com.me.devicemanagement.framework.server.license;

import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.rmm.license.core.FreeEditionHandler;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

public class LicenseProvider {
    private static final LicenseProvider INSTANCE = new LicenseProvider();
    private static final int TRIAL_DAYS = 30;

    public static LicenseProvider getInstance() {
        return INSTANCE;
    }

    public static LicenseProvider getGeneralLicenseAPI() {
        return getInstance();
    }

    /** The trial while its evaluation days last, then the free edition. */
    public String getLicenseType() { return getEvaluationDays() > 0 ? "T" : "F"; }
    public String getProductType() { return "Enterprise"; }
    public String getProductCategoryString() { return "Enterprise"; }
    public String getLicenseVersion() { return ProductUrlLoader.getInstance().getValue("productversion"); }
    public String getProductName() { return ProductUrlLoader.getInstance().getValue("displayname"); }

    /** A trial is registered to the installation's default administrator. */
    public String getUserName() { return DMUserHandler.getUserName(DBUtil.getUVHValue("AaaLogin:login_id:0")); }
    public String getCompanyName() { return getUserName(); }

    /** Neither the trial nor the free edition carries module limits. */
    public Properties getModuleProperties(String module) { return null; }

    /** "unlimited" during the trial; the free edition's limits after it. */
    private String count(int freeEdition) { return "T".equals(getLicenseType()) ? "unlimited" : String.valueOf(freeEdition); }

    public String getNoOfTechnicians() { return count(FreeEditionHandler.getInstance().getFreeEditionUsers()); }
    public String getNoOfComutersManaged() { return count(FreeEditionHandler.getInstance().getFreeEditionComputers()); }
    public String getNoOfMobileDevicesManaged() { return count(FreeEditionHandler.getInstance().getFreeEditionMobileDevices()); }
    public String getNoOfServersLicense() { return count(FreeEditionHandler.getInstance().getFreeEditionServers()); }
    public boolean isServerPropertyPresent() { return false; }

    private long trialEnd() {
        String it = SyMUtil.getInstallationProperty("it");
        return it == null || !it.matches("\\d+") ? 0 : Long.parseLong(it) + TimeUnit.DAYS.toMillis(TRIAL_DAYS);
    }

    /** Days left of the evaluation; 0 once it has run out (or without an installation time). */
    public int getEvaluationDays() {
        long left = trialEnd() - System.currentTimeMillis();
        return left <= 0 ? 0 : (int) Math.ceil(left / (double) TimeUnit.DAYS.toMillis(1));
    }

    /** "yyyy MM dd" of the evaluation's last day. */
    public String getProductExpiryDate() {
        return new SimpleDateFormat("yyyy MM dd").format(new Date(trialEnd()));
    }

    public String getProductAMSExpiryDate() { return null; }

    /** Add-ons run only while the evaluation lasts. */
    public Boolean isFwsEnabled() { return getEvaluationDays() > 0; }
    public Boolean isLanguagePackEnabled() { return getEvaluationDays() > 0; }
}
