/*
 * Plain holder for one order message: sender id and name, text, phone, creation time, feed id,
 * group id and name, order id, and three boolean flags. DbHandler.addFbOrder stores feed id,
 * sender id and name, message and phone. getAllFbOrders fills those five plus createdTime and sets
 * IsSave. The group fields, order id and the other flags are not touched by DbHandler.
 */
package com.ss.app.smartshipapp.model;

public class FbOrder {
    private String FbId,From,Message,PhoneNumber,CreatedTime,FeedId, GrId, GrName,OrderId;
    /**
     * The three flags start as false until a setter changes them.
     */
    private boolean IsSave,IsNew,IsSysten;

    public String getCreatedTime() {
        return CreatedTime;
    }

    public void setCreatedTime(String createdTime) {
        CreatedTime = createdTime;
    }

    public String getFrom() {
        return From;
    }

    public void setFrom(String from) {
        From = from;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }

    public String getPhoneNumber() {
        return PhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        PhoneNumber = phoneNumber;
    }

    public String getFbId() {
        return FbId;
    }

    public void setFbId(String fbId) {
        FbId = fbId;
    }

    public String getFeedId() {
        return FeedId;
    }

    public void setFeedId(String feedId) {
        FeedId = feedId;
    }

    public boolean isSave() {
        return IsSave;
    }

    public void setSave(boolean save) {
        IsSave = save;
    }

    public boolean isNew() {
        return IsNew;
    }

    public void setNew(boolean aNew) {
        IsNew = aNew;
    }

    public String getGrId() {
        return GrId;
    }

    public void setGrId(String grId) {
        GrId = grId;
    }

    public String getGrName() {
        return GrName;
    }

    public void setGrName(String grName) {
        GrName = grName;
    }

    public boolean getIsSysten() {
        return IsSysten;
    }

    /**
     * Takes a boxed Boolean and unboxes it into the primitive field, so passing null throws a
     * NullPointerException.
     */
    public void setIsSysten(Boolean isSysten) {
        IsSysten = isSysten;
    }

    public String getOrderId() {
        return OrderId;
    }

    public void setOrderId(String orderId) {
        OrderId = orderId;
    }
}
