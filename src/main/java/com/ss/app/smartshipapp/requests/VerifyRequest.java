package com.ss.app.smartshipapp.requests;

import com.ss.app.smartshipapp.objects.RequestBase;

/** Body of Account/Verify: CodeType 1 = email (Code typed), 2 = phone (AccessToken from Account Kit). */
public class VerifyRequest extends RequestBase {
    private byte CodeType;
    private String AccessToken;
    private String Code;

    public void setCodeType(byte codeType) {
        CodeType = codeType;
    }

    public void setAccessToken(String accessToken) {
        AccessToken = accessToken;
    }

    public void setCode(String code) {
        Code = code;
    }
}
