// Stand-in for the parent product's (DC) client-table retriever: same as the framework's.
package com.adventnet.sym.webclient.common;

import com.adventnet.client.components.table.web.DMViewRetrieverAction;

public class DCViewRetrieverAction extends DMViewRetrieverAction {
}
