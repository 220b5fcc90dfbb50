/*
 * Holds one linked partner account: its type code, login URL, auth token and registration flag.
 */
package com.ss.app.smartshipapp.objects;

public class EpartnerAccount {
	/**
	 * Type codes to compare against EpartnerType.
	 */
	public static byte KNO = 1;
	public static byte CRM = 2;
	
	private byte EpartnerType;
	private String LoginUrl;
	private String AuthToken;
	/**
	 * Boxed, so it stays null until set, unlike the primitive type field.
	 */
	private Boolean IsRegister;
	
	
	public byte getEpartnerType() {
		return EpartnerType;
	}
	public void setEpartnerType(byte epartnerType) {
		EpartnerType = epartnerType;
	}
	public String getLoginUrl() {
		return LoginUrl;
	}
	public void setLoginUrl(String loginUrl) {
		LoginUrl = loginUrl;
	}
	public String getAuthToken() {
		return AuthToken;
	}
	public void setAuthToken(String authToken) {
		AuthToken = authToken;
	}
	public Boolean getRegister() {
		return IsRegister;
	}
	public void setRegister(Boolean isRegister) {
		IsRegister = isRegister;
	}
}
