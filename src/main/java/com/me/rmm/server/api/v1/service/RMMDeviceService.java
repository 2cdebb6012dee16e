/*
 * Gathers one page of managed devices from three products (UEM computers, MDM devices and
 * OpManager devices) and merges them into one response for a customer. getAllDeviceList normalizes
 * the paging values and calls the three fetchers in a fixed order. It turns each empty result into
 * a SERVER_NOT_REACHABLE marker. Each fetcher catches its failures and returns an empty map, so
 * one failing product does not stop the others. The page count comes from the largest product
 * total, so later pages may hold rows for some products only.
 */
package com.me.rmm.server.api.v1.service;

import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.persistence.DataAccessException;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.msp.core.CustomerUtil;
import com.me.dc.som.api.v1.service.SoMComputerServiceImpl;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.rmm.ads.api.RestAPI;
import com.me.rmm.ads.util.AdsCommonUtilExtn;
import com.me.rmm.server.util.OpMUtil;
import com.me.rmm.util.CommonUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class RMMDeviceService {
    private static Logger logger = Logger.getLogger("RMMLogger");

    /**
     * Keys shared by the count map and the details map, one per product.
     */
    public static final String UEM_DEVICES="uemDevices";
    public static final String MDM_DEVICES="mdmDevices";
    public static final String OPM_DEVICES="opmDevices";

    /**
     * API name passed with the DC product id to RestAPI.execute in getMDMDeviceList.
     */
    public static final String GET_MDM_ENDPOINT_DETAILS="GET_MDM_ENDPOINT_DETAILS";

    /**
     * To get all the managed devices in all the products.
     * @param pageNo pageNo
     * @param size size
     * @param loginID loginID
     * @param userID userID
     * @param customerID customerID
     * @return Managed Devices info
     */
    public Object getAllDeviceList(Integer pageNo,Integer size,Long loginID,Long userID,Long customerID) throws DataAccessException {

        // LinkedHashMap keeps insertion order, so the response lists its keys, and the products in
        // the order UEM, MDM, OpM.
        HashMap<String, Object> allDeviceMap = new LinkedHashMap<>();
        HashMap<String, Object> deviceCountMap = new LinkedHashMap<>();
        HashMap<String, Object> deviceDetailsMap=new LinkedHashMap<>();
        pageNo=(pageNo==null || pageNo<1)?1:pageNo;
        // The DC fetcher is given pageNo - 1 while the MDM and OpM fetchers get pageNo itself, so
        // page 3 becomes dcPageNo 2 and opmPageNo 3.
        int opmPageNo=pageNo;
        int dcPageNo=pageNo-1;
        size=(size==null || size<1)?25:size;
        // A count stays 0 for an unreachable product, so that product does not affect the page
        // total.
        int totalDCCount=0;
        int totalMDMCount=0;
        int totalOpMCount=0;

//        To get dc device count and list
        HashMap<String, Object> dcDeviceDetails=getDCDeviceList(customerID, userID,loginID,dcPageNo,size);
        // An empty map means the fetcher failed, so the count slot holds a string instead of a
        // number and no details key is added.
        if(dcDeviceDetails.isEmpty()){
            deviceCountMap.put(UEM_DEVICES,"SERVER_NOT_REACHABLE");
        }else {
            totalDCCount=(int)dcDeviceDetails.get("totalDCCount");
            deviceCountMap.put(UEM_DEVICES, totalDCCount);
            deviceDetailsMap.put(UEM_DEVICES,dcDeviceDetails.get("dcDeviceList"));
        }

//        To get mdm device count and list
        HashMap<String,Object> mdmDeviceDetails=getMDMDeviceList(customerID,pageNo,size);
        if(mdmDeviceDetails.isEmpty()){
            deviceCountMap.put(MDM_DEVICES,"SERVER_NOT_REACHABLE");
        }else {
            totalMDMCount=(int)mdmDeviceDetails.get("totalMDMCount");
            deviceCountMap.put(MDM_DEVICES, totalMDMCount);
            deviceDetailsMap.put(MDM_DEVICES, mdmDeviceDetails.get("mdmDeviceList"));
        }

//        To get opm device count and list
        HashMap<String,Object> opmDeviceDetails=getOpMDeviceList(customerID,opmPageNo,size);
        if(opmDeviceDetails.isEmpty()){
            deviceCountMap.put(OPM_DEVICES,"SERVER_NOT_REACHABLE");
        }else {
            totalOpMCount=(int)opmDeviceDetails.get("totalOpMCount");
            deviceCountMap.put(OPM_DEVICES, totalOpMCount);
            deviceDetailsMap.put(OPM_DEVICES, opmDeviceDetails.get("opmDeviceList"));
        }

//        calculating total page Number
        int maxEndpointCount=Math.max(Math.max(totalDCCount,totalMDMCount),totalOpMCount);
        // Example: counts 60, 10 and 0 with size 25 give a maximum of 60 and ceil(60/25) = 3
        // pages. With size 1 the maximum itself is the page count, which the division would also
        // give.
        int totalPages=(size==1)?maxEndpointCount:(int)Math.ceil((double)maxEndpointCount/size);

//        Returning errorMsg according to totalPage
        if(pageNo>totalPages){
            return (totalPages==0)? "NO_DEVICES_MANAGED":"INVALID_PAGE_NUMBER";
        }

        allDeviceMap.put("totalPages",totalPages);
        allDeviceMap.put("pageNo",pageNo);
        allDeviceMap.put("deviceCount",deviceCountMap);
        allDeviceMap.put("deviceDetails",deviceDetailsMap);

        return allDeviceMap;
    }

    /**
     * To get the mdm device list and count
     * @param customerID customerID
     * @param pageNo pageNo
     * @param size size
     * @return mdm device details
     */
    public HashMap<String,Object> getMDMDeviceList(Long customerID,int pageNo,int size){
        RestAPI restAPI=new RestAPI();
        Properties headerParams=new Properties();
        HashMap<String,Object> mdmDeviceDetails=new HashMap<>();
        List<HashMap<String,String>> mdmDeviceList=new ArrayList<>();

        // Scopes the MDM request to the customer through the X-Customer header.
        headerParams.setProperty("X-Customer",customerID.toString());
        try {

            Long dcProductId=AdsCommonUtilExtn.getProductIdByTagName("DC");
            Object mdmResponseJSON = restAPI.execute(dcProductId,GET_MDM_ENDPOINT_DETAILS, new Properties(), headerParams);
            // The reply is cast to a JSONObject whose devices entry converts to a list of string
            // maps. A failed cast or a missing entry lands in the catch and yields the empty map.
            Map mdmResponseMap=CommonUtil.jsonObjectToMap((JSONObject) mdmResponseJSON);
            ArrayList<HashMap<String, String>> tempList= (ArrayList<HashMap<String, String>>) mdmResponseMap.get("devices");
            // Only entries whose managed_status equals "2" are kept and counted. The whole list is
            // fetched and paged here in memory, and an entry without managed_status makes the
            // whole fetch fail.
            List<HashMap<String, String>> mdmResponseList = tempList.stream().filter(map -> map.get("managed_status").equals("2")).collect(Collectors.toList());
            int totalMDMCount= mdmResponseList.size();

            // Takes the slice for this one-based page: pageNo 2 with size 25 covers indices 25 to
            // 49 and stops early at totalMDMCount. A page past the end gives an empty list while
            // the count is still reported.
            for (int i = (pageNo - 1) * (size); i < (pageNo * (size))&& i< totalMDMCount; i++) {
                String deviceType;
                // Maps the device_type code to a category label, and unknown codes become Others.
                // A missing device_type makes the switch throw, which the catch turns into an
                // empty result.
                switch (mdmResponseList.get(i).get("device_type")) {
                    case "1":
                        deviceType= "Mobile";
                        break;
                    case "2":
                        deviceType= "Tablet";
                        break;
                    case "3":
                        deviceType= "Laptop";
                        break;
                    case "4":
                        deviceType= "Desktop";
                        break;
                    case "5":
                        deviceType= "TV";
                        break;
                    default:
                        deviceType= "Others";
                        break;
                }
                // The label is written into the response entry itself, which is then added to the
                // page list.
                mdmResponseList.get(i).put("category",deviceType);
                mdmDeviceList.add(mdmResponseList.get(i));
            }

            mdmDeviceDetails.put("totalMDMCount",totalMDMCount);
            mdmDeviceDetails.put("mdmDeviceList",mdmDeviceList);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting mdm device details", e);
        }
        return mdmDeviceDetails;
    }

    /**
     * To get dc device list and count
     * @param customerID customerID
     * @param userID userID
     * @param loginID loginID
     * @param dcPageNo dcPageNo
     * @param size size
     * @return dc device details
     */
    public HashMap<String,Object> getDCDeviceList(Long customerID,Long userID,Long loginID,int dcPageNo,int size){
        // Builds the filter {filterBy: [{isManaged: true}]} sent with the managed-computers
        // request.
        HashMap<String,List<HashMap<String,String>>> filterMap=new HashMap<>();
        HashMap<String,Object> dcDeviceDetails=new HashMap<>();
        List<HashMap<String,String>> filterDataList=new ArrayList<>();
        HashMap<String,String> filterDataMap=new HashMap<>();
        filterDataMap.put("isManaged","true");
        filterDataList.add(filterDataMap);
        filterMap.put("filterBy",filterDataList);
        SoMComputerServiceImpl soMComputerService=new SoMComputerServiceImpl();
        CustomerUtil customerUtil=new CustomerUtil();
        List<HashMap<String,String>> dcDeviceList=new ArrayList<>();
        int totalDCCount=0;
        try {
            // getAllDeviceList passes pageNo - 1 as dcPageNo, and the value is forwarded
            // unchanged.
            Map dcResponseObject = soMComputerService.getManagedComputersPost(filterMap, userID, loginID, customerID, dcPageNo, size);
            Collection<Map> computerDetailsCollection=(Collection<Map>) dcResponseObject.get("computersInfo");
            // The total comes from a separate count call rather than from the page response, so it
            // counts all of the customer's managed computers, not just this page.
            totalDCCount=customerUtil.getManagedComputerCount(customerID);

            // A null computersInfo gives an empty list, with the count still set.
            if(computerDetailsCollection!=null){
                for(Object computerDetail: computerDetailsCollection){
                    dcDeviceList.add((HashMap<String, String>) computerDetail);
                }
            }
        } catch (DCAPIException | QueryConstructionException | SQLException e) {
            // Only these three checked exceptions are handled here. Unchecked ones, such as a
            // failed cast, propagate to getAllDeviceList.
            logger.log(Level.SEVERE, "Error in getting uem device details", e);
            // The empty map marks the product as unreachable.
            return dcDeviceDetails;
        }

        // Both keys are put only after the calls succeeded.
        dcDeviceDetails.put("totalDCCount",totalDCCount);
        dcDeviceDetails.put("dcDeviceList",dcDeviceList);

        return dcDeviceDetails;
    }

    /**
     * To get OpManager device list and count
     * @param customerID customerID
     * @param opmPageNo opmPageNo
     * @param size size
     * @return OpManager device details
     */
    public HashMap<String,Object> getOpMDeviceList(Long customerID,int opmPageNo,int size){
        HashMap<String,Object> opmDeviceDetails=new HashMap<>();

        try {
            Long opmProductId = AdsCommonUtilExtn.getProductIdByTagName("OpManager");
            // The OpManager customer is found through the customer's name, not its id.
            String customerName = CustomerInfoUtil.getInstance().getCustomerName(customerID);
            Long opmCustomerID = OpMUtil.getOpMCustomerIdFromName(customerName);
            // When the lookup returns -2, no request is made and the empty map is returned, which
            // getAllDeviceList reports as SERVER_NOT_REACHABLE.
            if (opmCustomerID != -2) {
                Map opmResponseMap = OpMUtil.getOpMDeviceDetailsByPageNumber(opmCustomerID, opmProductId, opmPageNo, size, false);
                // rows holds the page of devices and records holds the total count, both fetched
                // with the one-based opmPageNo.
                List<HashMap<String,String>> opmDeviceList=(ArrayList<HashMap<String, String>>) opmResponseMap.get("rows");
                int totalOpMCount= (int) opmResponseMap.get("records");

                opmDeviceDetails.put("totalOpMCount",totalOpMCount);
                opmDeviceDetails.put("opmDeviceList",opmDeviceList);
            }
        }catch (Exception e){
            // Any failure, including a cast error on rows or records, leaves the map empty.
            logger.log(Level.SEVERE, "Error in getting opm device details", e);
        }

        return opmDeviceDetails;
    }
}
