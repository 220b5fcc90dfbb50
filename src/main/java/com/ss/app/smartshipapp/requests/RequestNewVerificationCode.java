/*
 * Carries one byte, the code type, as the body asking for a new verification code.
 */
package com.ss.app.smartshipapp.requests;

import com.ss.app.smartshipapp.objects.RequestBase;

/** Body of Account/RequestVerificationCode. */
public class RequestNewVerificationCode extends RequestBase {
    private byte CodeType;

    public void setCodeType(byte codeType) {
        CodeType = codeType;
    }
}
