package com.ss.app.smartshipapp.objects;

import com.google.android.gms.maps.model.LatLng;

public class AutoCompletePlace {
	
	/*Id của nơi này trên google*/
	private String PlaceId;
	
	/*Tên đường hoặc tên cửa hàng ...*/
	private String PrimaryText;
	
	/*Tên phường/ quận / Thành phố ...*/
	private String SecondText;
	
	/*Toạ độ google (lat, lng)*/
	private LatLng LatLng;

	public String getPlaceId() {
		return PlaceId;
	}

	public void setPlaceId(String placeId) {
		PlaceId = placeId;
	}

	public String getPrimaryText() {
		return PrimaryText;
	}

	public void setPrimaryText(String primaryText) {
		PrimaryText = primaryText;
	}

	public String getSecondText() {
		return SecondText;
	}

	public void setSecondText(String secondText) {
		SecondText = secondText;
	}

	/**
	 * Type written fully qualified, since the field LatLng shares the simple name of the imported
	 * class.
	 */
	public com.google.android.gms.maps.model.LatLng getLatLng() {
		return LatLng;
	}

	/**
	 * Keeps the reference given; null is accepted and returned unchanged by getLatLng.
	 */
	public void setLatLng(com.google.android.gms.maps.model.LatLng latLng) {
		LatLng = latLng;
	}
}
