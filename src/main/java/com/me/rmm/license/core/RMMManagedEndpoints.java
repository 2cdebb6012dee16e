/*
 * Keeps an in-memory tally of endpoint counts per customer in a static list of RMMEndpointEntity
 * objects, split into DC, MDM and OpManager counts plus named addon counts. updateEndpointsCount
 * adds or subtracts deltas, and setEndpointsCount overwrites values. Both create a customer's
 * entity the first time its name appears. The getTotal methods sum those counts across all
 * customers or for one customer. The remove methods prune or zero entries for customers missing
 * from the customer list or from an endpoint list, all working on the one shared static list that
 * getRmmEndpointEntities exposes directly.
 */
package com.me.rmm.license.core;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

public class RMMManagedEndpoints {
	protected static Logger logger = Logger.getLogger("RMMLogger");

	protected static int managedEndpointsCount = 0;
	protected static int dcEndpointsCount = 0;
	protected static int opmEndpointsCount = 0;
	public static final int MANAGED = 1;
	public static final int UNMANAGED = 0;
	
	protected static boolean isEndpointLimitExceeded = false;
	
	/**
	 * Customer names are matched exactly (case-sensitive) when the update and set methods decide
	 * whether to add a new entity.
	 */
	private static List<RMMEndpointEntity> rmmEndpointEntities=new ArrayList<RMMEndpointEntity>();
	
	/**
	 * Applies each map's endpointsCount as a delta: MANAGED adds it and any other status subtracts
	 * it. A non-empty addonName sends the delta only to that addon and skips the product counts.
	 * Otherwise DC with endpointType 101 or 201 goes to the DC or MDM count, and OpManager goes to
	 * the OpManager count. Other tags or types change nothing but still create the customer's
	 * entity, and a null productTag does nothing.
	 */
	public static void updateEndpointsCount(int managedStatus, String productTag, String addonName, List<Map<String, Object>> endpointsList, Long endpointType) {
		
		if(productTag != null) {
			endpointsList.stream().forEach(e-> {
				String customerName = (String) e.get("customerName");
				// Any value whose text parses as a long is accepted; anything else throws
				// NumberFormatException out of the loop.
				Long count = Long.valueOf(e.get("endpointsCount").toString());
				
				// Negative counts are clamped to zero before the sign is applied: -5 becomes 0,
				// while 12 with UNMANAGED becomes -12.
				Long endpointsCount= (count<0) ? 0 : count;
				Supplier<Stream<RMMEndpointEntity>> streamSupplier =()-> rmmEndpointEntities.stream();

                // Adds the entity first so the filter below always finds at least one match for
                // this customer.
                if (streamSupplier.get().filter(x -> x.getCustomerName().equals(customerName)).count() <= 0) {
                	rmmEndpointEntities.add(new RMMEndpointEntity(customerName));
                }

                streamSupplier.get().filter(x -> x.getCustomerName().equals(customerName)).forEach(y-> {
                		if(addonName != null && !addonName.isEmpty()) {
                			y.addAddonEndpointCount(addonName,
                              ((managedStatus == MANAGED) ? endpointsCount : (0-endpointsCount)));
                		}else if(productTag.equals("DC")) {
                				if(endpointType.toString().equalsIgnoreCase("101")) {
                					y.addDcEndpointCount((managedStatus == MANAGED) ? endpointsCount : (0-endpointsCount));
                				}else if(endpointType.toString().equalsIgnoreCase("201")) {
                					y.addMdmEndpointCount((managedStatus == MANAGED) ? endpointsCount : (0-endpointsCount));
                				}
                        }else if(productTag.equals("OpManager")) {
                        	y.addOpmEndpointCount((managedStatus == MANAGED) ? endpointsCount : (0-endpointsCount));
                        }
					});
				
                streamSupplier.get().close();
			});
		}
	}
	
	/**
	 * Works like updateEndpointsCount but overwrites the product count instead of adding to it,
	 * still negating it when the status is not MANAGED. Addon counts from the optional addons list
	 * are set as given, with no clamping or negation, whatever the productTag.
	 */
	public static void setEndpointsCount(int managedStatus, String productTag, List<Map<String, Object>> endpointsList, Long endpointType) {
		
		if(productTag != null) {
			endpointsList.stream().forEach(e-> {
				String customerName = (String) e.get("customerName");
				Long count = Long.valueOf(e.get("endpointsCount").toString());
				
				Long endpointsCount= (count<0) ? 0 : count;
				List<Map> addonDetails = (List) e.get("addons");
				Supplier<Stream<RMMEndpointEntity>> streamSupplier =()-> rmmEndpointEntities.stream();

                if (streamSupplier.get().filter(x -> x.getCustomerName().equals(customerName)).count() <= 0) {
                	rmmEndpointEntities.add(new RMMEndpointEntity(customerName));
                }
                
                streamSupplier.get().filter(x -> x.getCustomerName().equals(customerName)).forEach(y-> {
                		if(productTag.equals("DC")) {
            				if(endpointType.toString().equalsIgnoreCase("101")) {
            					y.setDcEndpointsCount((managedStatus == MANAGED) ? endpointsCount : (0-endpointsCount));
            				}else if(endpointType.toString().equalsIgnoreCase("201")) {
            					y.setMdmEndpointsCount((managedStatus == MANAGED) ? endpointsCount : (0-endpointsCount));
            				}
            			}else if(productTag.equals("OpManager")) {
            				y.setOpmEndpointsCount((managedStatus == MANAGED) ? endpointsCount : (0-endpointsCount));
            			}
                		if(addonDetails != null && !addonDetails.isEmpty()) {
	                		 addonDetails.stream().forEach(addonMap-> {
	                			String addonName = addonMap.get("addonName").toString();
	                			Long addonCount = Long.valueOf(addonMap.get("endpointsCount").toString());
	                			y.setAddonEndpointsCount(addonName,addonCount);
	                		});
                		}
				});
                streamSupplier.get().close();
			});
		}
	}
		
	/**
	 * Sums DC, MDM and OpManager counts over all customers; addon counts are not included and are
	 * totalled by the addon methods.
	 */
	public static Long getTotalEndpoints() {
		return rmmEndpointEntities.stream().mapToLong(e->(e.getDcEndpointsCount()+e.getMdmEndpointsCount()+e.getOpmEndpointsCount())).sum();
	}
	
	public static Long getTotalDcEndpoints() {
		return rmmEndpointEntities.stream().mapToLong(e->e.getDcEndpointsCount()).sum();
	}
	
	public static Long getTotalMdmEndpoints() {
		return rmmEndpointEntities.stream().mapToLong(e->e.getMdmEndpointsCount()).sum();
	}
	
	public static Long getTotalOpmEndpoints() {
		return rmmEndpointEntities.stream().mapToLong(e->e.getOpmEndpointsCount()).sum();
	}
	
	public static Long getTotalAddonEndpoints(String addonName) {
		return rmmEndpointEntities.stream().mapToLong(e->e.getAddonEndpointsCount(addonName)).sum();
	}
	
	public static Long getTotalAllAddonEndpoints() {
		return rmmEndpointEntities.stream().mapToLong(e->e.getAllAddonEndpointsCount()).sum();
	}
	
	/**
	 * The customer-name overloads compare case-sensitively; an unknown name gives 0.
	 */
	public static Long getTotalAllAddonEndpoints(String customerName) {
		return rmmEndpointEntities.stream().filter(e->e.getCustomerName().equals(customerName)).mapToLong(e->e.getAllAddonEndpointsCount()).sum();
	}
	
	public static Long getTotalEndpoints(String customerName) {
		return rmmEndpointEntities.stream().filter(e->e.getCustomerName().equals(customerName)).mapToLong(e->(e.getDcEndpointsCount()+e.getMdmEndpointsCount()+e.getOpmEndpointsCount())).sum();
	}
	
	public static Long getTotalDcEndpoints(String customerName) {
		return rmmEndpointEntities.stream().filter(e->e.getCustomerName().equals(customerName)).mapToLong(e->e.getDcEndpointsCount()).sum();
	}
	
	public static Long getTotalMdmEndpoints(String customerName) {
		return rmmEndpointEntities.stream().filter(e->e.getCustomerName().equals(customerName)).mapToLong(e->e.getMdmEndpointsCount()).sum();
	}
	
	public static Long getTotalOpmEndpoints(String customerName) {
		return rmmEndpointEntities.stream().filter(e->e.getCustomerName().equals(customerName)).mapToLong(e->e.getOpmEndpointsCount()).sum();
	}
	
	/**
	 * Returns the live list, not a copy, so callers such as removeDeletedCustomersCount change the
	 * shared state directly.
	 */
	public static List<RMMEndpointEntity> getRmmEndpointEntities(){
		return rmmEndpointEntities;
	}
	public static void setRmmEndpointEntities(List<RMMEndpointEntity> rmmEndpointEntities){
		RMMManagedEndpoints.rmmEndpointEntities = rmmEndpointEntities;
	}
	
	/**
	 * Drops the entity of each customer whose name matches no CUSTOMER_NAME in the customer info
	 * list, compared ignoring case. Any exception is logged and swallowed, leaving the removals
	 * made so far in place.
	 */
	public static void removeDeletedCustomersCount() {
		try {
			logger.log(Level.WARNING, "Removing deleted customer endpoints count from RMM");
			List<Properties> customerList = CustomerInfoUtil.getInstance().getCustomerInfoList();
			List<RMMEndpointEntity> rmmEndpointEntities = getRmmEndpointEntities();
			// Iterates over a copy because removing from the list being streamed would throw
			// ConcurrentModificationException.
			new ArrayList<RMMEndpointEntity>(rmmEndpointEntities).stream().forEach(e->{
				if(customerList.stream().noneMatch(s->s.get("CUSTOMER_NAME").toString().equalsIgnoreCase(e.getCustomerName()))) {
					rmmEndpointEntities.remove(e);
				}
			});
		}catch(Exception ex) {
			logger.log(Level.WARNING, "Exception while checking for deleted customers", ex);
		}
	}
	
	/**
	 * For each customer absent from endpointsList (compared ignoring case), resets the count
	 * selected by productTag and endpointType to zero and calls setAllAddonEndpointsCount with
	 * zero. The entity itself stays in the list, and customers present in endpointsList keep their
	 * counts.
	 */
	public static void removeUnManagedEndpointsCount(String productTag, List<Map<String, Object>> endpointsList, Long endpointType) {
		try {
			Long defaultValue = new Long(0);
			logger.log(Level.WARNING, "Removing unmanaged endpoints count from RMM");
			List<RMMEndpointEntity> rmmEndpointEntities = getRmmEndpointEntities();
			new ArrayList<RMMEndpointEntity>(rmmEndpointEntities).stream().forEach(e->{
				if(endpointsList.stream().noneMatch(s->s.get("customerName").toString().equalsIgnoreCase(e.getCustomerName()))) {
					if(productTag.equals("DC") ) {
	        			if(endpointType.toString().equalsIgnoreCase("101")){
	        					e.setDcEndpointsCount(defaultValue);
	        			}else if(endpointType.toString().equalsIgnoreCase("201")) {
	        					e.setMdmEndpointsCount(defaultValue);
	        			}
	        		}
	 				else if(productTag.equals("OpManager") ) {
	        					e.setOpmEndpointsCount(defaultValue);
	        					
	        		}
					e.setAllAddonEndpointsCount(defaultValue);
				}
				
			});
			
		}catch(Exception ex) {
			logger.log(Level.WARNING, "Exception while checking for unmanaged endpoints", ex);
		}
	}



	
}
