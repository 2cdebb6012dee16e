// Stand-in for the host framework's query exception: declared by callers; no query built here throws it.
package com.adventnet.ds.query;

public class QueryConstructionException extends Exception {
}
