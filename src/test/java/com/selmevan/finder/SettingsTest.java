/*
 * Drives the settings screen as a user would: each test starts the app, picks Settings in the
 * folder menu, builds the SettingActivity it asked for, clicks through a dialog and then checks
 * where the choice landed, in the "perferences" shared preferences, in static AppConfig fields, or
 * in a recreated activity. Because preferences, AppConfig.darkTheme and the default locale outlive
 * a single test, they are reset before and after each one.
 */
package com.selmevan.finder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.LocaleList;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The settings screen, started from the app's menus, and where each setting lands. */
public class SettingsTest extends AppTestBase {
    /**
     * Set by openSettings and kept so tests can recreate the same screen.
     */
    private ActivityController<SettingActivity> settings;
    /**
     * Captured when JUnit builds the test instance, before any test changes the locale.
     */
    private final Locale startLocale = Locale.getDefault();

    @Before
    public void cleanSettings() throws Exception {
        write("DCIM/photo.jpg", "photo");
        // commit writes at once, so no value from an earlier test survives into this one.
        app.getSharedPreferences("perferences", 0).edit().clear().commit();
        // darkTheme is a static field and would otherwise carry over from the previous test.
        AppConfig.darkTheme = false;
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(startLocale);
        // The default LocaleList is restored as well, because the language test changes it
        // alongside Locale.
        LocaleList.setDefault(new LocaleList(startLocale));
        AppConfig.darkTheme = false;
    }

    @Test
    public void opensFromTheFolderMenu() {
        SettingActivity screen = openSettings();
        assertEquals(screen.getString(R.string.st), ((TextView) screen.findViewById(R.id.jy)).getText().toString());
    }

    @Test
    public void defaultScanFilterIsSavedWhereTheDefaultScanReadsIt() {
        SettingActivity screen = openSettings();
        screen.findViewById(R.id.b).performClick();
        Dialog dialog = dialog();
        dialog.findViewById(R.id.wc).performClick();
        ((EditText) dialog.findViewById(R.id.xc)).setText("100");
        ((EditText) dialog.findViewById(R.id.dc)).setText("5000");
        dialog.findViewById(R.id.wl).performClick();
        dialog.findViewById(R.id.wy).performClick();
        SharedPreferences prefs = screen.getSharedPreferences("perferences", 0);
        // After the clicks the stored filter must enable the size limit from 100 to 5000 with
        // images unchecked, under the keys the default scan reads.
        assertTrue(prefs.getBoolean("PERFERENCES_CHECKED_SEARCH_SIZE_SPECIFY", false));
        assertEquals("100", prefs.getString("PERFERENCES_FILE_SIZE_FROM", null));
        assertEquals("5000", prefs.getString("PERFERENCES_FILE_SIZE_TO", null));
        assertFalse(prefs.getBoolean("PERFERENCES_CHECKED_SEARCH_IMAGE", true));
    }

    @Test
    public void generalSettingsAreSavedAndApplied() {
        SettingActivity screen = openSettings();
        screen.findViewById(R.id.n).performClick();
        Dialog dialog = dialog();
        dialog.findViewById(R.id.vv).performClick();
        dialog.findViewById(R.id.rm).performClick();
        dialog.findViewById(R.id.bm).performClick();
        dialog.findViewById(R.id.um).performClick();
        dialog.findViewById(R.id.wy).performClick();
        assertTrue(AppConfig.autoRestoreFolder);
        assertFalse(AppConfig.autoScroll);
        assertFalse(AppConfig.autoCollapse);
        assertTrue(AppConfig.showVerbose);
        // The next start reads the same values.
        AppConfig.autoRestoreFolder = false;
        // The in-memory field is reset first, so true after reloading proves the value came from
        // the saved preferences.
        FinderPreferences.loadGlobalSettings(app, null);
        assertTrue(AppConfig.autoRestoreFolder);
        assertFalse(AppConfig.autoScroll);
    }

    @Test
    public void autoCheckRuleIsSavedWhereTheDuplicateScanReadsIt() {
        SettingActivity screen = openSettings();
        screen.findViewById(R.id.o).performClick();
        Dialog dialog = dialog();
        dialog.findViewById(R.id.up).performClick();
        // Picking a rule closes the dialog at once and stores the rule under the selector key.
        assertFalse(dialog.isShowing());
        assertEquals("PERFERENCES_CHECKED_LONGEST_FILE_PATH", screen.getSharedPreferences("perferences", 0)
                .getString("PERFERENCES_CHECKED_SELECTOR_ITEM", null));
    }

    @Test
    public void languageIsAppliedWhenTheScreenIsMadeAgain() {
        // Landscape qualifiers let the test check that orientation survives recreation.
        RuntimeEnvironment.setQualifiers("+land");
        SettingActivity screen = openSettings();
        screen.findViewById(R.id.h).performClick();
        Dialog dialog = dialog();
        dialog.findViewById(R.id.xx).performClick();
        assertEquals("PERFERENCES_CHECKED_LANGUAGE_GERMAN", screen.getSharedPreferences("perferences", 0)
                .getString("PERFERENCES_CHECKED_LANGUAGE_ITEM", null));
        // The language takes effect only once the screen is recreated.
        settings.recreate();
        assertEquals("de", settings.get().getResources().getConfiguration().getLocales().get(0).getLanguage());
        // The landscape screen stays landscape after being made again from saved state.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, settings.get().getRequestedOrientation());
    }

    @Test
    public void darkThemeIsSavedAndTheAppIsMadeAgainInIt() {
        SettingActivity screen = openSettings();
        screen.findViewById(R.id.n).performClick();
        Dialog dialog = dialog();
        dialog.findViewById(R.id.lm).performClick();
        assertTrue(AppConfig.darkTheme);
        assertTrue(screen.getSharedPreferences("perferences", 0).getBoolean("PERFERENCES_CHECKED_NIGHT_THEME", false));
        // The main activity is recreated to check that it reads the saved theme and uses its
        // drawable.
        controller.recreate();
        MainActivity main = controller.get();
        assertEquals(R.style.d, main.getThemeResId());
        assertEquals(R.drawable.s, shadowOf(main.getFolderPage().findViewById(R.id.sy).getBackground()).getCreatedFromResId());
    }

    @Test
    public void aboutScreensShowHelpAndVersion() {
        SettingActivity screen = openSettings();
        screen.findViewById(R.id.e).performClick();
        Dialog about = dialog();
        about.findViewById(R.id.wy).performClick();
        assertFalse(about.isShowing());
        screen.findViewById(R.id.f).performClick();
        Dialog version = dialog();
        String text = ((TextView) version.findViewById(R.id.yv)).getText().toString();
        // The version dialog's text must contain " v", with the text itself shown on failure.
        assertTrue(text, text.contains(" v"));
    }

    /** Starts the app, picks Settings in the folder menu and starts the screen it asked for. */
    private SettingActivity openSettings() {
        startApp();
        // Picks the menu item labelled R.string.wb; the activity is not launched, only recorded as
        // started.
        runMenuItem(activity.getFolderPage().buildFolderMenu(), R.string.wb);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs the activity through create, start and resume with the recorded intent.
        settings = Robolectric.buildActivity(SettingActivity.class, intent).setup();
        return settings.get();
    }
}
