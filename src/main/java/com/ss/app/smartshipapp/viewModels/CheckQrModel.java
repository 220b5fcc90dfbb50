/*
 * Holds one integer order id behind a plain getter and setter.
 */
package com.ss.app.smartshipapp.viewModels;

public class CheckQrModel {
    private int OrderId;

    public int getOrderId() {
        return OrderId;
    }

    public void setOrderId(int orderId) {
        OrderId = orderId;
    }
}
