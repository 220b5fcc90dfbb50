/*
 * Turns each location broadcast into a FirebaseLocation and writes it under Locations keyed by
 * user id, replacing the previous entry so only the latest position is kept.
 */
package com.ss.app.smartshipapp.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.firebase.database.FirebaseDatabase;
import com.ss.app.smartshipapp.model.FirebaseLocation;
import com.ss.app.smartshipapp.objects.CommonData;
import com.ss.app.smartshipapp.objects.User;
import com.ss.app.smartshipapp.utils.Constants;
import com.ss.app.smartshipapp.utils.PreferenceDb;

import java.util.Date;

/**
 * Receives the periodic location fixes MainActivity requests and publishes the user's position to
 * Firebase at Locations/<userId>, where RouteMapActivity follows it.
 */
public class IntervalUpdateLocationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Provider enabled/disabled broadcasts carry no fix.
        Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
        if (location == null) {
            return;
        }
        User user = CommonData.getInstance().getUser();
        // The in-memory user is preferred; when none is loaded the stored id is used, and 0 means
        // no one is signed in, so nothing is written.
        int userId = user != null ? (int) user.getUserId() : PreferenceDb.getUserId(context);
        if (userId == 0) {
            return;
        }
        FirebaseLocation firebaseLocation = new FirebaseLocation();
        firebaseLocation.setUserId(userId);
        firebaseLocation.setLat(location.getLatitude());
        firebaseLocation.setLng(location.getLongitude());
        // The created time is when the broadcast is received, not the fix time carried by the
        // Location.
        firebaseLocation.setCreatedTime(Constants.FirebaseTimeFormat.format(new Date()));
        FirebaseDatabase.getInstance().getReference().child("Locations").child(String.valueOf(userId)).setValue(firebaseLocation);
    }
}
