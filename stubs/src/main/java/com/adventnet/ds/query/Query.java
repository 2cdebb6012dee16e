// Stand-in for the host framework's query marker type.
package com.adventnet.ds.query;

public interface Query {
}
