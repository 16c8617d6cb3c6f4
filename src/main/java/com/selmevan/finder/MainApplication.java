package com.selmevan.finder;

import android.app.Application;

import com.selmevan.finder.core.AppInitializer;

/**
 * Android runs onCreate once per process, before activities, services or receivers exist.
 */
public final class MainApplication extends Application {
    @Override
    public final void onCreate() {
        super.onCreate();
        // Hand the application context to the app-wide singleton
        AppInitializer.getInstance().init(this);
    }
}
