/*
 * Holds one account's profile and settings: identity, contact and verification flags, rating and
 * credit, and server-supplied lists such as notifications, banks, budgets, groups and partner
 * accounts. Role checks compare UserType against the USER_TYPE constants. mergeNewProfile copies
 * an updated profile onto an existing instance without touching the token, id, role or lists.
 * getJsonProfilePost turns the editable text fields back into a JSON body nested under
 * "NewProfile".
 */
package com.ss.app.smartshipapp.objects;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
	/**
	 * Role codes held in UserType; isSeller and isShipper compare against these, so any other
	 * value, including the default 0, makes both return false.
	 */
	public static final int USER_TYPE_SELLER = 1;
	public static final int USER_TYPE_SHIPPER = 2;

	/**
	 * Codes for ShipperType; setShipperType stores any int without checking it against this set.
	 */
	public static final int SHIPPER_TYPE_NONE = 0;
	public static final int SHIPPER_TYPE_PARENT = 1;
	public static final int SHIPPER_TYPE_CHILD = 2;
	public static final int SHIPPER_TYPE_REQUESTED_TRUST = 3;

	public static final int FAVORITE_FRIEND_SHIPPER = 1;
	public static final int FAVORITE_TRUST_SHIPPER = 2;

	/**
	 * AuthToken is never changed by mergeNewProfile and is not written by getJsonProfilePost.
	 */
	private String AuthToken;
	private String DisplayName;
	private String Email;
	private String Phone;
	private float Rate;
	private int UserType;// 1 for seller; 2 for shipper
	private String OnlineTime;
	private String WorkingAddress;
	private String OfflineTime;
	private String Description;
	private String PictureUrl;
	private int TotalRecords;
	private long UserId;
	private int TotalOrders;
	private String Name;
	/**
	 * IsVerifiedEmail, IsVerifiedPhone and IsLinkedFacebook default to false. mergeNewProfile
	 * refreshes them, but getJsonProfilePost never sends them, so they change only from incoming
	 * User data.
	 */
	private boolean IsVerifiedEmail;
	private boolean IsVerifiedPhone;
	private boolean IsLinkedFacebook;
	private String FaceName;
	private String ShortDesc;
	/**
	 * Array fields here and below are stored and returned by reference. Setters keep the caller's
	 * array and getters hand back that same array, so edits to its elements show up in this User.
	 */
	private Notification[] Notifications;
	private KeyValuePair<String, String>[] SupportedBanks;
	private KeyValuePair<String, String>[] SupportedBudgets;
	private boolean IsLinkedEmail;
	private boolean IsInGroup;
	private String[] FbGroups;
	private String[] FbBlockUsers;
	private int VersionCodeNo;
	private String Number;
	private String EventCode;
	private int ShipperType;
	private double Credit;
	private String HotLine;
	private String SupportId;
	private String[] CancelReasons;
	private EpartnerAccount[] Accounts;
	private KeyValuePair<String,String>[] FbGroupPairs;

	public String getAuthToken() {
		return AuthToken;
	}

	public void setAuthToken(String authToken) {
		AuthToken = authToken;
	}

	public String getDisplayName() {
		return DisplayName;
	}

	public void setDisplayName(String displayName) {
		DisplayName = displayName;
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

	public int getUserType() {
		return UserType;
	}

	public void setUserType(int userType) {
		UserType = userType;
	}

	public String getOnlineTime() {
		return OnlineTime;
	}

	public void setOnlineTime(String onlineTime) {
		OnlineTime = onlineTime;
	}

	public String getWorkingAddress() {
		return WorkingAddress;
	}

	public void setWorkingAddress(String workingAddress) {
		WorkingAddress = workingAddress;
	}

	public String getOfflineTime() {
		return OfflineTime;
	}

	public void setOfflineTime(String offlineTime) {
		OfflineTime = offlineTime;
	}

	public String getDescription() {
		return Description;
	}

	public void setDescription(String description) {
		Description = description;
	}

	public String getPictureUrl() {
		return PictureUrl;
	}

	public void setPictureUrl(String pictureUrl) {
		PictureUrl = pictureUrl;
	}

	/**
	 * Copies fifteen profile fields from user onto this object, overwriting each one even when the
	 * incoming value is null or false. UserId, UserType, Rate, Credit, AuthToken and every array
	 * field keep their current values. A null user throws NullPointerException on the first
	 * getter.
	 */
	public void mergeNewProfile(User user) {
		setPictureUrl(user.getPictureUrl());
		setDisplayName(user.getDisplayName());
		setDescription(user.getDescription());
		setShortDesc(user.getShortDesc());
		setEmail(user.getEmail());
		setIsVerifiedEmail(user.isVerifiedEmail());
		setIsLinkedEmail(user.isLinkedEmail());
		setIsLinkedFacebook(user.isLinkedFacebook());
		setIsVerifiedPhone(user.isVerifiedPhone());
		setFaceName(user.getFaceName());
		setVersionCodeNo(user.getVersionCodeNo());
		setOfflineTime(user.getOfflineTime());
		setOnlineTime(user.getOnlineTime());
		setWorkingAddress(user.getWorkingAddress());
		setPhone(user.getPhone());
	}

	public boolean isSeller() {
		return UserType == USER_TYPE_SELLER;
	}

	public boolean isShipper() {
		return UserType == USER_TYPE_SHIPPER;
	}

	public int getTotalRecords() {
		return TotalRecords;
	}

	public void setTotalRecords(int totalRecords) {
		TotalRecords = totalRecords;
	}

	public long getUserId() {
		return UserId;
	}

	public void setUserId(long userId) {
		UserId = userId;
	}

	public int getTotalOrders() {
		return TotalOrders;
	}

	public void setTotalOrders(int totalOrders) {
		TotalOrders = totalOrders;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public boolean isVerifiedEmail() {
		return IsVerifiedEmail;
	}

	public void setIsVerifiedEmail(boolean isVerifiedEmail) {
		IsVerifiedEmail = isVerifiedEmail;
	}

	public boolean isVerifiedPhone() {
		return IsVerifiedPhone;
	}

	public void setIsVerifiedPhone(boolean isVerifiedPhone) {
		IsVerifiedPhone = isVerifiedPhone;
	}

	public boolean isLinkedFacebook() {
		return IsLinkedFacebook;
	}

	public void setIsLinkedFacebook(boolean isLinkedFacebook) {
		IsLinkedFacebook = isLinkedFacebook;
	}

	public String getFaceName() {
		return FaceName;
	}

	public void setFaceName(String faceName) {
		 FaceName = faceName;
	}

	public String getShortDesc() {
		return ShortDesc;
	}

	public void setShortDesc(String shortDesc) {
		ShortDesc = shortDesc;
	}

	public Notification[] getNotifications() {
		return Notifications;
	}

	public void setNotifications(Notification[] notifications) {
		Notifications = notifications;
	}

	public KeyValuePair<String, String>[] getSupportedBanks() {
		return SupportedBanks;
	}

	public void setSupportedBanks(KeyValuePair<String, String>[] supportedBanks) {
		SupportedBanks = supportedBanks;
	}

	public KeyValuePair<String, String>[] getSupportedBudgets() {
		return SupportedBudgets;
	}

	public void setSupportedBudgets(KeyValuePair<String, String>[] supportedBudgets) {
		SupportedBudgets = supportedBudgets;
	}

	public boolean isLinkedEmail() {
		return IsLinkedEmail;
	}

	public void setIsLinkedEmail(boolean isLinkedEmail) {
		IsLinkedEmail = isLinkedEmail;
	}

	public boolean isInGroup() {
		return IsInGroup;
	}

	public void setIsInGroup(boolean isInGroup) {
		IsInGroup = isInGroup;
	}

	public String[] getFbGroups() {
		return FbGroups;
	}

	public void setFbGroups(String[] fbGroups) {
		FbGroups = fbGroups;
	}

	public String[] getFbBlockUsers() {
		return FbBlockUsers;
	}

	public void setFbBlockUsers(String[] fbBlockUsers) {
		FbBlockUsers = fbBlockUsers;
	}

	public int getVersionCodeNo() {
		return VersionCodeNo;
	}

	public void setVersionCodeNo(int versionCodeNo) {
		VersionCodeNo = versionCodeNo;
	}

	public String getNumber() {
		return Number;
	}

	public void setNumber(String number) {
		Number = number;
	}

	public String getEventCode() {
		return EventCode;
	}

	public void setEventCode(String eventCode) {
		EventCode = eventCode;
	}

	public int getShipperType() {
		return ShipperType;
	}

	public void setShipperType(int shipperType) {
		ShipperType = shipperType;
	}

	public double getCredit() {
		return Credit;
	}

	public void setCredit(double credit) {
		Credit = credit;
	}

	public String getHotLine() {
		return HotLine;
	}

	public void setHotLine(String hotLine) {
		HotLine = hotLine;
	}

	public String getSupportId() {
		return SupportId;
	}

	public void setSupportId(String supportId) {
		SupportId = supportId;
	}

	public String[] getCancelReasons() {
		return CancelReasons;
	}

	public void setCancelReasons(String[] cancelReasons) {
		CancelReasons = cancelReasons;
	}

	public EpartnerAccount[] getAccounts() {
		return Accounts;
	}

	public void setAccounts(EpartnerAccount[] accounts) {
		Accounts = accounts;
	}

	/**
	 * Builds {"NewProfile": {...}} from eight text fields. A null field is sent as JSONObject.NULL
	 * rather than passed as null, because org.json's put with a null value removes the key; this
	 * way the key is kept, e.g. a null Email gives "Email":null inside NewProfile.
	 */
	public JSONObject getJsonProfilePost() {
		JSONObject post = new JSONObject();
		JSONObject profile = new JSONObject();
		try {
			profile.put("DisplayName", DisplayName == null ? JSONObject.NULL : DisplayName);
			profile.put("Email", Email == null ? JSONObject.NULL : Email);
			profile.put("Phone", Phone == null ? JSONObject.NULL : Phone);
			profile.put("Description", Description == null ? JSONObject.NULL : Description);
			profile.put("OnlineTime", OnlineTime == null ? JSONObject.NULL : OnlineTime);
			profile.put("OfflineTime", OfflineTime == null ? JSONObject.NULL : OfflineTime);
			profile.put("WorkingAddress", WorkingAddress == null ? JSONObject.NULL : WorkingAddress);
			profile.put("ShortDesc", ShortDesc == null ? JSONObject.NULL : ShortDesc);
			// The inner object is attached only after all eight puts succeed, so if one throws,
			// post comes back with no NewProfile key.
			post.put("NewProfile", profile);
		} catch (JSONException e) {
			// The JSONException is only printed. Callers still receive post, which may be empty,
			// so they must not assume NewProfile exists.
			e.printStackTrace();
		}
		return post;
	}

	/**
	 * FbGroupPairs is held apart from FbGroups. mergeNewProfile copies neither, so both must be
	 * set directly.
	 */
	public KeyValuePair<String, String>[] getFbGroupPairs() {
		return FbGroupPairs;
	}

	public void setFbGroupPairs(KeyValuePair<String, String>[] fbGroupPairs) {
		FbGroupPairs = fbGroupPairs;
	}
}
