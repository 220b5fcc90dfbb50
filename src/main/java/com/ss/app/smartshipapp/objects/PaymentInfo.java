/*
 * Carries the values of one payment: bank id, amount, user name, a URL and a transaction number,
 * each stored and returned unchanged by its getter/setter pair.
 */
package com.ss.app.smartshipapp.objects;

public class PaymentInfo {

    private String BankId;
    private float Amount;
    private String UserName;
    private String Url;
    /**
     * TranNo is an int, while BankId is text, so a bank id with letters or leading zeros keeps its
     * exact form.
     */
    private int TranNo;

    public String getBankId() {
        return BankId;
    }

    public void setBankId(String bankId) {
        BankId = bankId;
    }

    public float getAmount() {
        return Amount;
    }

    public void setAmount(float amount) {
        Amount = amount;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    public String getUrl() {
        return Url;
    }

    public void setUrl(String url) {
        Url = url;
    }

    public int getTranNo() {
        return TranNo;
    }

    public void setTranNo(int tranNo) {
        TranNo = tranNo;
    }
}
