// Stand-in for the host framework's service handler interface.
package com.me.devicemanagement.framework.server.service;

public interface ServiceHandlerAPI {
    void initialize();
    void synchronousInitiate();
}
