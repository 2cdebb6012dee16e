// Stand-in for the host framework's parsed licence file; never built, since the parser refuses every file.
package com.adventnet.tools.prevalent;

public class DataClass {
    private DataClass() { }

    public Details getDetails(String id) { return null; }
    public Details getDetail(String product, String category, String type) { return null; }
}
