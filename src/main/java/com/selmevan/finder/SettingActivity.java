/*
 * Settings screen in which every item shares one click handler that opens a numbered dialog,
 * launches an IntentHelper action, or closes the activity. The numbers passed to
 * UiUtils.showDialogSafe are the cases of onCreateDialog, which builds the dialog for each one and
 * returns null otherwise, so the two switches must change together. AppConfig.hideOptionalSettings
 * decides whether some items are shown at all.
 */
package com.selmevan.finder;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selmevan.finder.util.IntentHelper;
import com.selmevan.finder.util.LongPressListener;
import com.selmevan.finder.util.UiUtils;
import com.selmevan.finder.dialog.AboutDialog;
import com.selmevan.finder.dialog.AboutDialog2;
import com.selmevan.finder.dialog.GeneralSettingsDialog;
import com.selmevan.finder.dialog.LanguageDialog;
import com.selmevan.finder.dialog.SearchFilterDialog;
import com.selmevan.finder.dialog.SortDialog;

public final class SettingActivity extends BaseActivity {

    /**
     * One instance serves all items and the back button; a null view or an id it does not know is
     * ignored.
     */
    private final class SettingClickHandler implements View.OnClickListener {

        @Override
        public final void onClick(View view) {
            if (view == null) {
                return;
            }

            // For example, tapping R.id.h passes 700, which onCreateDialog turns into a
            // LanguageDialog.
            switch (view.getId()) {
                case R.id.b: {
                    UiUtils.showDialogSafe(SettingActivity.this, 400);
                    break;
                }

                case R.id.e: {
                    UiUtils.showDialogSafe(SettingActivity.this, 800);
                    break;
                }

                case R.id.f: {
                    UiUtils.showDialogSafe(SettingActivity.this, 900);
                    break;
                }

                case R.id.h: {
                    UiUtils.showDialogSafe(SettingActivity.this, 700);
                    break;
                }

                case R.id.i: {
                    // Items i, j and x do not open dialogs on this screen and hand off to
                    // IntentHelper instead.
                    IntentHelper.rateApp(SettingActivity.this);
                    break;
                }

                case R.id.j: {
                    IntentHelper.openOwnStoreListing(SettingActivity.this);
                    break;
                }

                case R.id.n: {
                    UiUtils.showDialogSafe(SettingActivity.this, 500);
                    break;
                }

                case R.id.o: {
                    UiUtils.showDialogSafe(SettingActivity.this, 600);
                    break;
                }

                case R.id.wy: {
                    SettingActivity.this.finish();
                    break;
                }

                case R.id.x: {
                    IntentHelper.sendFeedback(SettingActivity.this, null);
                    break;
                }

                default: { }
            }
        }

    }

    /**
     * Views from the layout other than the title and back button are used without a null check, so
     * each must exist in R.layout.j or onCreate throws a NullPointerException. Each item also gets
     * LongPressListener.attach, which the back button does not.
     */
    private final void setupViews(Context context) {
        final SettingClickHandler clickHandler = new SettingClickHandler();

        View view = this.findViewById(R.id.b);
        view.setOnClickListener(clickHandler);
        LongPressListener.attach(view);

        // Kept in a local because its visibility is changed below, together with the language
        // item.
        final View generalSettingsItem = this.findViewById(R.id.n);
        generalSettingsItem.setOnClickListener(clickHandler);
        LongPressListener.attach(generalSettingsItem);

        view = this.findViewById(R.id.o);
        view.setOnClickListener(clickHandler);
        LongPressListener.attach(view);

        final View languageItem = this.findViewById(R.id.h);
        languageItem.setOnClickListener(clickHandler);
        LongPressListener.attach(languageItem);

        view = this.findViewById(R.id.e);
        view.setOnClickListener(clickHandler);
        LongPressListener.attach(view);

        view = this.findViewById(R.id.i);
        view.setOnClickListener(clickHandler);
        LongPressListener.attach(view);

        view = this.findViewById(R.id.j);
        view.setOnClickListener(clickHandler);
        LongPressListener.attach(view);

        view = this.findViewById(R.id.x);
        view.setOnClickListener(clickHandler);
        LongPressListener.attach(view);

        view = this.findViewById(R.id.f);
        view.setOnClickListener(clickHandler);
        LongPressListener.attach(view);

        // GONE is used rather than INVISIBLE, so the hidden general-settings and language items
        // and views z and c give up their space in the layout.
        final int visibility = AppConfig.hideOptionalSettings ? View.GONE : View.VISIBLE;

        generalSettingsItem.setVisibility(visibility);
        this.findViewById(R.id.z).setVisibility(visibility);
        languageItem.setVisibility(visibility);
        this.findViewById(R.id.c).setVisibility(visibility);

        final TextView title = this.findViewById(R.id.jy);
        if (title != null) {
            title.setText(R.string.st);
        }

        // The back button is made focusable and shares the same handler, whose R.id.wy case
        // finishes the activity.
        final View backButton = this.findViewById(R.id.wy);
        if (backButton != null) {
            backButton.setFocusable(true);
            backButton.setOnClickListener(clickHandler);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before setupViews, since that method looks up its views.
        this.setContentView(R.layout.j);
        this.setupViews(this);
    }

    @Override
    public final Dialog onCreateDialog(int id) {
        // Each dialog also receives its own id in the constructor; an unknown id yields null.
        switch (id) {
            case 400: {
                return new SearchFilterDialog(this, 400);
            }

            case 500: {
                return new GeneralSettingsDialog(this, 500);
            }

            case 600: {
                return new SortDialog(this, 600);
            }

            case 700: {
                return new LanguageDialog(this, 700);
            }

            case 800: {
                return new AboutDialog(this, 800);
            }

            case 900: {
                return new AboutDialog2(this, 900);
            }

            default: {
                return null;
            }
        }
    }

    /**
     * These overrides only delegate, so BaseActivity still sets the paused flag and reapplies the
     * orientation on resume.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

}
