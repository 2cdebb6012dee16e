// Stand-in for the host framework's flash-message constants that a product extends (it adds nothing here).
package com.me.devicemanagement.onpremise.server.common;

public class FlashMessageConstants {
}
