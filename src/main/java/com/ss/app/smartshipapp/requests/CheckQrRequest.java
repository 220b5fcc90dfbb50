package com.ss.app.smartshipapp.requests;

import com.ss.app.smartshipapp.objects.RequestBase;

/** Body of TrustShipper/CheckQrCode; OrderId 0 = a scan not tied to an order. */
public class CheckQrRequest extends RequestBase {
    private String QrCode;
    private long OrderId;

    public void setQrCode(String qrCode) {
        QrCode = qrCode;
    }

    public void setOrderId(long orderId) {
        OrderId = orderId;
    }
}
