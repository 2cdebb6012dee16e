package com.me.rmm.server.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataObject;
import com.me.rmm.TestDb;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The DAOs over the persistence stand-in, on a fresh database of their own. */
class PersistenceDaoTest {

    @BeforeAll
    static void freshDatabase() throws Exception {
        TestDb.init();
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
}
