/*
 * Serves the managed-endpoint count requests by reading the raw request body as text, parsing it
 * as JSON, passing it to the endpoint or license services, and writing the resulting map back as a
 * JSON response. Both request handlers catch every exception, print its stack trace and return
 * null whether or not they succeed. The shared instance is created lazily behind a double-checked
 * lock.
 */
package com.me.rmm.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.rmm.license.api.v1.service.RMMEndpointsServiceImpl;
import com.me.rmm.license.api.v1.service.RMMLicenseServiceImpl;
import com.me.rmm.license.core.RMMLicenseUtil;
import com.me.rmm.license.core.RMMManagedEndpoints;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class RmmAdsUtil {
	/**
	 * Volatile, so the double-checked lock in getInstance never lets another thread see a partly
	 * constructed instance.
	 */
	private static volatile RmmAdsUtil instance = null;
	private static Logger logger = Logger.getLogger("RMMLogger");

	public static RmmAdsUtil getInstance() {
		if (instance == null) {
			synchronized(RmmAdsUtil.class) {
				if(instance == null) {
					instance = new RmmAdsUtil();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Jackson parses the whole body into an untyped HashMap for
	 * RMMEndpointsServiceImpl.updateEndpointsCount, and the result map is converted via
	 * CommonUtil.mapToJSONObject before it is written. The response carries a custom vendor
	 * content type.
	 */
	public String updateManagedEndpointsCount(HttpServletRequest request,HttpServletResponse response) throws IOException{
		logger.log(Level.INFO,"Getting Managed Endpoint Count for all customers");
		try {
			InputStream inputStreamRequest = request.getInputStream();
			String requestText = RmmAdsUtil.getString(inputStreamRequest);
			ObjectMapper objectMapper = new ObjectMapper();
			HashMap requestMap = objectMapper.readValue(requestText, HashMap.class);
			RMMEndpointsServiceImpl rmmEndpointService=new RMMEndpointsServiceImpl();
			Map responseMap = rmmEndpointService.updateEndpointsCount(requestMap);
			logger.log(Level.INFO, "Request object for update endpoints API"+requestMap.toString());
			JSONObject jsonObject=CommonUtil.mapToJSONObject(responseMap);
			logger.log(Level.INFO, "Reponse object for update endpoints API"+jsonObject.toString());
			response.setContentType("application/managedEndpoints.v1+json");
			PrintWriter out = response.getWriter();
			out.println(jsonObject);
			out.flush();
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * The body must hold a string productTag and a boolean isCustomerDeleted, or the JSON
	 * accessors throw and the catch swallows the error. Counts are computed and stored first,
	 * deleted customers' counts are removed only afterwards, and the license usage read last
	 * reflects both changes. No content type is set here.
	 */
	public String setManagedEndpointsCount(HttpServletRequest request,HttpServletResponse response) throws IOException{
		logger.log(Level.INFO,"Resetting the managed endpoint of DC");
		try {
			InputStream inputStreamRequest = request.getInputStream();
			String requestText = RmmAdsUtil.getString(inputStreamRequest);
			JSONObject requestJSON = new JSONObject(requestText);
			String productTag = (String) requestJSON.get("productTag");
			Boolean isCustomerDeleted = requestJSON.getBoolean("isCustomerDeleted");
			Map detailsMap = RMMLicenseUtil.getManagedEndpointsCount(productTag,requestJSON);
			RMMLicenseUtil.setManagedEndpointsCount(detailsMap, productTag);
			if(isCustomerDeleted){
				RMMManagedEndpoints.removeDeletedCustomersCount();
			}
			RMMLicenseServiceImpl licenseService=new RMMLicenseServiceImpl();
			Map responseMap = licenseService.getLicenseUsageDetails();
			logger.log(Level.INFO, "Response object for update endpoints API"+responseMap.toString());
			JSONObject jsonObject=CommonUtil.mapToJSONObject(responseMap);
			PrintWriter out = response.getWriter();
			out.println(jsonObject);
			out.flush();
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return null;
		
	}
	
	/**
	 * Lines are joined with no separator, so a body of "a" and "b" on two lines becomes "ab". The
	 * reader uses the platform default charset, and closing it also closes the given stream. A
	 * read failure is rethrown as a plain Exception that keeps only the message.
	 */
	public static String getString(InputStream is) throws Exception{
		BufferedReader br = null;
		StringBuilder content=new StringBuilder();
		try{
			br = new BufferedReader(new InputStreamReader(is));
			String line = null;
			while ((line = br.readLine()) != null){
				content.append(line);
			}
		}catch (Exception e){
			throw new Exception(e.getMessage());
		}finally {
			try {
				if(br!=null){
					br.close();
				}
			} catch (Exception ex){
				logger.log(Level.INFO," ",ex);
			}
		}
		return content.toString();
	}	
}
