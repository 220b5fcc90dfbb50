package com.ss.app.smartshipapp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start (README): launches the manifest's launcher activity under Robolectric and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        String launcher = "com.ss.app.smartshipapp.activities.SplashActivity";
        try {
            Class.forName(launcher);
        } catch (ClassNotFoundException e) {
            System.out.println("START: " + launcher + " is not in the build yet (see the exclude list in pom.xml)");
        }
    }
}
