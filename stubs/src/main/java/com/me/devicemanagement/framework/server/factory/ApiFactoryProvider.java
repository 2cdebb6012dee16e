// Stand-in for the host framework's API factory: file access, the request's login, user utilities, a cache that nothing here reads, integration and component flags.
package com.me.devicemanagement.framework.server.factory;

import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Hashtable;

public class ApiFactoryProvider {
    private static final FileAccessAPI FILE_ACCESS = new FileAccessAPI();
    private static final AuthUtilAccessAPI AUTH_UTIL = new AuthUtilAccessAPI();
    private static final UtilAccessAPI UTIL_ACCESS = new UtilAccessAPI();
    private static final CacheAccessAPI CACHE = new CacheAccessAPI();
    private static final IntegrationDMAPI INTEGRATION = new IntegrationDMAPI();
    private static final DCUserHandlerAPI USER_HANDLER = new DCUserHandlerAPI();
    private static final ComponentPPMAPI COMPONENT_PPM = new ComponentPPMAPI();

    public static FileAccessAPI getFileAccessAPI() { return FILE_ACCESS; }
    public static AuthUtilAccessAPI getAuthUtilAccessAPI() { return AUTH_UTIL; }
    public static UtilAccessAPI getUtilAccessAPI() { return UTIL_ACCESS; }
    public static CacheAccessAPI getCacheAccessAPI() { return CACHE; }
    public static IntegrationDMAPI getIntegrationDMAPI() { return INTEGRATION; }
    public static DCUserHandlerAPI getDCUserHandler() { return USER_HANDLER; }
    public static ComponentPPMAPI getComponentPPMApi() { return COMPONENT_PPM; }

    public static class FileAccessAPI {
        public boolean copyFileWithResponse(String source, String destination) {
            try {
                File dest = new File(destination);
                if (dest.getParentFile() != null) dest.getParentFile().mkdirs();
                Files.copy(new File(source).toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        public boolean createNewFile(String path) throws IOException {
            File file = new File(path);
            if (file.getParentFile() != null) file.getParentFile().mkdirs();
            return file.createNewFile();
        }

        public boolean deleteFile(String path) { return new File(path).delete(); }
        public boolean isFileExists(String path) { return new File(path).exists(); }
    }

    /** The login that the host's sign-in set for this request. */
    public static class AuthUtilAccessAPI {
        public Long getLoginID() { return DMUserHandler.getLoginId(); }
        public Long getUserID() { Long id = getLoginID(); return id == null ? null : DMUserHandler.getUserID(id); }
        public String getLoginName() { Long id = getLoginID(); return id == null ? null : DMUserHandler.getUserName(id); }
    }

    public static class UtilAccessAPI {
        /** True the first time it is asked for a user; the answer is kept in UserParams. */
        public boolean isFirstLogin(Long userId) {
            if (SyMUtil.getUserParameter(userId, "firstLoginDone") != null) return false;
            SyMUtil.updateUserParameter(userId, "firstLoginDone", String.valueOf(System.currentTimeMillis()));
            return true;
        }
    }

    public static class CacheAccessAPI {
        public void putCache(String key, Object value) { }
    }

    public static class IntegrationDMAPI {
        public boolean isBundledIntegration() { return Boolean.parseBoolean(SyMUtil.getSyMParameter("bundled_integration")); }
    }

    public static class DCUserHandlerAPI {
        /** First name of each user to the opening time (ms, as text) of the user's latest session. */
        public Hashtable<String, String> userLastLogonDetails() {
            Hashtable<String, String> details = new Hashtable<>();
            for (Object[] row : DBUtil.query("SELECT u.FIRST_NAME, MAX(s.OPENTIME) FROM AaaUser u JOIN AaaLogin l ON l.USER_ID = u.USER_ID"
                    + " JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID JOIN AaaAccSession s ON s.ACCOUNT_ID = a.ACCOUNT_ID GROUP BY u.FIRST_NAME")) {
                if (row[0] != null && row[1] != null) details.put(row[0].toString(), row[1].toString());
            }
            return details;
        }
    }

    public static class ComponentPPMAPI {
        public boolean isComponentPPMSyncDone() { return Boolean.parseBoolean(SyMUtil.getSyMParameter("component_ppm_sync_done")); }
    }
}
