/*
 * Carries an array of UserImage pictures behind a getter and setter.
 */
package com.ss.app.smartshipapp.viewModels;

import com.ss.app.smartshipapp.model.UserImage;

public class UserPictureViewModel {
    private UserImage[] Pictures;

    /**
     * Returns null until setPictures is called.
     */
    public UserImage[] getPictures() {
        return Pictures;
    }

    public void setPictures(UserImage[] pictures) {
        Pictures = pictures;
    }
}
