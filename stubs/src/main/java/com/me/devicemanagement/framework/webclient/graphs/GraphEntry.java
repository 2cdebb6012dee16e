// Stand-in for the host framework's chart entry: name, label, value, colour and action link of one slice or bar.
package com.me.devicemanagement.framework.webclient.graphs;

public class GraphEntry {
    private String name;
    private String label;
    private Long value;
    private String color;
    private String actionLink;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public Long getValue() { return value; }
    public void setValue(Long value) { this.value = value; }
    public String getColor() { return color; }
    public void setColor(String color) { this.color = color; }
    public String getActionLink() { return actionLink; }
    public void setActionLink(String actionLink) { this.actionLink = actionLink; }
}
