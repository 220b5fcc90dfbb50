/*
 * Stores one saved address: its coordinates as doubles, an address line with extra detail, and a
 * flag marking whether it is a start address.
 */
package com.ss.app.smartshipapp.objects;

public class FavoriteAddress {
	  private double Lng;
	  private double Lat;
	  private String Address;
	  private String AddressDetail;
	  /**
	   * Defaults to false, and its accessors drop the Is prefix, as isStartAddress and
	   * setStartAddress.
	   */
	  private boolean IsStartAddress;
	  
	public double getLng() {
		return Lng;
	}
	public void setLng(double lng) {
		Lng = lng;
	}
	public double getLat() {
		return Lat;
	}
	public void setLat(double lat) {
		Lat = lat;
	}
	public String getAddress() {
		return Address;
	}
	public void setAddress(String address) {
		Address = address;
	}
	public String getAddressDetail() {
		return AddressDetail;
	}
	public void setAddressDetail(String addressDetail) {
		AddressDetail = addressDetail;
	}
	public boolean isStartAddress() {
		return IsStartAddress;
	}
	public void setStartAddress(boolean isStartAddress) {
		IsStartAddress = isStartAddress;
	}
	  	  
}
