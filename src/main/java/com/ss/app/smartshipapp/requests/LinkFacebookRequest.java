package com.ss.app.smartshipapp.requests;

import com.ss.app.smartshipapp.objects.RequestBase;

/** Body of Account/LinkToFacebook (field names are the JSON keys). */
public class LinkFacebookRequest extends RequestBase {
    private String FacebookToken;

    public void setFacebookToken(String facebookToken) {
        FacebookToken = facebookToken;
    }
}
