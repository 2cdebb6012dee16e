// Stand-in for the usage-tracking upload's response (nothing is uploaded here, so none is ever made).
package com.me.tools.upload;

public class Response {
}
