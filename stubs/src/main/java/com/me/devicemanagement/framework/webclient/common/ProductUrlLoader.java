// Stand-in for the host framework's product settings: keys of server.home/conf/product.conf.
package com.me.devicemanagement.framework.webclient.common;

import com.me.devicemanagement.framework.server.util.SyMUtil;

public class ProductUrlLoader {
    private static final ProductUrlLoader INSTANCE = new ProductUrlLoader();

    public static ProductUrlLoader getInstance() {
        return INSTANCE;
    }

    public String getValue(String key) {
        return SyMUtil.getProductProperty(key);
    }
}
