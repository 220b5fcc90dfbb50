/*
 * Holds a summary of one shipped order (its id, the order amount, the shipping fee and the shipped
 * time as text), each field behind a plain getter/setter pair.
 */
package com.ss.app.smartshipapp.objects;

public class OrderHistory {

    /**
     * An int id, narrower than the long id that Order uses.
     */
    private int OrderId;
    private float Amount;
    private float ShipFee;
    private String ShippedTime;


    public int getOrderId() {
        return OrderId;
    }

    public void setOrderId(int orderId) {
        OrderId = orderId;
    }

    public float getAmount() {
        return Amount;
    }

    public void setAmount(float amount) {
        Amount = amount;
    }

    public float getShipFee() {
        return ShipFee;
    }

    public void setShipFee(float shipFee) {
        ShipFee = shipFee;
    }

    public String getShippedTime() {
        return ShippedTime;
    }

    public void setShippedTime(String shippedTime) {
        ShippedTime = shippedTime;
    }
}
