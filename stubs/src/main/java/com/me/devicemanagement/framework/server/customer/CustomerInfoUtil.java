// Stand-in for the host framework's customer helper: customers from the CustomerInfo table, scoped by the request's customer or login.
package com.me.devicemanagement.framework.server.customer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.DBUtil;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class CustomerInfoUtil {
    private static final CustomerInfoUtil INSTANCE = new CustomerInfoUtil();
    private static final String COLUMNS = "SELECT CUSTOMER_ID, CUSTOMER_NAME, CUSTOMER_EMAIL, TIMEZONE, ADDED_TIME FROM CustomerInfo";

    public static CustomerInfoUtil getInstance() {
        return INSTANCE;
    }

    /** This host is the on-premise server, not the hosted service. */
    public static boolean isSAS() {
        return false;
    }

    public String getCustomerName(Long customerId) throws DataAccessException {
        DataObject dobj = DataAccess.get("CustomerInfo", new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        return dobj.isEmpty() ? null : (String) dobj.getFirstValue("CustomerInfo", "CUSTOMER_NAME");
    }

    public Long getCustomerId(String customerName) {
        Object v = DBUtil.getFirstValue("SELECT CUSTOMER_ID FROM CustomerInfo WHERE CUSTOMER_NAME = ?", customerName);
        return v == null ? null : ((Number) v).longValue();
    }

    /** The request's customer, else the first customer the request may see. */
    public Long getCustomerId() {
        String id = CustomerInfoThreadLocal.getCustomerId();
        if (id != null && id.matches("\\d+")) return Long.valueOf(id);
        Long[] customers = getCustomers();
        return customers.length > 0 ? customers[0] : null;
    }

    /** Customers of the request's login: all for an administrator, else those of LoginUserCustomerMapping. */
    public Long[] getCustomers() {
        Long loginId = DMUserHandler.getLoginId();
        List<Object[]> rows = loginId == null || DMUserHandler.isUserInAdminRole(loginId)
                ? DBUtil.query("SELECT CUSTOMER_ID FROM CustomerInfo ORDER BY CUSTOMER_ID")
                : DBUtil.query("SELECT CUSTOMER_ID FROM LoginUserCustomerMapping WHERE DC_USER_ID = ? ORDER BY CUSTOMER_ID", DMUserHandler.getUserID(loginId));
        return rows.stream().map(r -> ((Number) r[0]).longValue()).toArray(Long[]::new);
    }

    public Properties getCustomerInfo(Long customerId) {
        List<Properties> list = toProperties(DBUtil.query(COLUMNS + " WHERE CUSTOMER_ID = ?", customerId));
        return list.isEmpty() ? new Properties() : list.get(0);
    }

    public List<Properties> getCustomerInfoList() {
        return toProperties(DBUtil.query(COLUMNS + " ORDER BY CUSTOMER_ID"));
    }

    private static List<Properties> toProperties(List<Object[]> rows) {
        String[] names = {"CUSTOMER_ID", "CUSTOMER_NAME", "CUSTOMER_EMAIL", "TIMEZONE", "ADDED_TIME"};
        List<Properties> list = new ArrayList<>();
        for (Object[] row : rows) {
            Properties p = new Properties();
            for (int i = 0; i < names.length; i++) if (row[i] != null) p.put(names[i], row[i]);
            list.add(p);
        }
        return list;
    }
}
