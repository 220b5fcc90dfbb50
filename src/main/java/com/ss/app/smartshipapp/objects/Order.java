/*
 * Holds one delivery order as a plain data object: status and category codes, the money amounts,
 * the pickup and drop-off addresses with their coordinates, and the seller, shipper and
 * sub-shipper details attached to it. Most members are getter/setter pairs that store or return a
 * field unchanged. The real logic is in four places. categoryFromId turns a category number into a
 * localized label. getFromPlace and getToPlace build Place objects from the stored address fields.
 * getPlaceFromStringAddress parses the text that Place#getAddressStringToSave writes. A Parcel
 * constructor restores a fixed subset of the fields in a set order.
 */
package com.ss.app.smartshipapp.objects;

import android.content.Context;
import android.os.Parcel;

import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.utils.Constants;

import java.io.Serializable;

/**
 * Serializable, so every non-transient object field must itself be serializable for Java
 * serialization to succeed; String, SubShipper and TakingShipper (through SubShipper) all are.
 */
public class Order implements Serializable {

    /**
     * The status codes run from 0 to 5, with -1 set apart from them; setStatus stores any int, so
     * nothing in this class keeps Status inside this range.
     */
    public static final int ORDER_STATUS_ALL = -1;
    public static final int ORDER_STATUS_WAITING = 0;
    public static final int ORDER_STATUS_READY = 1;
    public static final int ORDER_STATUS_SHIPPING = 2;
    public static final int ORDER_STATUS_SHIPPED = 3;
    public static final int ORDER_STATUS_DELETED = 4;
    public static final int ORDER_STATUS_BREAK = 5;

    /**
     * Category codes 1 to 7, read by categoryFromId; several codes share one label there, so the
     * number carries more detail than the text shown for it.
     */
    public static final int CATEGORY_QUANAO = 1;
    public static final int CATEGORY_MYPHAM = 2;
    public static final int CATEGORY_DOANUONG = 3;
    public static final int CATEGORY_DEVO = 4;
    public static final int CATEGORY_CONGKENH = 5;
    public static final int CATEGORY_KHAC = 6;
    public static final int CATEGORY_URGENT = 7;

    private long OrderId;
    private int Status;
    /**
     * Kept apart from Status; no code in this class derives one from the other.
     */
    private int PrivateStatus;
    private String Title;
    private String Description;
    private String FromAddress;
    private String ToAddress;
    private String ReceiverPhone;
    /**
     * Money values are floats and carry float rounding; Amount and DeliveryFee are stored
     * separately and never combined in this class.
     */
    private float Amount;
    private float DeliveryFee;
    /**
     * The deadline and the other time fields are kept as the strings received, with no parsing or
     * format check in this class.
     */
    private String Deadline;
    private String ReceiverName;
    /**
     * The Category text and CategoryId are independent: setting one does not update the other, and
     * categoryFromId builds a label from an id without touching Category.
     */
    private String Category;
    private int CategoryId;
    private String ShipperName;
    private String ShipperEmail;
    private String ShipperPhone;
    private String ShipperPictureUrl;
    private float ShipperRate;
    private String SellerName;
    private String SellerEmail;
    private String SellerPhone;
    private String SellerPictureUrl;
    private float SellerRate;
    private String AcceptedTime;
    private int BrokenBy;
    private String BrokenTime;
    private String DeliverTime;
    private long SellerId;
    private long ShipperId;
    private String PictureUrl;
    /**
     * These coordinates pair with FromAddDetail and ToAddDetail; getFromPlace and getToPlace treat
     * a null detail together with exactly 0 latitude and 0 longitude as no place at all.
     */
    private double FromLat;
    private double ToLat;
    private double FromLng;
    private double ToLng;
    private String FromAddDetail;
    private String ToAddDetail;
    private int Views;
    private float BidPrice;
    private int Waittings;
    private float Distance;
    /**
     * The Parcel constructor does not read the fields from here down, so an order rebuilt from a
     * Parcel keeps their default values (0, false or null).
     */
    private double ShipperLng;
    private double ShipperLat;
    private int ShipperType;
    private String CanceledReason;
    private boolean IsVerified;
    /**
     * Both helper objects are held by reference: the setters store the given instance, and the
     * getters return that same instance.
     */
    private SubShipper ChildShipper;
    private TakingShipper TakingShipper;
    private String SellerFaceId;
    private String ShipperFaceId;
    private boolean HasVerifyImage;
    private String VerifyImageUrl;
    private int FavoriteType;
    private String CreatedTime;

    public long getOrderId() {
        return OrderId;
    }

    public void setOrderId(long orderId) {
        OrderId = orderId;
    }

    public int getStatus() {
        return Status;
    }

    public void setStatus(int status) {
        Status = status;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public String getFromAddress() {
        return FromAddress;
    }

    public void setFromAddress(String fromAddress) {
        FromAddress = fromAddress;
    }

    public String getToAddress() {
        return ToAddress;
    }

    public void setToAddress(String toAddress) {
        ToAddress = toAddress;
    }

    public String getReceiverPhone() {
        return ReceiverPhone;
    }

    public void setReceiverPhone(String receiverPhone) {
        ReceiverPhone = receiverPhone;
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

    public String getDeadline() {
        return Deadline;
    }

    public void setDeadline(String deadline) {
        Deadline = deadline;
    }

    public String getShipperName() {
        return ShipperName;
    }

    public void setShipperName(String shipperName) {
        ShipperName = shipperName;
    }

    public String getShipperEmail() {
        return ShipperEmail;
    }

    public void setShipperEmail(String shipperEmail) {
        ShipperEmail = shipperEmail;
    }

    public String getShipperPhone() {
        return ShipperPhone;
    }

    public void setShipperPhone(String shipperPhone) {
        ShipperPhone = shipperPhone;
    }

    public String getShipperPictureUrl() {
        return ShipperPictureUrl;
    }

    public void setShipperPictureUrl(String shipperPictureUrl) {
        ShipperPictureUrl = shipperPictureUrl;
    }

    public float getShipperRate() {
        return ShipperRate;
    }

    public void setShipperRate(float shipperRate) {
        ShipperRate = shipperRate;
    }

    public String getSellerName() {
        return SellerName;
    }

    public void setSellerName(String sellerName) {
        SellerName = sellerName;
    }

    public String getSellerEmail() {
        return SellerEmail;
    }

    public void setSellerEmail(String sellerEmail) {
        SellerEmail = sellerEmail;
    }

    public String getSellerPhone() {
        return SellerPhone;
    }

    public void setSellerPhone(String sellerPhone) {
        SellerPhone = sellerPhone;
    }

    public String getSellerPictureUrl() {
        return SellerPictureUrl;
    }

    public void setSellerPictureUrl(String sellerPictureUrl) {
        SellerPictureUrl = sellerPictureUrl;
    }

    public float getSellerRate() {
        return SellerRate;
    }

    public void setSellerRate(float sellerRate) {
        SellerRate = sellerRate;
    }

    public String getAcceptedTime() {
        return AcceptedTime;
    }

    public void setAcceptedTime(String acceptedTime) {
        AcceptedTime = acceptedTime;
    }

    public int getBrokenBy() {
        return BrokenBy;
    }

    public void setBrokenBy(int brokenBy) {
        BrokenBy = brokenBy;
    }

    public String getBrokenTime() {
        return BrokenTime;
    }

    public void setBrokenTime(String brokenTime) {
        BrokenTime = brokenTime;
    }

    public String getDeliverTime() {
        return DeliverTime;
    }

    public void setDeliverTime(String deliverTime) {
        DeliverTime = deliverTime;
    }

    public int getPrivateStatus() {
        return PrivateStatus;
    }

    public void setPrivateStatus(int privateStatus) {
        PrivateStatus = privateStatus;
    }

    public long getShipperId() {
        return ShipperId;
    }

    public void setShipperId(long shipperId) {
        ShipperId = shipperId;
    }

    public long getSellerId() {
        return SellerId;
    }

    public void setSellerId(long sellerId) {
        SellerId = sellerId;
    }

    /**
     * Maps a category code to a display label from the app's string resources and uses the context
     * only for that lookup; codes that share a case share a label, so 2 and 4 both give
     * R.string.normal.
     */
    public static String categoryFromId(int id, Context context) {
        switch (id) {
            case CATEGORY_QUANAO:
            case CATEGORY_MYPHAM:
            case CATEGORY_DOANUONG:
            case CATEGORY_DEVO:
                // Codes 1 to 4 all fall through to this one label.
                return context.getString(R.string.normal);
            case CATEGORY_CONGKENH:
                return context.getString(R.string.cong_kenh);
            // Codes 6 and 7 share the urgent label.
            case CATEGORY_KHAC:
            case CATEGORY_URGENT:
                return context.getString(R.string.urgent);
            default:
                // Any other id, including 0 or a negative value, returns an empty string rather
                // than null.
                return "";
        }
    }

    public String getReceiverName() {
        return ReceiverName;
    }

    public void setReceiverName(String receiverName) {
        ReceiverName = receiverName;
    }

    public String getPictureUrl() {
        return PictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        PictureUrl = pictureUrl;
    }

    public String getCategory() {
        return Category;
    }

    public void setCategory(String category) {
        Category = category;
    }

    public int getCategoryId() {
        return CategoryId;
    }

    public void setCategoryId(int categoryId) {
        CategoryId = categoryId;
    }

    /**
     * convert a string made by Place#getAddressStringToSave back to a place object
     */
    public static Place getPlaceFromStringAddress(String s) {
        // String.split treats the separator constant as a regular expression and drops trailing
        // empty pieces; s must not be null.
        String[] arrString = s.split(Constants.SPECIAL_CHARACTER_TO_DIVIDE_LOCATION);
        // Fewer than three pieces yields null, and any pieces past the third are ignored.
        if (arrString.length >= 3) {
            Place place = new Place();
            place.setName(arrString[0]);
            // The vicinity is taken as written, so a Place saved with a null Vicinity comes back
            // with the text "null".
            place.setVicinity(arrString[1]);
            // The third piece holds latitude then longitude joined by a comma, so "10.5,106.7"
            // sets latitude 10.5 and longitude 106.7; a piece with no comma throws
            // ArrayIndexOutOfBoundsException, and non-numeric text throws NumberFormatException.
            String[] arrLatLng = arrString[2].split(",");
            place.setLatitude(Double.parseDouble(arrLatLng[0]));
            place.setLongitude(Double.parseDouble(arrLatLng[1]));

            return place;
        } else {
            return null;
        }
    }

    public double getFromLat() {
        return FromLat;
    }

    public void setFromLat(double fromLat) {
        FromLat = fromLat;
    }

    public double getToLat() {
        return ToLat;
    }

    public void setToLat(double toLat) {
        ToLat = toLat;
    }

    public double getFromLng() {
        return FromLng;
    }

    public void setFromLng(double fromLng) {
        FromLng = fromLng;
    }

    public double getToLng() {
        return ToLng;
    }

    public void setToLng(double toLng) {
        ToLng = toLng;
    }

    public String getFromAddDetail() {
        return FromAddDetail;
    }

    public void setFromAddDetail(String fromAddDetail) {
        FromAddDetail = fromAddDetail;
    }

    public String getToAddDetail() {
        return ToAddDetail;
    }

    public void setToAddDetail(String toAddDetail) {
        ToAddDetail = toAddDetail;
    }

    /**
     * Builds a new Place on each call, using FromAddress as the name, FromAddDetail as the
     * vicinity, and FromLat and FromLng as the position.
     */
    public Place getFromPlace() {
        // Returns null only when all three are unset, meaning a null detail and both coordinates
        // exactly 0; a null detail at lat 0, lng 105.8 still returns a Place, and so does a
        // non-null detail at 0,0.
        if (FromAddDetail == null && FromLat == 0 && FromLng == 0) {
            return null;
        } else {
            Place place = new Place();
            place.setName(FromAddress);
            place.setVicinity(FromAddDetail);
            place.setLatitude(FromLat);
            place.setLongitude(FromLng);

            return place;
        }
    }

    /**
     * Same rule as getFromPlace, applied to ToAddress, ToAddDetail, ToLat and ToLng.
     */
    public Place getToPlace() {
        if (ToAddDetail == null && ToLat == 0 && ToLng == 0) {
            return null;
        } else {
            Place place = new Place();
            place.setName(ToAddress);
            place.setVicinity(ToAddDetail);
            place.setLatitude(ToLat);
            place.setLongitude(ToLng);

            return place;
        }
    }

    /**
     * Restores 37 fields one after another in a fixed order and with fixed types, so whatever
     * wrote the Parcel must put the values in exactly this sequence; one value out of place shifts
     * every field read after it.
     */
    protected Order(Parcel in) {
        OrderId = in.readLong();
        Status = in.readInt();
        PrivateStatus = in.readInt();
        Title = in.readString();
        Description = in.readString();
        FromAddress = in.readString();
        ToAddress = in.readString();
        ReceiverPhone = in.readString();
        Amount = in.readFloat();
        DeliveryFee = in.readFloat();
        Deadline = in.readString();
        ReceiverName = in.readString();
        Category = in.readString();
        CategoryId = in.readInt();
        ShipperName = in.readString();
        ShipperEmail = in.readString();
        ShipperPhone = in.readString();
        ShipperPictureUrl = in.readString();
        ShipperRate = in.readFloat();
        SellerName = in.readString();
        SellerEmail = in.readString();
        SellerPhone = in.readString();
        SellerPictureUrl = in.readString();
        SellerRate = in.readFloat();
        AcceptedTime = in.readString();
        BrokenBy = in.readInt();
        BrokenTime = in.readString();
        DeliverTime = in.readString();
        SellerId = in.readLong();
        ShipperId = in.readLong();
        PictureUrl = in.readString();
        // The coordinates are read as FromLat, ToLat, FromLng, ToLng, interleaving origin and
        // destination instead of grouping each point.
        FromLat = in.readDouble();
        ToLat = in.readDouble();
        FromLng = in.readDouble();
        ToLng = in.readDouble();
        FromAddDetail = in.readString();
        ToAddDetail = in.readString();
    }

    public double getShipperLng() {
        return ShipperLng;
    }

    public void setShipperLng(double shipperLng) {
        ShipperLng = shipperLng;
    }

    public double getShipperLat() {
        return ShipperLat;
    }

    public void setShipperLat(double shipperLat) {
        ShipperLat = shipperLat;
    }

    public float getDistance() {
        return Distance;
    }

    public void setDistance(float distance) {
        Distance = distance;
    }

    public int getViews() {
        return Views;
    }

    public void setViews(int views) {
        Views = views;
    }

    public float getBidPrice() {
        return BidPrice;
    }

    public void setBidPrice(float bidPrice) {
        BidPrice = bidPrice;
    }

    public int getWaittings() {
        return Waittings;
    }

    public void setWaittings(int waittings) {
        Waittings = waittings;
    }

    /**
     * ChildShipper is typed SubShipper, and TakingShipper is a subclass of it, so a TakingShipper
     * instance can also be stored here.
     */
    public SubShipper getChildShipper() {
        return ChildShipper;
    }

    public void setChildShipper(SubShipper childShipper) {
        ChildShipper = childShipper;
    }

    public String getShipperFaceId() {
        return ShipperFaceId;
    }

    public void setShipperFaceId(String shipperFaceId) {
        ShipperFaceId = shipperFaceId;
    }

    public String getSellerFaceId() {
        return SellerFaceId;
    }

    public void setSellerFaceId(String sellerFaceId) {
        SellerFaceId = sellerFaceId;
    }

    public TakingShipper getTakingShipper() {
        return TakingShipper;
    }

    public void setTakingShipper(TakingShipper takingShipper) {
        TakingShipper = takingShipper;
    }

    public boolean isVerified() {
        return IsVerified;
    }

    public void setVerified(boolean verified) {
        IsVerified = verified;
    }

    public String getCanceledReason() {
        return CanceledReason;
    }

    public void setCanceledReason(String canceledReason) {
        CanceledReason = canceledReason;
    }

    public int getShipperType() {
        return ShipperType;
    }

    public void setShipperType(int shipperType) {
        ShipperType = shipperType;
    }

    /**
     * The boolean accessors drop the Is prefix on their setters, for example HasVerifyImage is
     * written by setHasVerifyImage and IsVerified by setVerified.
     */
    public boolean isHasVerifyImage() {
        return HasVerifyImage;
    }

    public void setHasVerifyImage(boolean hasVerifyImage) {
        HasVerifyImage = hasVerifyImage;
    }

    public String getVerifyImageUrl() {
        return VerifyImageUrl;
    }

    public void setVerifyImageUrl(String verifyImageUrl) {
        VerifyImageUrl = verifyImageUrl;
    }

    public int getFavoriteType() {
        return FavoriteType;
    }

    public void setFavoriteType(int favoriteType) {
        FavoriteType = favoriteType;
    }

    public String getCreatedTime() {
        return CreatedTime;
    }

    public void setCreatedTime(String createdTime) {
        CreatedTime = createdTime;
    }
}
