// Stand-in for the host framework's query exception: thrown when a query cannot be built.
package com.adventnet.ds.query;

public class QueryConstructionException extends Exception {
    public QueryConstructionException(String msg) { super(msg); }
    public QueryConstructionException(String msg, Throwable cause) { super(msg, cause); }
}
