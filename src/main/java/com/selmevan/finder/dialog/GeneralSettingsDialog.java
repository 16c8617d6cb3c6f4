/*
 * Shows a settings dialog of seven checkboxes and keeps them in the "perferences"
 * shared-preferences file. The boxes are looked up in populateContent; loadSettings, saveSettings
 * and resetDefaults all return early while any of them is still null. Closing the dialog through
 * cancel writes the boxes, hands the preferences to FinderPreferences.loadGlobalSettings and then
 * runs the superclass cancel. The night-theme row is the only one that closes the dialog on its
 * own: it saves and then recreates the activities so the new theme shows at once.
 */
package com.selmevan.finder.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.selmevan.finder.AppConfig;
import com.selmevan.finder.FinderPreferences;
import com.selmevan.finder.R;
import com.selmevan.finder.ui.task.TooltipBinder;
import com.selmevan.finder.ui.widget.CheckToggleListener;
import com.selmevan.finder.util.LongPressListener;
import com.selmevan.finder.util.UiUtils;

/**
 * General app settings: folder restore, skipping inaccessible folders, tree
 * behaviour, night theme and share-or-open, plus a reset-to-defaults action.
 * Persists to the "perferences" shared-preferences file on dismissal.
 */
public final class GeneralSettingsDialog extends TitledDialog {

    /**
     * Each box is null until populateContent finds it in the layout; the methods below check all
     * seven before touching any of them.
     */
    private CheckBox autoRestoreFolderBox;
    private CheckBox ignoreInaccessibleBox;
    private CheckBox autoCollapseBox;
    private CheckBox autoScrollBox;
    private CheckBox showVerboseBox;
    private CheckBox nightThemeBox;
    private CheckBox shareOrOpenBox;

    public GeneralSettingsDialog(final Context context, final int requestCode) {
        // The layout, title string and request code go to TitledDialog, and no result handler is
        // passed.
        super(context, R.layout.aj, context.getString(R.string.jt), requestCode, null);

        // If the boxes have not been assigned yet when this runs, loadSettings returns null and
        // the boxes keep their layout defaults.
        loadSettings();
    }

    /** Writes the current checkbox states to "perferences" and returns the prefs. */
    private final SharedPreferences saveSettings() {
        // A null box means populateContent has not run, so nothing is written and the caller gets
        // null instead of preferences.
        if (autoRestoreFolderBox == null || ignoreInaccessibleBox == null
                || autoCollapseBox == null || autoScrollBox == null || showVerboseBox == null
                || nightThemeBox == null || shareOrOpenBox == null) {
            return null;
        }

        final Context context = this.getContext();
        if (context == null) {
            return null;
        }

        // This file and its key names are shared with SearchFilterDialog and loadSettings, so a
        // renamed key here would silently fall back to its default on the next load.
        final SharedPreferences perferences
                = context.getSharedPreferences("perferences",
                Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = perferences.edit();

        editor.putBoolean("PERFERENCES_CHECKED_AUTO_RESTORE_FOLDER",
                autoRestoreFolderBox.isChecked());
        editor.putBoolean("PERFERENCES_CHECKED_IGNORE_INACCESSIBLE",
                ignoreInaccessibleBox.isChecked());
        editor.putBoolean("PERFERENCES_CHECKED_AUTO_COLLAPSE",
                autoCollapseBox.isChecked());
        editor.putBoolean("PERFERENCES_CHECKED_AUTO_SCROLL",
                autoScrollBox.isChecked());
        editor.putBoolean("PERFERENCES_CHECKED_SHOW_VERBOSE",
                showVerboseBox.isChecked());
        editor.putBoolean("PERFERENCES_CHECKED_NIGHT_THEME",
                nightThemeBox.isChecked());
        editor.putBoolean("PERFERENCES_CHECKED_SHARE_OR_OPEN",
                shareOrOpenBox.isChecked());

        // commit writes synchronously before returning, so the preferences handed back are already
        // on disk when cancel passes them to FinderPreferences; the boolean it returns is ignored.
        editor.commit();

        return perferences;
    }

    /** Restores the checkbox states from "perferences" and returns the prefs. */
    private final SharedPreferences loadSettings() {
        if (autoRestoreFolderBox == null || ignoreInaccessibleBox == null
                || autoCollapseBox == null || autoScrollBox == null || showVerboseBox == null
                || nightThemeBox == null || shareOrOpenBox == null) {
            return null;
        }

        final Context context = this.getContext();
        if (context == null) {
            return null;
        }

        final SharedPreferences perferences
                = context.getSharedPreferences("perferences",
                Context.MODE_PRIVATE);

        // The defaults here (restore off, skip inaccessible off, collapse on, scroll on, verbose
        // off, night off, share-or-open on) must match resetDefaults, apart from the night theme,
        // which the reset leaves alone.
        autoRestoreFolderBox.setChecked(
                perferences.getBoolean("PERFERENCES_CHECKED_AUTO_RESTORE_FOLDER",
                        false));

        ignoreInaccessibleBox.setChecked(
                perferences.getBoolean("PERFERENCES_CHECKED_IGNORE_INACCESSIBLE",
                        false));

        autoCollapseBox.setChecked(
                perferences.getBoolean("PERFERENCES_CHECKED_AUTO_COLLAPSE", true));

        autoScrollBox.setChecked(
                perferences.getBoolean("PERFERENCES_CHECKED_AUTO_SCROLL", true));

        showVerboseBox.setChecked(
                perferences.getBoolean("PERFERENCES_CHECKED_SHOW_VERBOSE", false));

        nightThemeBox.setChecked(
                perferences.getBoolean("PERFERENCES_CHECKED_NIGHT_THEME", false));

        shareOrOpenBox.setChecked(
                perferences.getBoolean("PERFERENCES_CHECKED_SHARE_OR_OPEN", true));

        return perferences;
    }

    /** Resets every general setting to its default, leaving the active theme as-is. */
    private final void resetDefaults() {
        if (autoRestoreFolderBox == null || ignoreInaccessibleBox == null
                || autoCollapseBox == null || autoScrollBox == null || showVerboseBox == null
                || nightThemeBox == null || shareOrOpenBox == null) {
            return;
        }

        // The reset only changes the boxes; nothing is saved until the dialog is cancelled.
        autoRestoreFolderBox.setChecked(false);
        ignoreInaccessibleBox.setChecked(false);
        autoCollapseBox.setChecked(true);
        autoScrollBox.setChecked(true);
        showVerboseBox.setChecked(false);
        shareOrOpenBox.setChecked(true);
    }

    /** Flips the switch then recreates the activity so the theme applies immediately. */
    private final class RecreateOnToggleListener extends CheckToggleListener {

        public RecreateOnToggleListener(final CompoundButton button) {
            super(button);
        }

        @Override
        public final void onClick(final View view) {
            // The superclass click toggles the box first, so the cancel below saves the new
            // night-theme value rather than the old one.
            super.onClick(view);

            // Cancelling persists all boxes and reloads the global settings before any recreate,
            // so the recreated activity reads the changed theme.
            GeneralSettingsDialog.this.cancel();

            try
            {
                // Any exception is swallowed, for example when the static main activity reference
                // is null.
                AppConfig.mainActivity.recreate();
            } catch (Exception ignored) {}

            try
            {
                // This is guarded separately so a failure recreating the main activity does not
                // stop the owner activity from being recreated.
                GeneralSettingsDialog.this.getOwnerActivity().recreate();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Each setting has a row view whose click toggles its checkbox through CheckToggleListener, so
     * the whole row is the tap target; rows and section headers also get a LongPressListener.
     */
    @Override
    public final void populateContent(final Context context) {
        // 重置
        TooltipBinder.bindLongClickTooltip(UiUtils.addImageButton(findViewById(R.id.vy),
                true, R.drawable.kn, R.string.ko,
                new View.OnClickListener() {
                    @Override
                    public final void onClick(final View v) {
                        resetDefaults();
                    }
                }), true);

        LongPressListener.attach(findViewById(R.id.av));
        // 自动恢复 目录
        autoRestoreFolderBox = findViewById(R.id.mv);
        View view = findViewById(R.id.vv);
        view.setOnClickListener(new CheckToggleListener(autoRestoreFolderBox));
        LongPressListener.attach(view);
        // 跳过 无权访问目录
        view = findViewById(R.id.gv);
        LongPressListener.attach(view);
        ignoreInaccessibleBox = findViewById(R.id.km);
        view = findViewById(R.id.pv);
        view.setOnClickListener(new CheckToggleListener(ignoreInaccessibleBox));
        LongPressListener.attach(view);

        // 自动折叠其他分支
        autoCollapseBox = findViewById(R.id.ym);
        view = findViewById(R.id.bm);
        view.setOnClickListener(new CheckToggleListener(autoCollapseBox));
        LongPressListener.attach(view);
        // 自动滚动至展开分支
        autoScrollBox = findViewById(R.id.nm);
        view = findViewById(R.id.rm);
        view.setOnClickListener(new CheckToggleListener(autoScrollBox));
        LongPressListener.attach(view);
        showVerboseBox = findViewById(R.id.om);
        view = findViewById(R.id.um);
        view.setOnClickListener(new CheckToggleListener(showVerboseBox));
        LongPressListener.attach(view);

        // This header view only receives the long-press listener; it has no click action.
        view = findViewById(R.id.hm);
        LongPressListener.attach(view);
        // 使用夜间模式
        nightThemeBox = findViewById(R.id.cm);
        view = findViewById(R.id.lm);
        // Only this row uses RecreateOnToggleListener, so toggling the theme closes the dialog
        // immediately while the other rows stay open.
        view.setOnClickListener(new RecreateOnToggleListener(nightThemeBox));
        LongPressListener.attach(view);

        shareOrOpenBox = findViewById(R.id.em);
        view = findViewById(R.id.qm);
        view.setOnClickListener(new CheckToggleListener(shareOrOpenBox));
        LongPressListener.attach(view);
    }

    @Override
    public final void cancel() {
        // Saving runs first; if the boxes are unassigned or there is no context, saveSettings
        // returns null and that null is what loadGlobalSettings receives.
        FinderPreferences.loadGlobalSettings(getContext(), saveSettings());

        super.cancel();
    }
}
