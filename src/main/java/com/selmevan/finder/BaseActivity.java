/*
 * Base for the app's activities that applies the language stored in preferences, holds a fixed
 * sensor orientation, and records whether the activity is paused. When IntentHelper.isAboveApi23()
 * is true, the locale enters through attachBaseContext as a configuration context; otherwise
 * applyLocaleConfig rewrites the resources in onCreate. The orientation is captured in the first
 * onCreate or restored from the saved bundle, then applied on every onResume.
 */
package com.selmevan.finder;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.LocaleList;
import android.os.StrictMode;

import com.selmevan.finder.util.CrashHandler;
import com.selmevan.finder.util.IntentHelper;

import java.util.Locale;

public abstract class BaseActivity extends Activity {

    static {
        // Runs once when the class loads, before any activity exists; the VM policy built from an
        // empty builder has no detections enabled.
        CrashHandler.getInstance().install();

        if (IntentHelper.isAboveApi23()) {
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        }
    }

    /**
     * True from onPause until the next onResume; read through isPaused.
     */
    private boolean paused;
    /**
     * Holds a Configuration orientation value, portrait by default, and survives recreation
     * through the BASE_ACTIVITY_ORIENTATION bundle key.
     */
    private int orientation;

    /**
     * Reads the language choice from the "perferences" file. Each known value maps to a
     * language-only Locale, except traditional Chinese, which gives zh with region TW; null or
     * unrecognised values fall back to Locale.getDefault().
     */
    protected final Locale resolveLocale(Context context) {
        final String language = FinderPreferences.getSharedString(context,
                "perferences", "PERFERENCES_CHECKED_LANGUAGE_ITEM", null);

        if ("PERFERENCES_CHECKED_LANGUAGE_ARABIC".equals(language)) {
            return new Locale("ar", "");
        } else if ("PERFERENCES_CHECKED_LANGUAGE_GERMAN".equals(language)) {
            return new Locale("de", "");
        } else if ("PERFERENCES_CHECKED_LANGUAGE_ENGLISH".equals(language)) {
            return new Locale("en", "");
        } else if ("PERFERENCES_CHECKED_LANGUAGE_SPANISH".equals(language)) {
            return new Locale("es", "");
        } else if ("PERFERENCES_CHECKED_LANGUAGE_PERSIAN".equals(language)) {
            return new Locale("fa", "");
        } else if ("PERFERENCES_CHECKED_LANGUAGE_FRENCH".equals(language)) {
            return new Locale("fr", "");
        } else if ("PERFERENCES_CHECKED_LANGUAGE_HUNGARIAN".equals(language)) {
            return new Locale("hu", "");
        } else if ("PERFERENCES_CHECKED_LANGUAGE_ITALIAN".equals(language)) {
            return new Locale("it", "");
        } else if ("PERFERENCES_CHECKED_LANGUAGE_JAPANESE".equals(language)) {
            return new Locale("ja", "");
        } else if ("PERFERENCES_CHECKED_LANGUAGE_KOREAN".equals(language)) {
            return new Locale("ko", "");
        } else if ("PERFERENCES_CHECKED_LANGUAGE_RUSSIAN".equals(language)) {
            return new Locale("ru", "");
        } else if ("PERFERENCES_CHECKED_LANGUAGE_TURKISH".equals(language)) {
            return new Locale("tr", "");
        } else if ("PERFERENCES_CHECKED_LANGUAGE_UKRAINIAN".equals(language)) {
            return new Locale("uk", "");
        } else if ("PERFERENCES_CHECKED_LANGUAGE_VIETNAM".equals(language)) {
            return new Locale("vi", "");
        } else if ("PERFERENCES_CHECKED_LANGUAGE_CHINESE_SIMPLIFIED".equals(
                language)) {
            return new Locale("zh", "");
        } else if ("PERFERENCES_CHECKED_LANGUAGE_CHINESE_TRADITIONAL".equals(
                language)) {
            return new Locale("zh", "TW");
        } else {
            return Locale.getDefault();
        }
    }

    protected final void saveOrientation() {
        // Portrait is set first so that a missing Resources or Configuration still leaves a usable
        // value.
        this.orientation = Configuration.ORIENTATION_PORTRAIT;

        final Resources resources = this.getResources();
        if (resources == null) {
            return;
        }

        final Configuration config = resources.getConfiguration();
        if (config == null) {
            return;
        }

        this.orientation = config.orientation;
    }

    @Override
    protected final void attachBaseContext(Context base) {
        final ContextWrapper contextWrapper = createLocaleContext(base);
        // A null from createLocaleContext leaves the base context unchanged.
        super.attachBaseContext((contextWrapper != null) ? contextWrapper:base);
    }

    protected final ContextWrapper createLocaleContext(Context base) {
        if (!IntentHelper.isAboveApi23()) {
            return null;
        }

        if (base == null) {
            return null;
        }

        final Resources resources = base.getResources();
        if (resources == null) {
            return null;
        }

        final Configuration config = resources.getConfiguration();
        if (config == null) {
            return null;
        }

        final Locale locale = this.resolveLocale(base);
        final LocaleList localeList = new LocaleList(locale);

        // The base context's own Configuration object is modified and the process-wide default
        // LocaleList is replaced, and then a context for that configuration is wrapped and
        // returned.
        config.setLocale(locale);
        config.setLocales(localeList);
        LocaleList.setDefault(localeList);

        return new ContextWrapper(base.createConfigurationContext(config));
    }

    protected final void applyOrientation() {
        // Only landscape yields sensor landscape; portrait or any other stored value yields sensor
        // portrait, which still lets the sensor choose between the two portrait directions.
        this.setRequestedOrientation(this.orientation == Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    protected final void applyLocaleConfig() {
        // Covers the case opposite to createLocaleContext: when isAboveApi23 is true, the locale
        // is already in the base context, so nothing is done here.
        if (IntentHelper.isAboveApi23()) {
            return;
        }

        final Resources resources = this.getResources();
        if (resources == null) {
            return;
        }

        final Configuration config = resources.getConfiguration();
        if (config == null) {
            return;
        }

        config.locale = this.resolveLocale(this);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    public final boolean isPaused() {
        return this.paused;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and before any subclass inflates its layout, so
        // that views pick up the style chosen by AppConfig.darkTheme.
        super.setTheme(AppConfig.darkTheme ? R.style.d : R.style.a);
        super.onCreate(savedInstanceState);

        // If a debugger is attached, the process ends itself at once.
        if (android.os.Debug.isDebuggerConnected()) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        // On recreation from saved state, the orientation recorded by the previous instance is
        // restored.
        if (savedInstanceState == null) {
            this.saveOrientation();
        } else {
            this.orientation = savedInstanceState.getInt("BASE_ACTIVITY_ORIENTATION",
                    Configuration.ORIENTATION_PORTRAIT);
        }

        this.applyLocaleConfig();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Storing the captured value lets a recreated instance keep it instead of reading the
        // configuration again.
        outState.putInt("BASE_ACTIVITY_ORIENTATION", this.orientation);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.paused = false;

        // Reapplied on every resume so that the requested orientation is set again after the
        // activity returns.
        this.applyOrientation();
    }

}
