/*
 * Holds one shipper attached to an order: id, picture URL, name, email, phone, rating, forward
 * price, face id, and a position split into Lng and Lat, with plain getter/setter pairs. It is
 * Serializable so an Order holding it can be serialized, and TakingShipper extends it with hub
 * details.
 */
package com.ss.app.smartshipapp.objects;

import java.io.Serializable;

public class SubShipper implements Serializable {
    private long ShipperId;
    private String PictureUrl;
    private String Name;
    private String Email;
    private String Phone;
    private float Rate;
    /**
     * ForwardPrice is a float kept apart from Rate; nothing in this class ties it to Order's
     * prices.
     */
    private float ForwardPrice;
    private String FaceId;
    private double Lng;
    private double Lat;

    public long getShipperId() {
        return ShipperId;
    }

    public void setShipperId(long shipperId) {
        ShipperId = shipperId;
    }

    public String getPictureUrl() {
        return PictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        PictureUrl = pictureUrl;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        Email = email;
    }

    public String getPhone() {
        return Phone;
    }

    public void setPhone(String phone) {
        Phone = phone;
    }

    public float getRate() {
        return Rate;
    }

    public void setRate(float rate) {
        Rate = rate;
    }

    public float getForwardPrice() {
        return ForwardPrice;
    }

    public void setForwardPrice(float forwardPrice) {
        ForwardPrice = forwardPrice;
    }

    public String getFaceId() {
        return FaceId;
    }

    public void setFaceId(String faceId) {
        FaceId = faceId;
    }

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
}
