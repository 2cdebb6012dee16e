// Stand-in for the host framework's sign-in exception.
package com.adventnet.authentication;

public class PAMException extends Exception {
    public PAMException(String message) { super(message); }
}
