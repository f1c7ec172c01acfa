/*
 * Application subclass whose startup only defers to the platform's default behavior.
 */
package com.brarano.samegame;

import android.app.Application;

public class SameApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
