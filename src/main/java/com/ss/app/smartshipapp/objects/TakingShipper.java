/*
 * Extends SubShipper with a hub address and hub latitude and longitude, and inherits its shipper
 * fields and Serializable status, so Order can hold it either as TakingShipper or as ChildShipper.
 */
package com.ss.app.smartshipapp.objects;

public class TakingShipper extends SubShipper {
    private String HubAddress;
    private double HubLat;
    private double HubLng;

    public String getHubAddress() {
        return HubAddress;
    }

    public void setHubAddress(String hubAddress) {
        HubAddress = hubAddress;
    }

    public double getHubLat() {
        return HubLat;
    }

    public void setHubLat(double hubLat) {
        HubLat = hubLat;
    }

    public double getHubLng() {
        return HubLng;
    }

    public void setHubLng(double hubLng) {
        HubLng = hubLng;
    }
}
