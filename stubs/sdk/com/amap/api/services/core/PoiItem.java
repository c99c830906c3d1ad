// Stand-in for AMap search SDK's com.amap.api.services.core.PoiItem.
package com.amap.api.services.core;

/**
 * Holds only these fields, whereas the SDK class also carries city, phone, distance and more.
 */
public class PoiItem {
    private String poiId;
    private LatLonPoint point;
    private String title;
    private String snippet;
    private String parkingType;

    public PoiItem(String poiId, LatLonPoint point, String title, String snippet) {
        this.poiId = poiId;
        this.point = point;
        this.title = title;
        this.snippet = snippet;
    }

    public String getPoiId() {
        return poiId;
    }

    public LatLonPoint getLatLonPoint() {
        return point;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setParkingType(String parkingType) {
        this.parkingType = parkingType;
    }

    public String getParkingType() {
        return parkingType;
    }
}
