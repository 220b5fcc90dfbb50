/*
 * Describes one shipper found near a location: its position and distance, profile text, display
 * name and rating, order and rating counts, verification flags, phone, the FbId string and an
 * array of UserImage objects. Every member except toString is a getter/setter pair that stores or
 * returns its field unchanged, so the values are only as consistent as whatever filled them in.
 */
package com.ss.app.smartshipapp.objects;

import com.ss.app.smartshipapp.model.UserImage;

public class ShipperNearBy {
    private String Description;
    private float Distance;
    private String UpdatedTime;
    /**
     * Latitude and Longitude are floats here, unlike the doubles in Place and Order, so they hold
     * about seven significant digits; widening them to double keeps that precision but does not
     * add more.
     */
    private float Latitude;
    private String ShortDesc;
    private float Longitude;
    /**
     * UserId is an int, while the shipper ids in Shipper and SubShipper are longs.
     */
    private int UserId;
    private String DisplayName;
    private float Rate;
    /**
     * The boolean flags use is-named getters and setters without the Is prefix, so IsShownBefore
     * is read by isShownBefore and written by setShownBefore.
     */
    private boolean IsSsEmployee;
    private String PictureUrl;
    private int TotalOrders;
    private int TotalRates;
    private boolean IsVerifiedEmail;
    private boolean IsVerifiedPhone;
    private boolean IsLinkedFacebook;
    private String PhoneNumber;
    private boolean IsShownBefore;
    private UserImage[] Images;
    private String FbId;

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public float getDistance() {
        return Distance;
    }

    public void setDistance(float distance) {
        Distance = distance;
    }

    public String getUpdatedTime() {
        return UpdatedTime;
    }

    public void setUpdatedTime(String updatedTime) {
        UpdatedTime = updatedTime;
    }

    public float getLatitude() {
        return Latitude;
    }

    public void setLatitude(float latitude) {
        Latitude = latitude;
    }

    public String getShortDesc() {
        return ShortDesc;
    }

    public void setShortDesc(String shortDesc) {
        ShortDesc = shortDesc;
    }

    public float getLongitude() {
        return Longitude;
    }

    public void setLongitude(float longitude) {
        Longitude = longitude;
    }

    public int getUserId() {
        return UserId;
    }

    public void setUserId(int userId) {
        UserId = userId;
    }

    public String getDisplayName() {
        return DisplayName;
    }

    public void setDisplayName(String displayName) {
        DisplayName = displayName;
    }

    public float getRate() {
        return Rate;
    }

    public void setRate(float rate) {
        Rate = rate;
    }

    /**
     * Lists only the first nine fields, from Description to Rate, under the fixed label
     * "ClassPojo". The flags, counts, phone, picture, images and FbId do not appear, so two
     * objects can print the same text yet differ.
     */
    @Override
    public String toString() {
        return "ClassPojo [Description = " + Description + ", Distance = " + Distance + ", UpdatedTime = " + UpdatedTime + ", Latitude = " + Latitude + ", ShortDesc = " + ShortDesc + ", Longitude = " + Longitude + ", UserId = " + UserId + ", DisplayName = " + DisplayName + ", Rate = " + Rate + "]";
    }

    public boolean isSsEmployee() {
        return IsSsEmployee;
    }

    public void setSsEmployee(boolean ssEmployee) {
        IsSsEmployee = ssEmployee;
    }

    public String getPictureUrl() {
        return PictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        PictureUrl = pictureUrl;
    }

    public int getTotalOrders() {
        return TotalOrders;
    }

    public void setTotalOrders(int totalOrders) {
        TotalOrders = totalOrders;
    }

    public int getTotalRates() {
        return TotalRates;
    }

    public void setTotalRates(int totalRates) {
        TotalRates = totalRates;
    }

    public boolean isVerifiedEmail() {
        return IsVerifiedEmail;
    }

    public void setVerifiedEmail(boolean verifiedEmail) {
        IsVerifiedEmail = verifiedEmail;
    }

    public boolean isVerifiedPhone() {
        return IsVerifiedPhone;
    }

    public void setVerifiedPhone(boolean verifiedPhone) {
        IsVerifiedPhone = verifiedPhone;
    }

    public boolean isLinkedFacebook() {
        return IsLinkedFacebook;
    }

    public void setLinkedFacebook(boolean linkedFacebook) {
        IsLinkedFacebook = linkedFacebook;
    }

    public String getPhoneNumber() {
        return PhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        PhoneNumber = phoneNumber;
    }

    public boolean isShownBefore() {
        return IsShownBefore;
    }

    public void setShownBefore(boolean shownBefore) {
        IsShownBefore = shownBefore;
    }

    /**
     * Returns the stored array itself, not a copy, so changes to its elements show up in this
     * object; the field starts as null until set.
     */
    public UserImage[] getImages() {
        return Images;
    }

    /**
     * Keeps a reference to the caller's array, so later changes the caller makes to it are visible
     * here.
     */
    public void setImages(UserImage[] images) {
        Images = images;
    }

    public String getFbId() {
        return FbId;
    }

    public void setFbId(String fbId) {
        FbId = fbId;
    }
}
