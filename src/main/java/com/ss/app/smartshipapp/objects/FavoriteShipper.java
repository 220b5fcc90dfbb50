package com.ss.app.smartshipapp.objects;

import java.io.Serializable;

/**
 * Serializable with no serialVersionUID declared, so adding, removing or retyping fields changes
 * the computed ID and copies serialized before the change fail to deserialize. All fields are
 * strings or primitives, so default serialization covers every one.
 */
public class FavoriteShipper implements Serializable {
	//ID  Shipper
	private long ShipperId;
	
	//Tên Shipper
	private String Name;
	
	//Số điện thoại Shipper
	private String PhoneNumber;
	
	//Email Shipper
	private String Email;
	
	//Mô tả ngắn về Shipper
	private String ShortDesc;
	
	//Mô tả đầy đủ về Shipper
	private String Description;
	
	//tọa độ vĩ  độ Lat
	private float Lat;
	
	//tọa độ kinh  độ Lng
	private float Lng;
	
	//Địa chỉ Shipper
	private String Address;
	
	//Thời gian Checkin lần cuối
	private String CheckInAt;
	
	//Số lượt Rate
	private int TotalRates;
	
	//Tổng số đơn hàng
	private int TotalOrders;
	
	//Xác thực bằng Email
	private boolean IsVerifiedEmail;
	
	//Xác thực bằng SMS
	private boolean IsVerifiedPhone;
	
	//Kết nối đến Facebook
	private boolean IsLinkToFaceBook;
	
	//Ảnh đại diện
	private String PictureUrl;
	
	private String Number;
	
	private float Rate;

	public long getShipperId() {
		return ShipperId;
	}

	public void setShipperId(long shipperId) {
		ShipperId = shipperId;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public String getPhoneNumber() {
		return PhoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		PhoneNumber = phoneNumber;
	}

	public String getEmail() {
		return Email;
	}

	public void setEmail(String email) {
		Email = email;
	}

	public String getShortDesc() {
		return ShortDesc;
	}

	public void setShortDesc(String shortDesc) {
		ShortDesc = shortDesc;
	}

	public String getDescription() {
		return Description;
	}

	public void setDescription(String description) {
		Description = description;
	}

	public float getLat() {
		return Lat;
	}

	/**
	 * A double coordinate must be cast down, losing precision: near 105 degrees one float step is
	 * about 0.0000076 degrees, under one metre.
	 */
	public void setLat(float lat) {
		Lat = lat;
	}

	public float getLng() {
		return Lng;
	}

	public void setLng(float lng) {
		Lng = lng;
	}

	public String getAddress() {
		return Address;
	}

	public void setAddress(String address) {
		Address = address;
	}

	public String getCheckInAt() {
		return CheckInAt;
	}

	public void setCheckInAt(String checkInAt) {
		CheckInAt = checkInAt;
	}

	public int getTotalRates() {
		return TotalRates;
	}

	public void setTotalRates(int totalRates) {
		TotalRates = totalRates;
	}

	public int getTotalOrders() {
		return TotalOrders;
	}

	public void setTotalOrders(int totalOrders) {
		TotalOrders = totalOrders;
	}

	public boolean isVerifiedEmail() {
		return IsVerifiedEmail;
	}

	public void setVerifiedEmail(boolean isVerifiedEmail) {
		IsVerifiedEmail = isVerifiedEmail;
	}

	public boolean isVerifiedPhone() {
		return IsVerifiedPhone;
	}

	public void setVerifiedPhone(boolean isVerifiedPhone) {
		IsVerifiedPhone = isVerifiedPhone;
	}

	public boolean isLinkToFaceBook() {
		return IsLinkToFaceBook;
	}

	public void setLinkToFaceBook(boolean isLinkToFaceBook) {
		IsLinkToFaceBook = isLinkToFaceBook;
	}

	public String getPictureUrl() {
		return PictureUrl;
	}

	public void setPictureUrl(String pictureUrl) {
		PictureUrl = pictureUrl;
	}

	public float getRate() {
		return Rate;
	}

	/**
	 * Accepts any float, including negative or NaN; no range is enforced here.
	 */
	public void setRate(float rate) {
		Rate = rate;
	}

	public String getNumber() {
		return Number;
	}

	public void setNumber(String number) {
		Number = number;
	}
}
