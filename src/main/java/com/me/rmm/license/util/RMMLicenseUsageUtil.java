/*
 * Serves license usage data as JSON over an HTTP response, and reads an input stream into a
 * string. getLicenseUsageDetails fetches a map from RMMLicenseServiceImpl, converts it with
 * CommonUtil, tags it and writes it. The shared instance is created on the first getInstance call.
 */
package com.me.rmm.license.util;

import com.me.rmm.common.api.exception.RMMException;
import com.me.rmm.license.api.v1.service.RMMLicenseServiceImpl;
import com.me.rmm.util.CommonUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class RMMLicenseUsageUtil {
	private static RMMLicenseUsageUtil instance = null;
	private static Logger logger = Logger.getLogger("RMMLogger");
	
	public static RMMLicenseUsageUtil getInstance() {
		if(instance == null){
			instance = new RMMLicenseUsageUtil();
		}
		return instance;
	}

	/**
	 * Writes the JSON body straight to the response, adding Response=success, and always returns
	 * null. Any failure is logged and swallowed, so the client may receive no body at all.
	 */
	public String getLicenseUsageDetails(HttpServletRequest request,
									 HttpServletResponse response) throws RMMException {
		logger.log(Level.INFO,"Getting license usage details");
		try {
			RMMLicenseServiceImpl rmmLicenseService = new RMMLicenseServiceImpl();	
			Map responseMap = rmmLicenseService.getLicenseUsageDetails();
			logger.log(Level.INFO,"Requesting getLicenseUsageDetails");
	        JSONObject jsonObject = CommonUtil.mapToJSONObject(responseMap);
			jsonObject.put("Response", "success");
			logger.log(Level.INFO,"Response for getLicenseUsageDetails "+jsonObject.toString());
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.println(jsonObject);
			out.flush();
		} catch (Exception ex) {
			logger.log(Level.INFO,"Exception while getting LicenseUsageDetails ",ex);
		}	
		return null;
	}
	
	/**
	 * Joins lines with their line breaks dropped, so "a\nb" yields "ab", and decodes with the
	 * platform default charset. A read failure is rethrown as a plain Exception carrying only the
	 * message, and closing the reader also closes the input stream.
	 */
	public static String getString(InputStream is) throws Exception {
		BufferedReader br = null;
		StringBuilder response = new StringBuilder();
		try {
			br = new BufferedReader(new InputStreamReader(is));
			String line = null;
			while((line = br.readLine()) != null) {
				response.append(line);
			}
		} catch (Exception ex) {
			throw new Exception(ex.getMessage());
		} finally {
			try {
				if(br != null) {
					br.close();
				}				
			} catch(Exception closeEx) {
				logger.log(Level.INFO," ",closeEx);
			}
		}
		return response.toString();
	}


}
