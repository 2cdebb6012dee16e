// Stand-in for the host framework's chart entry: label and value of one slice or bar (the chart built here shows no name, colour or link).
package com.me.devicemanagement.framework.webclient.graphs;

public class GraphEntry {
    private String label;
    private Long value;

    public void setName(String name) { }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public Long getValue() { return value; }
    public void setValue(Long value) { this.value = value; }
    public void setColor(String color) { }
    public void setActionLink(String actionLink) { }
}
