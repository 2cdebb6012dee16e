// Stand-in for the host framework's cell transformer: renders the column's value as the cell's VALUE.
package com.adventnet.client.components.table.web;

import com.adventnet.client.components.web.TransformerContext;

public class DefaultTransformer {
    protected boolean checkIfColumnRendererable(TransformerContext context) throws Exception {
        return true;
    }

    public void renderCell(TransformerContext context) throws Exception {
        context.getRenderedAttributes().put("VALUE", context.getPropertyValue());
    }
}
