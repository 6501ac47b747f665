package com.bririlia.realprice;

import android.app.Application;

import com.bririlia.realprice.utils.AppOpenAdManager;
import com.google.android.gms.ads.MobileAds;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        // Runs once per process, before any activity or service is created.
        super.onCreate();

        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(this, initializationStatus -> {});

        // App-open ads when the app returns to the foreground.
        new AppOpenAdManager(this);
    }
}
