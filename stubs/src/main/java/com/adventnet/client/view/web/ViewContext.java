// Stand-in for the host framework's view context: wraps the HTTP request of a client-table view.
package com.adventnet.client.view.web;

import javax.servlet.http.HttpServletRequest;

public class ViewContext {
    private final HttpServletRequest request;

    public ViewContext(HttpServletRequest request) {
        this.request = request;
    }

    public HttpServletRequest getRequest() { return request; }
}
