// Stand-in for the host framework's cell context: the column's name and value, the row's other values, the rendered attributes, the view.
package com.adventnet.client.components.web;

import com.adventnet.client.view.web.ViewContext;
import java.util.HashMap;
import java.util.Map;

public class TransformerContext {
    private final String propertyName;
    private final Object propertyValue;
    private final Map<String, Object> associatedValues;
    private final HashMap<String, Object> renderedAttributes = new HashMap<>();
    private final ViewContext viewContext;

    public TransformerContext(String propertyName, Object propertyValue, Map<String, Object> associatedValues, ViewContext viewContext) {
        this.propertyName = propertyName;
        this.propertyValue = propertyValue;
        this.associatedValues = associatedValues;
        this.viewContext = viewContext;
    }

    public String getPropertyName() { return propertyName; }
    public Object getPropertyValue() { return propertyValue; }
    public Object getAssociatedPropertyValue(String name) { return associatedValues.get(name); }
    public HashMap getRenderedAttributes() { return renderedAttributes; }
    public ViewContext getViewContext() { return viewContext; }
}
