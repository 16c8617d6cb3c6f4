package com.selmevan.finder;

import android.app.Activity;
import android.content.Context;

/**
 * App-wide state shared by the activities, the dialogs and the scanner threads. Each value has
 * one field; the scanners write the progress counters and ScanProgressDialog polls them.
 */
public final class AppConfig {

    /** The running MainActivity, or null before it registers. */
    public static MainActivity mainActivity;
    /** The application context, set by AppInitializer. */
    public static Context context;
    /** The running activity, used as the package check's key; cleared when the check fails. */
    public static Activity appKey;

    /** The chosen scan code (200..512) that SearchTaskFactory and dialog 10 read. */
    public static volatile int searchType;
    public static volatile boolean serviceRunning;

    // Progress of the running scan
    public static volatile boolean running;
    public static volatile boolean scanning;
    public static volatile boolean finishing;
    public static volatile long startNanos;
    public static volatile String currentPath;
    public static volatile int fileCount;
    public static volatile int dirCount;
    public static volatile int matchCount;
    public static volatile int processedCount;

    // General settings (FinderPreferences.loadGlobalSettings)
    public static boolean darkTheme;
    public static boolean autoRestoreFolder;
    public static boolean ignoreInaccessible;
    public static boolean autoCollapse;
    public static boolean autoScroll;
    public static boolean showVerbose;
    public static boolean hideOptionalSettings;

    private AppConfig() {
    }
}
