/*
 * Describes one shipper linked to an order: id, contact details, picture, rating, the time it was
 * called, its bid price, a face id and a shipper type, each behind a plain getter/setter pair.
 * Unlike SubShipper it is not Serializable, and it names its phone field PhoneNumber rather than
 * Phone.
 */
package com.ss.app.smartshipapp.objects;

public class Shipper {
    private long ShipperId;
    private String Name;
    private String Email;
    private String PhoneNumber;
    private String PictureUrl;
    private float Rate;
    /**
     * CalledTime is kept as the received string, with no parsing in this class.
     */
    private String CalledTime;
    /**
     * BidPrice is a float, the same type as Order's BidPrice field.
     */
    private float BidPrice;
    private String FaceId;
    /**
     * ShipperType is an int code with no constants defined in this class; Order keeps a field with
     * the same name and type.
     */
    private int ShipperType;

    public long getShipperId() {
        return ShipperId;
    }

    public void setShipperId(long shipperId) {
        ShipperId = shipperId;
    }

    public String getPhoneNumber() {
        return PhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        PhoneNumber = phoneNumber;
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

    public float getRate() {
        return Rate;
    }

    public void setRate(float rate) {
        Rate = rate;
    }

    public String getPictureUrl() {
        return PictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        PictureUrl = pictureUrl;
    }

    public String getCalledTime() {
        return CalledTime;
    }

    public void setCalledTime(String calledTime) {
        CalledTime = calledTime;
    }

    public float getBidPrice() {
        return BidPrice;
    }

    public void setBidPrice(float bidPrice) {
        BidPrice = bidPrice;
    }

    public String getFaceId() {
        return FaceId;
    }

    public void setFaceId(String faceId) {
        FaceId = faceId;
    }

    public int getShipperType() {
        return ShipperType;
    }

    public void setShipperType(int shipperType) {
        ShipperType = shipperType;
    }
}
