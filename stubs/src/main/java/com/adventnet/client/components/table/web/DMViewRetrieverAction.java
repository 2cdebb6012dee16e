// Stand-in for the host framework's client-table retriever: subclasses narrow the view's query; the base adds nothing.
package com.adventnet.client.components.table.web;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.SelectQuery;

public class DMViewRetrieverAction {
    public void setCriteria(SelectQuery selectQuery, ViewContext viewContext) {
    }
}
