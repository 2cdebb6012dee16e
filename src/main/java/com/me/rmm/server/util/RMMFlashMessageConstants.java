/*
 * Adds RMM string keys to the framework FlashMessageConstants, so the one subclass exposes both
 * sets of constants.
 */
package com.me.rmm.server.util;

import com.me.devicemanagement.onpremise.server.common.FlashMessageConstants;

/**
 * Class defined to have the constants for server flash messages.
 */
public class RMMFlashMessageConstants extends FlashMessageConstants {

	public static final String NO_OF_COMPUTERS = "noofcomp";
	public static final String DC_ARCHITECTURE = "dcarchitecture";
	public static final String SERVER_OS = "serveros";
	public static final String AGENT_OS = "agentos";
	public static final String SDP_INTEGRATED = "sdpintegrated";
	public static final String NO_OF_COMP_DIVIDE_BY_VALUE = "NoOfCompDivideByValue";
	public static final String LNW_COMP_COUNT = "lnw-computer-count";
	public static final String COMMERCIAL_SW_TICKET = "comm_sw_ticket";
	/**
	 * A plain Object with no value of its own. As a public static final field it is one shared
	 * instance for every user of this class, unlike the string keys around it.
	 */
	public static final Object TASKCHECKER = new Object();
    public static final String UPDATES_CHECKER_TASK = "UpdatesCheckerTask";    


}
