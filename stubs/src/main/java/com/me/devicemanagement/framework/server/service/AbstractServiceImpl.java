// Stand-in for the host framework's service base: the host's start calls create, start, stop and destroy.
package com.me.devicemanagement.framework.server.service;

import com.adventnet.persistence.DataObject;

public abstract class AbstractServiceImpl {
    public void synchronousCreate(DataObject existingData) throws Exception { }
    public void synchronousStart() throws Exception { }
    public void asynchronousStart() throws Exception { }
    public void synchronousStop() throws Exception { }
    public void synchronousDestroy() throws Exception { }
}
