/*
 * Records one rating entry: the score, when it was made, the rater's name, phone, email and
 * picture URL, and any feedback text, all behind plain getter/setter pairs. It is Serializable,
 * and every field is a float or a String, so it needs no extra serialization support.
 */
package com.ss.app.smartshipapp.objects;

import java.io.Serializable;

public class RateHistory implements Serializable {

    /**
     * Rate is a float, so fractional scores are kept; this class enforces no range on it.
     */
    private float Rate;
    private String CreatedDate;
    private String Name;
    private String Phone;
    private String Email;
    private String PictureUrl;
    private String Feedback;


    public float getRate() {
        return Rate;
    }

    public void setRate(float rate) {
        Rate = rate;
    }

    public String getCreatedDate() {
        return CreatedDate;
    }

    public void setCreatedDate(String createdDate) {
        CreatedDate = createdDate;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getPhone() {
        return Phone;
    }

    public void setPhone(String phone) {
        Phone = phone;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        Email = email;
    }

    public String getPictureUrl() {
        return PictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        PictureUrl = pictureUrl;
    }

    public String getFeedback() {
        return Feedback;
    }

    public void setFeedback(String feedback) {
        Feedback = feedback;
    }
}
