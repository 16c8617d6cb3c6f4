package com.selmevan.finder.core;

import android.app.Application;

import com.selmevan.finder.AppConfig;

/**
 * App-wide setup that MainApplication runs once per process, before any activity.
 */
public final class AppInitializer {
    private static final AppInitializer instance = new AppInitializer();

    private AppInitializer() {
    }

    public static AppInitializer getInstance() {
        return instance;
    }

    /** Keeps the application context for the classes that have no activity at hand. */
    public final void init(Application application) {
        AppConfig.context = application.getApplicationContext();
    }
}
