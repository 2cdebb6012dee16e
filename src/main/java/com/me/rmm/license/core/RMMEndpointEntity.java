/*
 * Keeps per-customer endpoint tallies: three fixed product counters plus a map holding one count
 * per add-on that RMMAddonsProvider reports as count based. The constructor zeroes every counter
 * and seeds the map from the add-on list, and the setters can add further keys later. The
 * add-methods apply signed deltas and clamp the result at zero, while the setters overwrite
 * values. The map is typed with Object values, but its readers cast each value back to Long.
 */
package com.me.rmm.license.core;

import com.me.rmm.license.addons.provider.RMMAddonsProvider;

import java.util.HashMap;
import java.util.Map;

public class RMMEndpointEntity {

    private String customerName;
    private Long dcEndpointsCount;
    private Long mdmEndpointsCount;
    private Long opmEndpointsCount;
    /**
     * Values are held as Long despite the Object type; getAllAddonEndpointsCount,
     * getAddonEndpointsCount and addAddonEndpointCount all cast them to Long.
     */
    private Map<String, Object> addonEndpointsCountMap;

    public RMMEndpointEntity(String customerName) {
        this.customerName = customerName;
        this.dcEndpointsCount = 0L;
        this.mdmEndpointsCount = 0L;
        this.opmEndpointsCount = 0L;
        this.addonEndpointsCountMap = new HashMap<>();
        // Only count-based add-ons get a zero entry; others stay absent, so getAddonEndpointsCount
        // returns null for them.
        RMMAddonsProvider.getAddonsList().stream().forEach(addonName -> {
            if (RMMAddonsProvider.getAddonImpl(addonName).isCountBased()) {
                this.addonEndpointsCountMap.put(addonName, 0L);
            }
        });
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public Long getDcEndpointsCount() {
        return dcEndpointsCount;
    }

    public void setDcEndpointsCount(Long dcEndpointsCount) {
        this.dcEndpointsCount = dcEndpointsCount;
    }

    public Long getMdmEndpointsCount() {
        return mdmEndpointsCount;
    }

    public void setMdmEndpointsCount(Long mdmEndpointsCount) {
        this.mdmEndpointsCount = mdmEndpointsCount;
    }

    public Long getOpmEndpointsCount() {
        return opmEndpointsCount;
    }

    public void setOpmEndpointsCount(Long opmEndpointsCount) {
        this.opmEndpointsCount = opmEndpointsCount;
    }

    public Map<String, Object> getAddonEndpointsCountMap() {
        return addonEndpointsCountMap;
    }

    /**
     * Merges rather than replaces: each value is turned into a Long through toString, so an
     * Integer 5 or the string "5" both become 5L, and keys missing from countMap keep their
     * current counts.
     */
    public void setAddonEndpointsCountMap(Map<String, Object> countMap) {
        for (String addonName : countMap.keySet()) {
            Long addonCount = Long.valueOf(countMap.get(addonName).toString());
            this.addonEndpointsCountMap.put(addonName, addonCount);
        }
    }

    public Long getAllAddonEndpointsCount() {
        return addonEndpointsCountMap.values().stream().mapToLong(addonCount -> (Long) addonCount).sum();
    }
    
    public Long getAddonEndpointsCount(String addonName) {
        return (Long) addonEndpointsCountMap.get(addonName);
    }
    
    public void setAddonEndpointsCount(String addonName, Long endpointsCount) {
        this.addonEndpointsCountMap.put(addonName, endpointsCount);
    }
    
    public void setAllAddonEndpointsCount(Long defaultValue) {
        // Overwrites the value of every existing key; no keys are added or removed.
        this.addonEndpointsCountMap.replaceAll((addonName, endpointsCount) -> defaultValue);
    }

    public void addAddonEndpointCount(String addonName, Long count) {
        // An add-on with no entry gives a null currentCount, and unboxing it throws
        // NullPointerException.
        Long currentCount = (Long) this.addonEndpointsCountMap.get(addonName);
        Long updatedCount = currentCount + count;
        // A negative count decrements, and the result is floored at zero, e.g. a current 3 plus -5
        // stores 0 rather than -2.
        if (updatedCount < 0) {
            updatedCount = 0L;
        }
        this.addonEndpointsCountMap.put(addonName, updatedCount);
    }
    
    public void addDcEndpointCount(Long count) {
        // Same floor as the add-on counts: 2 plus -4 leaves the counter at 0.
        this.dcEndpointsCount += count;
        if (this.dcEndpointsCount < 0) {
            this.dcEndpointsCount = 0L;
        }
    }

    public void addMdmEndpointCount(Long count) {
        this.mdmEndpointsCount += count;
        if (this.mdmEndpointsCount < 0) {
            this.mdmEndpointsCount = 0L;
        }
    }

    public void addOpmEndpointCount(Long count) {
        this.opmEndpointsCount += count;
        if (this.opmEndpointsCount < 0) {
            this.opmEndpointsCount = 0L;
        }
    }
}
