// Stand-in for the host framework's checked exception.
package com.me.devicemanagement.framework.server.exception;

public class SyMException extends Exception {
}
