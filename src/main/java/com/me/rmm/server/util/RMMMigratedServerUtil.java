/*
 * Command-line tool that starts the standalone persistence layer and then records a migrated
 * server's settings in the database. main opens the connection, writes RmmParams flags, and
 * rewrites each integrated product's host, port and protocol from ADSProductDetails.xml using the
 * local host name. It then exits the JVM. The helpers use the persistence obtained from
 * CommonUtil, so startServer must run before any of them.
 */
package com.me.rmm.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.StandAlonePersistence;
import com.adventnet.tools.prevalent.ConsoleOut;
import com.manageengine.ads.fw.util.CommonUtil;
import com.me.devicemanagement.framework.server.util.DMSecurityUtil;
import com.me.devicemanagement.onpremise.start.util.DCLogUtil;

import java.io.File;
import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RMMMigratedServerUtil extends StandAlonePersistence{
	
	private static Logger logger = Logger.getLogger(RMMMigratedServerUtil.class.getName());
	
	public RMMMigratedServerUtil() {
		DCLogUtil.initLogger();
		logger.log(Level.INFO, "Initializing DB Connection. Please wait...");
		ConsoleOut.println("\nInitializing DB Connection. Please wait...");
		
	}
	
	/**
	 * System.exit ends the process with status 0 once the updates return, whether or not they
	 * succeeded, because updateDefaultProductHostFromBat catches its own errors. Only a
	 * startServer failure escapes main.
	 */
	public static void main(String[] args) throws Exception {
		RMMMigratedServerUtil rmmMigratedServerUtil = new RMMMigratedServerUtil();
		rmmMigratedServerUtil.startServer();

		updateDefaultProductHostFromBat();
		System.exit(0);
		
	}
	
	@Override
	public void startServer() throws Exception {
		try {
			logger.log(Level.INFO, "Inside Start Server method");
			ConsoleOut.println("Inside Start Server method");
			super.startServer();
		} catch (Exception e) {
			throw e;
		}
	}
	
	public static void updateDefaultProductHostFromBat() {
		
		try {
		// The three steps run in this order. The helpers log and swallow their own errors, so
		// Migrated_Server is still set to true when the host update failed.
		saveOrUpdateRmmParam("UPDATE_DEFAULT_INTEGRATION_SETTINGS", "true", true);     
		updateDefaultProductHost();
		saveOrUpdateRmmParam("Migrated_Server", "true", true);
		ConsoleOut.println("Migration details are updated in DB");
		}
		catch (Exception e) {
			ConsoleOut.println("Problem in ADSService:updateProductHostFromBat:"+e.getMessage());
		}
		
	}
	
	/**
	 * Upserts one RmmParams row keyed by PARAM_NAME. An existing row, the first if several match,
	 * is overwritten; otherwise a new row is inserted. isActive false stores ACTIVE as D instead
	 * of Y. Database errors are logged, not thrown.
	 */
	private static void saveOrUpdateRmmParam(String key,String value,Boolean isActive){
		Persistence persistence = CommonUtil.getPersistence();
		Criteria criteria = new Criteria(new Column("RmmParams", "PARAM_NAME"),key,QueryConstants.EQUAL);

		try {
			DataObject dataObject = persistence.get("RmmParams", criteria);
			Row row = new Row("RmmParams");
			if (!dataObject.isEmpty()) {
				row = dataObject.getFirstRow("RmmParams");
			}
			row.set("ACTIVE", (isActive)?"Y":"D");
			row.set("PARAM_NAME",  key);
			row.set("PARAM_VALUE", value);
			row.set("MODIFIED_TIME", System.currentTimeMillis());
			if (!dataObject.isEmpty()) {
				dataObject.updateRow(row);
				persistence.update(dataObject);
			} else {
				dataObject.addRow(row);
				persistence.add(dataObject);
			}
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, "Exception in saving RmmParams. Key=" + key, e);
		}
	}
	
	private static void updateDefaultProductHost(){
		logger.log(Level.INFO, "Inside update host name method..");
		try {
		String serverHome = System.getProperty("server.home");
		File inputFile = new File(serverHome + File.separator + "conf/RMM/ADSProductDetails.xml");
		if(inputFile.exists()){
		DocumentBuilder dBuilder	= DMSecurityUtil.getDocumentBuilder();
		Document doc 				= dBuilder.parse(inputFile);
		doc.getDocumentElement().normalize();
		NodeList nList 				= doc.getElementsByTagName("ADSProductDetails");
		  for(int temp = 0; temp < nList.getLength(); temp++){
			Node nNode 				= nList.item(temp);
			if (nNode.getNodeType() == Node.ELEMENT_NODE) {
				Element eElement	= (Element) nNode;
				logger.log(Level.INFO, eElement.toString());
				String productName 	= eElement.getAttribute("INTEGRATED_PRODUCT_NAME");
				String port 		= eElement.getAttribute("PORT");
				String protocol 	= eElement.getAttribute("PROTOCOL");
				// A PORT attribute that is not a number throws here. The single outer catch then
				// stops processing of every remaining product element.
				int portNumber		= Integer.parseInt(port);
				logger.log(Level.INFO, "product : " + productName + " port number : " + port);
				
				// The same lowercased local host name is used for every product. A name that is
				// empty or the literal text null leaves both RMM_SERVER_HOST and the product row
				// unchanged.
				String hostName = InetAddress.getLocalHost().getHostName().toLowerCase();
				
				if (!hostName.isEmpty() && !hostName.equalsIgnoreCase("null")) {

					saveOrUpdateRmmParam("RMM_SERVER_HOST",hostName,true);
					
					// The database row is matched by the element's INTEGRATED_PRODUCT_NAME, and
					// only its first match is updated. PROTOCOL is stored lowercased, so HTTPS
					// becomes https.
					DataObject dataObject	 = CommonUtil.getPersistence().get("ADSProductDetails", new Criteria(new Column("ADSProductDetails", "INTEGRATED_PRODUCT_NAME"),productName,QueryConstants.EQUAL));
					Row adsProductDetails = dataObject.getFirstRow("ADSProductDetails");
					adsProductDetails.set("PROTOCOL",protocol.toLowerCase());
					adsProductDetails.set("HOST",hostName);
					adsProductDetails.set("PORT",portNumber);
					dataObject.updateRow(adsProductDetails);
					CommonUtil.getPersistence().update(dataObject);
				}
			}
		  }
		  }
		}
	    catch (Exception e) {
			logger.log(Level.SEVERE,"Problem in ADSService:updateProductHost:"+e.getMessage(),e);
    }
		
	}

}
