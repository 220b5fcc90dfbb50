package com.ss.app.smartshipapp.objects;

import java.io.Serializable;

/**
 * Serializable with no serialVersionUID, so field changes stop earlier serialized copies from
 * being read.
 */
public class Notification implements Serializable {
	
	/*ID của 1 thông báo*/
	private int Id;
	
	/*Thời gian tạo*/
	private String CreatedDate;
	
	/*ID đơn hàng / Tin đăng*/
	private long OrderId;
	
	/*Nội dung thông báo*/
	private String Message;
	
	/*Loại thông báo*/
	private int MessageType;

	public int getMessageType() {
		return MessageType;
	}

	public void setMessageType(int messageType) {
		MessageType = messageType;
	}

	public String getMessage() {
		return Message;
	}

	public void setMessage(String message) {
		Message = message;
	}

	/**
	 * OrderId is long here while CreditHistory uses int for its OrderId.
	 */
	public long getOrderId() {
		return OrderId;
	}

	public void setOrderId(long orderId) {
		OrderId = orderId;
	}

	public String getCreatedDate() {
		return CreatedDate;
	}

	public void setCreatedDate(String createdDate) {
		CreatedDate = createdDate;
	}

	public int getId() {
		return Id;
	}

	public void setId(int id) {
		Id = id;
	}
	
	
}
