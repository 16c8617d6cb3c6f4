/*
 * Shows a search-filter dialog whose checkboxes and text fields are stored in the "perferences"
 * shared-preferences file and pushed into FileTypes when the dialog closes. The type, custom and
 * size groups each have an enable checkbox whose checked-change listener shows or hides the
 * matching views. refreshViews first clears any enable box whose content is empty, then sets
 * visibility and sorts the size bounds; it runs after loading and again on cancel, before saving.
 * Size bounds can be typed or picked from a SizeRangeDialog, whose list click writes a RangeItem
 * back into the fields. A TextWatcher keeps each bound's label showing the formatted size.
 */
package com.selmevan.finder.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.selmevan.finder.R;
import com.selmevan.finder.data.entry.RangeItem;
import com.selmevan.finder.ui.task.TooltipBinder;
import com.selmevan.finder.ui.widget.CheckToggleListener;
import com.selmevan.finder.ui.widget.NameInputFilter;
import com.selmevan.finder.util.FileTypes;
import com.selmevan.finder.util.FormatUtils;
import com.selmevan.finder.util.LongPressListener;
import com.selmevan.finder.util.StringUtils;
import com.selmevan.finder.util.UiUtils;

/**
 * Search filters: file-type categories (image/audio/video/document/app/custom
 * include-exclude suffix lists) and a size range, plus whether to include hidden
 * files/folders and ".nomedia" folders. Persists to the "perferences"
 * shared-preferences file and pushes the type settings into {@link FileTypes}.
 */
public final class SearchFilterDialog extends TitledDialog {

    /**
     * All these views stay null until populateContent looks them up; the methods below return
     * early while the fields they need are null.
     */
    private CheckBox typeSpecifyBox;
    private CheckBox imageBox;
    private CheckBox audioBox;
    private CheckBox videoBox;
    private CheckBox documentBox;
    private CheckBox appBox;
    private CheckBox customBox;
    private TextView includeTypeLabel;
    private EditText includeTypeEdit;
    private TextView excludeTypeLabel;
    private EditText excludeTypeEdit;

    private CheckBox sizeSpecifyBox;
    private TextView sizeFromLabel;
    private EditText sizeFromEdit;
    private TextView sizeToLabel;
    private EditText sizeToEdit;
    /**
     * Holds only the most recently opened picker, so dismissSizePicker can close that one alone.
     */
    private SizeRangeDialog sizePickerDialog;

    private CheckBox hiddenFileBox;
    private CheckBox hiddenFolderBox;

    private CheckBox noMediaBox;

    /**
     * The layout, title string and request code go to TitledDialog, and no result handler is
     * passed.
     */
    public SearchFilterDialog(final Context context, final int requestCode) {
        super(context, R.layout.vj, context.getString(R.string.qt), requestCode, null);

        // Loading comes before refreshViews so the uncheck and visibility steps work on stored
        // values; if the views are not assigned yet, both return without effect.
        loadSettings();
        refreshViews();
    }

    /** Brings every enable-checkbox in line with whether its content is set. */
    private final void refreshViews() {
        // Unchecking runs before any visibility update so the sections reflect corrected boxes.
        // Custom is cleared before type so that, for example, when custom is the only category
        // checked and both suffix fields are empty, custom goes off first and then the type box is
        // cleared too.
        uncheckCustomIfEmpty();
        uncheckTypeIfEmpty();
        uncheckSizeIfEmpty();

        updateCustomSection();
        updateTypeSection();
        updateSizeSection();

        // Last step: sorts and rewrites the size fields, e.g. "900" and "100" become "100" and
        // "900".
        refreshSizeFields();
    }

    /** Shows or hides the file-type group based on its enable-checkbox. */
    private final void updateTypeSection() {
        if (typeSpecifyBox == null) {
            return;
        }

        findViewById(R.id.ql).setVisibility(
                typeSpecifyBox.isChecked() ? View.VISIBLE : View.GONE);
    }

    /** Clears the file-type enable-checkbox when no item is checked. */
    private final void uncheckTypeIfEmpty() {
        if (typeSpecifyBox == null
                || imageBox == null || audioBox == null || videoBox == null
                || documentBox == null || appBox == null || customBox == null) {
            return;
        }

        // Only the six category boxes are examined; the suffix text does not count here.
        if (!imageBox.isChecked() && !audioBox.isChecked() && !videoBox.isChecked()
                && !documentBox.isChecked() && !appBox.isChecked() && !customBox.isChecked()) {
            typeSpecifyBox.setChecked(false);
        }
    }

    /**
     * Shows or hides the custom filter group based on its enable-checkboxes.
     * Both the custom checkbox and the file-type parent must be checked.
     */
    private final void updateCustomSection() {
        if (customBox == null || typeSpecifyBox == null) {
            return;
        }

        // The custom fields are hidden whenever the type group is off, even if custom itself is
        // checked.
        final boolean show = customBox.isChecked() && typeSpecifyBox.isChecked();

        // Two separate views make up the custom group and both follow the same flag.
        findViewById(R.id.zc).setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(R.id.lc).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** Clears the custom enable-checkbox when no filter is set. */
    private final void uncheckCustomIfEmpty() {
        if (includeTypeEdit == null || excludeTypeEdit == null || customBox == null) {
            return;
        }

        final String include = includeTypeEdit.getText().toString();
        final String exclude = excludeTypeEdit.getText().toString();

        // Either suffix list being non-empty is enough to keep custom checked.
        if (StringUtils.isEmpty((CharSequence) include) && StringUtils.isEmpty((CharSequence) exclude)) {
            customBox.setChecked(false);
        }
    }

    /** Shows or hides the size group based on its enable-checkbox. */
    private final void updateSizeSection() {
        if (sizeSpecifyBox == null) {
            return;
        }

        findViewById(R.id.vc).setVisibility(
                sizeSpecifyBox.isChecked() ? View.VISIBLE : View.GONE);
    }

    /** Clears the size enable-checkbox when no filter is set. */
    private final void uncheckSizeIfEmpty() {
        if (sizeFromEdit == null || sizeToEdit == null || sizeSpecifyBox == null) {
            return;
        }

        final String from = sizeFromEdit.getText().toString();
        final String to = sizeToEdit.getText().toString();

        // One bound alone keeps the size filter enabled, e.g. only a minimum of "1024".
        if (StringUtils.isEmpty((CharSequence) from) && StringUtils.isEmpty((CharSequence) to)) {
            sizeSpecifyBox.setChecked(false);
        }
    }

    /** Opens the size-range picker seeded with the currently typed bounds. */
    private final void showSizePicker() {
        if (sizeFromEdit == null || sizeToEdit == null) {
            return;
        }

        // Each call builds a new picker and overwrites the field; -1 is given as the parse
        // fallback, which this class treats as an unset bound.
        sizePickerDialog = new SizeRangeDialog(getContext(),
                StringUtils.parseLong(sizeFromEdit.getText().toString(), -1),
                StringUtils.parseLong(sizeToEdit.getText().toString(), -1),
                new SizePresetListener());

        sizePickerDialog.show();
    }

    /** Dismisses the most recently opened size-range picker, if any. */
    private final void dismissSizePicker() {
        if (sizePickerDialog == null) {
            return;
        }

        sizePickerDialog.cancel();
    }

    /** Applies the bounds chosen in the size-range picker, sorting them ascending. */
    private final void applyPickedSize(final Object message) {
        // Any list item other than a RangeItem, including null when the list is missing, is
        // ignored.
        if (!(message instanceof RangeItem)) {
            return;
        }

        final RangeItem item = (RangeItem) message;
        setSizeFields(item.start, item.end);
    }

    /** Writes a size range into the from/to fields, sorting the bounds ascending. */
    private final void setSizeFields(final long from, final long to) {
        if (sizeFromEdit == null || sizeToEdit == null) {
            return;
        }

        final long f, t;
        // The bounds are swapped only when both are set and out of order: from=500, to=100 becomes
        // 100..500, while from=500, to=-1 stays as is.
        if (from >= 0 && to >= 0 && from > to) {
            f = to;
            t = from;
        } else {
            f = from;
            t = to;
        }

        // A negative bound clears its field, so -1 leaves it empty instead of showing "-1".
        sizeFromEdit.setText(f < 0 ? null : Long.toString(f));
        sizeToEdit.setText(t < 0 ? null : Long.toString(t));
    }

    /** Rewrites the size fields from their current contents, sorting the bounds. */
    private final void refreshSizeFields() {
        if (sizeFromEdit == null || sizeToEdit == null) {
            return;
        }

        // Re-parsing and writing back normalises the text, so an unparsable or negative entry is
        // cleared and a reversed pair is sorted.
        setSizeFields(
                StringUtils.parseLong(sizeFromEdit.getText().toString(), -1),
                StringUtils.parseLong(sizeToEdit.getText().toString(), -1));
    }

    /** Shows the label text followed by the formatted size typed in its field. */
    private final void updateSizeLabel(final TextView label, final Editable edit,
                                       final String unitText) {
        if (label == null || edit == null) {
            return;
        }

        // A negative or unset value shows the bare label text; otherwise the formatted size is
        // joined after it with a space.
        final long size = StringUtils.parseLong(edit.toString(), -1);
        label.setText(size >= 0
                ? FormatUtils.joinNonNull(unitText, FormatUtils.formatSizeSimple(size), " ") : unitText);
    }

    /** Refreshes one min/max label as the user edits its size field. */
    private final class SizeTextWatcher implements TextWatcher {

        /**
         * Each watcher owns one label and its fixed prefix text, taken from resources in
         * populateContent.
         */
        private final TextView label;
        private final String unitText;

        private SizeTextWatcher(final TextView label, final String unitText) {
            this.label = label;
            this.unitText = unitText;
        }

        @Override
        public final void afterTextChanged(final Editable edit) {
            // This also fires when setSizeFields or loadSettings call setText, so the labels stay
            // in step with programmatic changes once the watcher is attached.
            updateSizeLabel(label, edit, unitText);
        }

        @Override
        public final void beforeTextChanged(CharSequence s, int start, int count,
                                            int after) {}

        @Override
        public final void onTextChanged(CharSequence s, int start, int before, int count) {}
    }

    /** Fills the size range from a {@link RangeItem} picked in the size-range picker. */
    private final class SizePresetListener implements AdapterView.OnItemClickListener {
        @Override
        public final void onItemClick(final AdapterView<?> list, final View view,
                                      final int which, final long id) {
            // The clicked row's item is looked up by position and applied before the picker is
            // closed.
            applyPickedSize(list == null ? null : list.getItemAtPosition(which));
            dismissSizePicker();
        }
    }

    /** Opens the size-range picker seeded with the currently typed bounds. */
    private final class PickerButtonListener implements View.OnClickListener {
        @Override
        public final void onClick(final View view) {
            // Closing any earlier picker first means at most one picker is open at a time.
            dismissSizePicker();
            showSizePicker();
        }
    }

    /** Reveals or hides the size group when its enable-checkbox changes. */
    private final class SizeSpecifyListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public final void onCheckedChanged(final CompoundButton button,
                                           final boolean checked) {
            updateSizeSection();
        }
    }

    /** Shows or hides the custom filter group when a file-type category checkbox changes. */
    private final class CustomSectionListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public final void onCheckedChanged(final CompoundButton button,
                                           final boolean checked) {
            // Attached to all six category boxes, though updateCustomSection reads only the custom
            // and type boxes.
            updateCustomSection();
        }
    }

    /** Reveals or hides the file-type group when its enable-checkbox changes. */
    private final class TypeSpecifyListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public final void onCheckedChanged(final CompoundButton button,
                                           final boolean checked) {
            updateTypeSection();
            // Custom visibility depends on the type box as well, so both sections are refreshed
            // when it changes.
            updateCustomSection();
        }
    }

    /** Persists the dialog state and applies the file-type filters. */
    @Override
    public final void cancel() {
        // Normalising first means empty groups are stored with their enable box off and the size
        // bounds already sorted.
        refreshViews();

        // Saving comes before applying, and both happen before the superclass cancel.
        saveSettings();
        applyFilters();

        super.cancel();
    }

    /** Writes the current filter values to "perferences" and returns the prefs. */
    private final SharedPreferences saveSettings() {
        // If any guarded view is null, nothing is written and null is returned.
        if (includeTypeEdit == null || excludeTypeEdit == null || sizeFromEdit == null
                || sizeToEdit == null || hiddenFileBox == null || hiddenFolderBox == null
                || customBox == null || appBox == null || documentBox == null
                || videoBox == null || audioBox == null || imageBox == null
                || typeSpecifyBox == null) {
            return null;
        }

        final Context context = this.getContext();
        if (context == null) {
            return null;
        }

        final SharedPreferences perferences
                = context.getSharedPreferences("perferences",
                Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = perferences.edit();

        // The raw field text is stored; empty fields are saved as empty strings.
        editor.putString("PERFERENCES_FILE_TYPE_INCLUDE",
                includeTypeEdit.getText().toString());
        editor.putString("PERFERENCES_FILE_TYPE_EXCLUDE",
                excludeTypeEdit.getText().toString());
        editor.putString("PERFERENCES_FILE_SIZE_FROM",
                sizeFromEdit.getText().toString());
        editor.putString("PERFERENCES_FILE_SIZE_TO",
                sizeToEdit.getText().toString());

        editor.putBoolean("PERFERENCES_CHECKED_SEARCH_NOMEDIA",
                noMediaBox.isChecked());
        editor.putBoolean("PERFERENCES_CHECKED_SEARCH_HIDDEN_FOLDER",
                hiddenFolderBox.isChecked());
        editor.putBoolean("PERFERENCES_CHECKED_SEARCH_HIDDEN_FILE",
                hiddenFileBox.isChecked());

        editor.putBoolean("PERFERENCES_CHECKED_SEARCH_SIZE_SPECIFY",
                sizeSpecifyBox.isChecked());

        editor.putBoolean("PERFERENCES_CHECKED_SEARCH_CUSTOM",
                customBox.isChecked());
        editor.putBoolean("PERFERENCES_CHECKED_SEARCH_APP",
                appBox.isChecked());
        editor.putBoolean("PERFERENCES_CHECKED_SEARCH_DOCUMENT",
                documentBox.isChecked());
        editor.putBoolean("PERFERENCES_CHECKED_SEARCH_VIDEO",
                videoBox.isChecked());
        editor.putBoolean("PERFERENCES_CHECKED_SEARCH_AUDIO",
                audioBox.isChecked());
        editor.putBoolean("PERFERENCES_CHECKED_SEARCH_IMAGE",
                imageBox.isChecked());
        editor.putBoolean("PERFERENCES_CHECKED_SEARCH_TYPE_SPECIFY",
                typeSpecifyBox.isChecked());

        // commit writes synchronously; its boolean result is ignored.
        editor.commit();

        return perferences;
    }

    /** Restores the filter values from "perferences" and returns the prefs. */
    private final SharedPreferences loadSettings() {
        if (includeTypeEdit == null || excludeTypeEdit == null || sizeFromEdit == null
                || sizeToEdit == null || noMediaBox == null || hiddenFolderBox == null
                || hiddenFileBox == null || sizeSpecifyBox == null || customBox == null
                || appBox == null || documentBox == null || videoBox == null || audioBox == null
                || imageBox == null || typeSpecifyBox == null) {
            // Nothing is restored in this case, so the views keep their layout state.
            return null;
        }

        final Context context = this.getContext();
        if (context == null) {
            return null;
        }

        final SharedPreferences perferences
                = context.getSharedPreferences("perferences",
                Context.MODE_PRIVATE);

        // A missing key yields null, and setText(null) leaves the field empty.
        includeTypeEdit.setText(
                perferences.getString("PERFERENCES_FILE_TYPE_INCLUDE", null));
        excludeTypeEdit.setText(
                perferences.getString("PERFERENCES_FILE_TYPE_EXCLUDE", null));
        sizeFromEdit.setText(
                perferences.getString("PERFERENCES_FILE_SIZE_FROM", null));
        sizeToEdit.setText(
                perferences.getString("PERFERENCES_FILE_SIZE_TO", null));

        // Defaults: hidden files and folders included, image the only category on, and the type,
        // size, custom and nomedia options off; resetFilters uses the same values.
        noMediaBox.setChecked(
                perferences.getBoolean("PERFERENCES_CHECKED_SEARCH_NOMEDIA", false));
        hiddenFolderBox.setChecked(
                perferences.getBoolean("PERFERENCES_CHECKED_SEARCH_HIDDEN_FOLDER",
                        true));
        hiddenFileBox.setChecked(
                perferences.getBoolean("PERFERENCES_CHECKED_SEARCH_HIDDEN_FILE",
                        true));

        // Restoring an enable box fires its checked-change listener when the state changes, which
        // updates the matching section visibility once listeners are attached.
        sizeSpecifyBox.setChecked(
                perferences.getBoolean("PERFERENCES_CHECKED_SEARCH_SIZE_SPECIFY",
                        false));

        customBox.setChecked(
                perferences.getBoolean("PERFERENCES_CHECKED_SEARCH_CUSTOM", false));
        appBox.setChecked(
                perferences.getBoolean("PERFERENCES_CHECKED_SEARCH_APP", false));
        documentBox.setChecked(
                perferences.getBoolean("PERFERENCES_CHECKED_SEARCH_DOCUMENT", false));
        videoBox.setChecked(
                perferences.getBoolean("PERFERENCES_CHECKED_SEARCH_VIDEO", false));
        audioBox.setChecked(
                perferences.getBoolean("PERFERENCES_CHECKED_SEARCH_AUDIO", false));
        imageBox.setChecked(
                perferences.getBoolean("PERFERENCES_CHECKED_SEARCH_IMAGE", true));
        typeSpecifyBox.setChecked(
                perferences.getBoolean("PERFERENCES_CHECKED_SEARCH_TYPE_SPECIFY",
                        false));

        return perferences;
    }

    /** Resets every search filter to its default. */
    private final void resetFilters() {
        if (noMediaBox == null || hiddenFolderBox == null || hiddenFileBox == null
                || sizeSpecifyBox == null || customBox == null || appBox == null
                || documentBox == null || videoBox == null || audioBox == null
                || imageBox == null || typeSpecifyBox == null) {
            return;
        }

        // Only checkboxes are reset; the suffix and size text fields keep their contents.
        noMediaBox.setChecked(false);
        hiddenFolderBox.setChecked(true);
        hiddenFileBox.setChecked(true);

        // Setting the enable boxes fires their listeners, so the size, type and custom groups hide
        // straight away.
        sizeSpecifyBox.setChecked(false);

        customBox.setChecked(false);
        appBox.setChecked(false);
        documentBox.setChecked(false);
        videoBox.setChecked(false);
        audioBox.setChecked(false);
        imageBox.setChecked(true);
        typeSpecifyBox.setChecked(false);
    }

    /** Applies the file-type checkboxes and custom include/exclude suffix lists. */
    private final void applyFilters() {
        if (imageBox == null || audioBox == null || videoBox == null
                || documentBox == null || appBox == null || customBox == null
                || includeTypeEdit == null || excludeTypeEdit == null) {
            // If any of these views is null, FileTypes keeps whatever it was last given.
            return;
        }

        boolean image = imageBox.isChecked();
        boolean audio = audioBox.isChecked();
        boolean video = videoBox.isChecked();
        boolean document = documentBox.isChecked();
        boolean app = appBox.isChecked();
        boolean custom = customBox.isChecked();
        String include = includeTypeEdit.getText().toString();
        String exclude = excludeTypeEdit.getText().toString();

        // Each category flag is pushed on its own before the matcher is configured; the type
        // enable box is not passed.
        FileTypes.setImageEnabled(image);
        FileTypes.setAudioEnabled(audio);
        FileTypes.setVideoEnabled(video);
        FileTypes.setDocumentEnabled(document);
        FileTypes.setApkEnabled(app);

        // All six flags and both raw suffix strings go in together, whether or not the custom box
        // is checked.
        FileTypes.configureMatcher(image, audio, video, document, app, custom, include, exclude);
    }

    @Override
    public final void populateContent(final Context context) {
        // Without a context the unit label strings cannot be loaded, so nothing is wired.
        if (context == null) {
            return;
        }

        // 重置
        TooltipBinder.bindLongClickTooltip(UiUtils.addImageButton(findViewById(R.id.vy),
                true, R.drawable.kn, R.string.ko,
                new View.OnClickListener() {
                    @Override
                    public final void onClick(final View v) {
                        resetFilters();
                    }
                }), true);

        // This section header only receives the long-press listener.
        View view = findViewById(R.id.wm);
        LongPressListener.attach(view);
        // 指定 种类
        typeSpecifyBox = findViewById(R.id.ll);
        // The enable box gets a checked-change listener for visibility, while its row gets a click
        // listener that toggles it.
        typeSpecifyBox.setOnCheckedChangeListener(new TypeSpecifyListener());
        view = findViewById(R.id.hl);
        view.setOnClickListener(new CheckToggleListener(typeSpecifyBox));
        LongPressListener.attach(view);

        imageBox = findViewById(R.id.il);
        // Every category box uses the same custom-section listener, so toggling any category
        // recomputes custom visibility.
        imageBox.setOnCheckedChangeListener(new CustomSectionListener());
        view = findViewById(R.id.wl);
        view.setOnClickListener(new CheckToggleListener(imageBox));
        LongPressListener.attach(view);

        audioBox = findViewById(R.id.vl);
        audioBox.setOnCheckedChangeListener(new CustomSectionListener());
        view = findViewById(R.id.jl);
        view.setOnClickListener(new CheckToggleListener(audioBox));
        LongPressListener.attach(view);

        videoBox = findViewById(R.id.xl);
        videoBox.setOnCheckedChangeListener(new CustomSectionListener());
        view = findViewById(R.id.ml);
        view.setOnClickListener(new CheckToggleListener(videoBox));
        LongPressListener.attach(view);

        documentBox = findViewById(R.id.pl);
        documentBox.setOnCheckedChangeListener(new CustomSectionListener());
        view = findViewById(R.id.fl);
        view.setOnClickListener(new CheckToggleListener(documentBox));
        LongPressListener.attach(view);

        appBox = findViewById(R.id.tc);
        appBox.setOnCheckedChangeListener(new CustomSectionListener());
        view = findViewById(R.id.kc);
        view.setOnClickListener(new CheckToggleListener(appBox));
        LongPressListener.attach(view);

        customBox = findViewById(R.id.rc);
        customBox.setOnCheckedChangeListener(new CustomSectionListener());
        view = findViewById(R.id.bc);
        view.setOnClickListener(new CheckToggleListener(customBox));
        LongPressListener.attach(view);

        includeTypeLabel = findViewById(R.id.oc);
        LongPressListener.attach(includeTypeLabel);
        includeTypeEdit = findViewById(R.id.hc);
        // Both suffix fields get a clear button and a NameInputFilter on what can be typed.
        UiUtils.addClearButton(includeTypeEdit);
        UiUtils.addInputFilter(includeTypeEdit, new NameInputFilter());
        excludeTypeLabel = findViewById(R.id.qc);
        LongPressListener.attach(excludeTypeLabel);
        excludeTypeEdit = findViewById(R.id.ec);
        UiUtils.addClearButton(excludeTypeEdit);
        UiUtils.addInputFilter(excludeTypeEdit, new NameInputFilter());

        // 指定 大小
        view = findViewById(R.id.ut);
        LongPressListener.attach(view);
        sizeSpecifyBox = findViewById(R.id.ac);
        sizeSpecifyBox.setOnCheckedChangeListener(new SizeSpecifyListener());
        view = findViewById(R.id.wc);
        view.setOnClickListener(new CheckToggleListener(sizeSpecifyBox));
        LongPressListener.attach(view);

        sizeFromLabel = findViewById(R.id.mc);
        LongPressListener.attach(sizeFromLabel);
        sizeFromEdit = findViewById(R.id.xc);
        // The watcher is attached after the field is found, so text set before this point does not
        // update the label.
        sizeFromEdit.addTextChangedListener(new SizeTextWatcher(sizeFromLabel,
                context.getString(R.string.kk)));
        // Both picker buttons open the same picker, seeded with both current bounds.
        findViewById(R.id.gc).setOnClickListener(new PickerButtonListener());

        sizeToLabel = findViewById(R.id.pc);
        LongPressListener.attach(sizeToLabel);
        sizeToEdit = findViewById(R.id.dc);
        sizeToEdit.addTextChangedListener(new SizeTextWatcher(sizeToLabel,
                context.getString(R.string.ik)));
        findViewById(R.id.kq).setOnClickListener(new PickerButtonListener());

        // 其他
        view = findViewById(R.id.tt);
        LongPressListener.attach(view);

        // The hidden-file, hidden-folder and nomedia options have no enable box or section
        // visibility; their rows only toggle the boxes.
        hiddenFileBox = findViewById(R.id.jm);
        view = findViewById(R.id.im);
        view.setOnClickListener(new CheckToggleListener(hiddenFileBox));
        LongPressListener.attach(view);

        hiddenFolderBox = findViewById(R.id.gm);
        view = findViewById(R.id.mm);
        view.setOnClickListener(new CheckToggleListener(hiddenFolderBox));
        LongPressListener.attach(view);

        noMediaBox = findViewById(R.id.dm);
        view = findViewById(R.id.pm);
        view.setOnClickListener(new CheckToggleListener(noMediaBox));
        LongPressListener.attach(view);
    }
}
