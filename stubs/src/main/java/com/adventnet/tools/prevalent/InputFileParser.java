// Stand-in for the host framework's licence-file parser: no licence file can be verified here, so every file is refused.
package com.adventnet.tools.prevalent;

public class InputFileParser {
    public InputFileParser(String path) throws Exception {
        throw new Exception("The licence file " + path + " cannot be verified by this installation");
    }

    public DataClass getDataClass() {
        throw new IllegalStateException("no licence file was accepted");
    }
}
