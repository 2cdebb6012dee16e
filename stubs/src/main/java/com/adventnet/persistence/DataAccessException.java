// Stand-in for the host framework's persistence exception: a failed database read or write.
package com.adventnet.persistence;

public class DataAccessException extends Exception {
    public DataAccessException(String msg, Throwable cause) { super(msg, cause); }
}
