// Stand-in for the host framework's console writer: prints a line to standard output.
package com.adventnet.tools.prevalent;

public class ConsoleOut {
    public static void println(String line) {
        System.out.println(line);
    }
}
