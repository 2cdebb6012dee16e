// Stand-in for the host framework's licence component; never built, since the parser refuses every file.
package com.adventnet.tools.prevalent;

public class Component {
    private Component() { }
}
