package com.me.rmm.server.api.v1.factory;

import com.me.rmm.common.api.exception.RMMException;

import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

public interface RMMRemoteOfficeService {

    /**
     * Customer ids are Strings here, while remote office and probe ids are Longs.
     */
    Response getRemoteOfficeDetails(Long remoteOfficeId,String customerId) throws RMMException;
    Response createRemoteOffice(String customId,Map props) throws RMMException;
    Response updateRemoteOffice(String customId, Long remoteOfficeId, Map props) throws RMMException;
    Response deleteRemoteOffice(String customId, Long remoteOfficeId) throws RMMException;
    Response getRemoteOfficeSummary(Long remoteOfficeId, String customId) throws RMMException;
    Response getProbeDetails(String customerId, Long remoteOfficeId, String probeName, Long probeId) throws RMMException;
    Response getProbeExeDownloadInfo() throws RMMException;
    /**
     * Unlike the other methods, this returns Object rather than Response. Paging is by startIndex
     * and limit, and sorting and searching are passed as plain strings.
     */
    Object getMonitoringEndpointList(List customerIds, List officeIds, String sortColumn, String sortType, Integer startIndex, Integer limit, Long count, String searchStr,String searchType) throws RMMException;
}
