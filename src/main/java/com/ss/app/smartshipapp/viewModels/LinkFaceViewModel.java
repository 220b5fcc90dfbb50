/*
 * Holds one face name string behind a getter and setter; it starts null.
 */
package com.ss.app.smartshipapp.viewModels;

public class LinkFaceViewModel {
    private String FaceName;

    public String getFaceName() {
        return FaceName;
    }

    public void setFaceName(String faceName) {
        FaceName = faceName;
    }
}
