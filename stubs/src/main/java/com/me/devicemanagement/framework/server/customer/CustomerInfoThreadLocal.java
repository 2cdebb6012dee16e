// Stand-in for the host framework's per-request customer state: customer id, client-call and skip-filter flags of this thread.
package com.me.devicemanagement.framework.server.customer;

public class CustomerInfoThreadLocal {
    private static final ThreadLocal<String> CUSTOMER_ID = new ThreadLocal<>();
    private static final ThreadLocal<String> SKIP_CUSTOMER_FILTER = new ThreadLocal<>();
    private static final ThreadLocal<String> IS_CLIENT_CALL = new ThreadLocal<>();

    public static void setCustomerId(String customerId) { CUSTOMER_ID.set(customerId); }
    public static String getCustomerId() { return CUSTOMER_ID.get(); }
    public static void setSkipCustomerFilter(String value) { SKIP_CUSTOMER_FILTER.set(value); }
    public static String getSkipCustomerFilter() { return SKIP_CUSTOMER_FILTER.get(); }
    public static void setIsClientCall(String value) { IS_CLIENT_CALL.set(value); }
    public static String getIsClientCall() { return IS_CLIENT_CALL.get(); }

    public static void clear() {
        CUSTOMER_ID.remove();
        SKIP_CUSTOMER_FILTER.remove();
        IS_CLIENT_CALL.remove();
    }
}
