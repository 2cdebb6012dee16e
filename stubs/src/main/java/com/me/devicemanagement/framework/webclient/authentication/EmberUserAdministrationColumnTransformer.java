// Stand-in for the host framework's user-list cell transformer: the default rendering.
package com.me.devicemanagement.framework.webclient.authentication;

import com.adventnet.client.components.table.web.DefaultTransformer;

public class EmberUserAdministrationColumnTransformer extends DefaultTransformer {
}
