/*
 * Serializable value object for a reusable delivery order: item description and category, money
 * amounts, pickup and drop-off addresses with their coordinates, receiver contact, deadline and
 * flags. Fields are plain get/set pairs with no validation. The exceptions are getFromPlace and
 * getToPlace, which build a Place from an address string and its latitude/longitude, and return
 * null when both of those coordinates are zero.
 */
package com.ss.app.smartshipapp.objects;

import java.io.Serializable;

/**
 * Every field is a primitive or a String, so the default serialized form covers the whole state of
 * an instance.
 */
public class TemplateOrder implements Serializable {
	private int Id;
	private String Description;
	private int CategoryId;
	private String SuggestName;
	private float Amount;
	private float DeliveryFee;
	private String FromAddress;
	private String ToAddress;
	private float ToLat;
	private float FromLat;
	private float ToLng;
	private float FromLng;
	private float Distance;
	private String ReceiverName;
	private String ReceiverPhone;
	private byte FavoriteType;
	private boolean IsAdminOrder;
	private boolean UseAsTemplate;
	/**
	 * Deadline is kept as raw text; nothing here parses it or checks its format.
	 */
	private String Deadline;

	public int getId() {
		return Id;
	}

	public void setId(int id) {
		Id = id;
	}

	public String getSuggestName() {
		return SuggestName;
	}

	public void setSuggestName(String suggestName) {
		SuggestName = suggestName;
	}

	public float getAmount() {
		return Amount;
	}

	public void setAmount(float amount) {
		Amount = amount;
	}

	public float getDeliveryFee() {
		return DeliveryFee;
	}

	public void setDeliveryFee(float deliveryFee) {
		DeliveryFee = deliveryFee;
	}

	public float getToLat() {
		return ToLat;
	}

	public void setToLat(float toLat) {
		ToLat = toLat;
	}

	public float getFromLat() {
		return FromLat;
	}

	public void setFromLat(float fromLat) {
		FromLat = fromLat;
	}

	public float getToLng() {
		return ToLng;
	}

	public void setToLng(float toLng) {
		ToLng = toLng;
	}

	public float getFromLng() {
		return FromLng;
	}

	public void setFromLng(float fromLng) {
		FromLng = fromLng;
	}

	public String getToAddress() {
		return ToAddress;
	}

	public void setToAddress(String toAddress) {
		ToAddress = toAddress;
	}

	public String getFromAddress() {
		return FromAddress;
	}

	public void setFromAddress(String fromAddress) {
		FromAddress = fromAddress;
	}

	public float getDistance() {
		return Distance;
	}

	public void setDistance(float distance) {
		Distance = distance;
	}

	public int getCategoryId() {
		return CategoryId;
	}

	public void setCategoryId(int categoryId) {
		CategoryId = categoryId;
	}

	public String getReceiverName() {
		return ReceiverName;
	}

	public void setReceiverName(String receiverName) {
		ReceiverName = receiverName;
	}

	public String getReceiverPhone() {
		return ReceiverPhone;
	}

	public void setReceiverPhone(String receiverPhone) {
		ReceiverPhone = receiverPhone;
	}

	public String getDeadline() {
		return Deadline;
	}

	public void setDeadline(String deadline) {
		Deadline = deadline;
	}

	/**
	 * A new Place is built on every call, so changing the returned object does not alter this
	 * order. Later changes to FromAddress or the coordinates are not reflected in a Place already
	 * returned.
	 */
	public Place getFromPlace() {
		// Only exactly (0, 0) counts as no pickup point: lat 0 with lng 105.8 still yields a
		// Place, while 0/0 returns null, so callers must null-check.
		if (FromLat == 0 && FromLng == 0) {
			return null;
		}
		Place mPlace = new Place();
		mPlace.setName(FromAddress);
		mPlace.setLatitude(FromLat);
		mPlace.setLongitude(FromLng);
		return mPlace;
	}

	public Place getToPlace() {
		// The destination follows the same rule: ToLat and ToLng both at 0 give null. Otherwise
		// the name is taken from ToAddress, even if that is null.
		if (ToLat == 0 && ToLng == 0) {
			return null;
		}
		Place mPlace = new Place();
		mPlace.setName(ToAddress);
		mPlace.setLatitude(ToLat);
		mPlace.setLongitude(ToLng);
		return mPlace;
	}

	public String getDescription() {
		return Description;
	}

	public void setDescription(String description) {
		Description = description;
	}

	public boolean isAdminOrder() {
		return IsAdminOrder;
	}

	public void setAdminOrder(boolean adminOrder) {
		IsAdminOrder = adminOrder;
	}

	public boolean isUseAsTemplate() {
		return UseAsTemplate;
	}

	public void setUseAsTemplate(boolean useAsTemplate) {
		UseAsTemplate = useAsTemplate;
	}

	public byte getFavoriteType() {
		return FavoriteType;
	}

	public void setFavoriteType(byte favoriteType) {
		FavoriteType = favoriteType;
	}


}
