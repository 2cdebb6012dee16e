package com.me.rmm.server.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The DAOs over the persistence stand-in, on a fresh database of their own. */
class PersistenceDaoTest {

    @BeforeAll
    static void freshDatabase() throws Exception {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream("server/conf/database_params.conf")) {
            props.load(in);
        }
        String url = props.getProperty("url");
        String base = url.substring(0, url.lastIndexOf('/') + 1);
        try (Connection c = DriverManager.getConnection(base + "postgres", props.getProperty("username"), props.getProperty("password"));
             Statement st = c.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS rmm_test_persist WITH (FORCE)");
        }
        Path home = Files.createTempDirectory("rmm-persist-home");
        Files.createDirectories(home.resolve("conf"));
        props.setProperty("url", base + "rmm_test_persist");
        try (OutputStream out = new FileOutputStream(home.resolve("conf").resolve("database_params.conf").toFile())) {
            props.store(out, null);
        }
        System.setProperty("server.home", home.toString());
        PersistenceInitializer.initialize();
    }

    @Test
    void remoteOfficeMappedToProductsIsReadBack() throws Exception {
        RemoteOfficeDao.addOrUpdateRemoteOfficeForProduct(1L, 7L);
        RemoteOfficeDao.addOrUpdateRemoteOfficeForProduct(2L, 7L);
        RemoteOfficeDao.addOrUpdateRemoteOfficeForProduct(1L, 7L);

        DataObject dc = new RemoteOfficeDao().getRemoteOfficeDOForProduct(1L);
        assertEquals(1, dc.size("RmmRemoteOfficeProductMapping"));
        assertEquals(7L, dc.getFirstRow("RmmRemoteOfficeProductMapping").get("REMOTE_OFFICE_ID"));
        assertTrue(!RemoteOfficeDao.getRemoteOfficeDOForProduct(2L, 7L).isEmpty());

        RemoteOfficeDao.deleteRemoteOfficeForProduct(2L, 7L);
        assertTrue(RemoteOfficeDao.getRemoteOfficeDOForProduct(2L, 7L).isEmpty());
    }

    @Test
    void visibleRolesAreListed() throws Exception {
        DataObject roles = new RoleManagementDao().getVisibleRoles();
        List<Object> names = new ArrayList<>();
        for (Iterator<Row> it = roles.getRows("RmmRole"); it.hasNext();) {
            names.add(it.next().get("RMM_ROLE_NAME"));
        }
        assertEquals(Set.of("Administrator", "Technician", "Read only Technician"), new HashSet<>(names));
        Row admin = new RoleManagementDao().getRmmRoleByUMRoleId(1L).getRow("RmmRole");
        assertEquals(Boolean.TRUE, admin.get("IS_DEFAULT_ADMINISTRATOR"));
    }
}
