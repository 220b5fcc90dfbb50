/*
 * Wraps a reply with a success flag, a logout flag, a message text and a typed payload in Data.
 */
package com.ss.app.smartshipapp.objects;

public class MessageBase<T>{
	private boolean IsSuccess;
	private boolean IsLogout;
	private String Message;
	/**
	 * Stays null until set; each caller picks T for its kind of reply.
	 */
	private T Data;
	
	public boolean isSuccess() {
		return IsSuccess;
	}
	public void setIsSuccess(boolean isSuccess) {
		IsSuccess = isSuccess;
	}
	public boolean isLogout() {
		return IsLogout;
	}
	public void setIsLogout(boolean isLogout) {
		IsLogout = isLogout;
	}
	
	public String getMessage() {
		return Message;
	}
	public void setMessage(String message) {
		Message = message;
	}
	
	public T getData() {
		return Data;
	}
	public void setData(T data) {
		Data = data;
	}
}
