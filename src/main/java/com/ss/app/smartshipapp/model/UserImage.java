/*
 * Serializable holder for an image's URL, name and description, so instances can go through Java
 * serialization, for example as Intent extras.
 */
package com.ss.app.smartshipapp.model;

import java.io.Serializable;

public class UserImage implements Serializable {
    private String Url,Name,Desc;

    public String getUrl() {
        return Url;
    }

    public void setUrl(String url) {
        Url = url;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getDesc() {
        return Desc;
    }

    public void setDesc(String desc) {
        Desc = desc;
    }
}
