package com.me.rmm.server.api.v1.factory;

import com.me.rmm.common.api.exception.RMMException;

import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

public interface RMMRemoteOfficeService {

    /**
     * Parent-product customer ids are Strings here, while remote office ids and the OpManager
     * customer id are Longs.
     */
    Response getRemoteOfficeDetails(Long remoteOfficeId,String customerId) throws RMMException;
    Response createRemoteOffice(String customerId,Map props) throws RMMException;
    Response updateRemoteOffice(String customerId, Long remoteOfficeId, Map props) throws RMMException;
    Response deleteRemoteOffice(String customerId, Long remoteOfficeId) throws RMMException;
    Response getRemoteOfficeSummary(Long remoteOfficeId, String customerId) throws RMMException;
    Response getProbeDetails(String scheme, Long remoteOfficeId, String dcCustomerId, Long opmCustomerId) throws RMMException;
    Response getProbeExeDownloadInfo() throws RMMException;
    /**
     * Unlike the other methods, this returns Object rather than Response. Paging is by pageNo
     * and pageSize, sorting is passed as plain strings and searching as lists of keys and values.
     */
    Object getMonitoringEndpointList(List searchKeyList, List searchValueList, String sortColumn, String sortType, Integer pageNo, Integer pageSize, Long opmCustomerId, String remoteOfficeName,String customerName) throws RMMException;
}
