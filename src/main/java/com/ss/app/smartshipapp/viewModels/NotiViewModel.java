/*
 * Carries an array of Notification objects behind a getter and setter.
 */
package com.ss.app.smartshipapp.viewModels;

import com.ss.app.smartshipapp.objects.Notification;

public class NotiViewModel {
    private Notification[] Notifications;

    public Notification[] getNotifications() {
        return Notifications;
    }

    public void setNotifications(Notification[] notifications) {
        // Keeps the caller's array itself, not a copy, so later changes to it show here.
        Notifications = notifications;
    }
}
