/*
 * Builds a search-filter dialog: it loads its checkboxes and text fields from FinderPreferences,
 * keeps them consistent as the user edits, and saves them back before posting a search message.
 * Each checkbox listener shows or hides its detail row. updateHeader runs a fixed pass that
 * unchecks boxes whose fields are empty, syncs row visibility and puts the size and date ranges in
 * order. Size, date and signature values are filled through child dialogs. The size and
 * signature-preset dialogs are tracked in fields, so a new one replaces the old and onStop closes
 * both, while TextWatchers keep each field's label in step with its parsed value.
 */
package com.selmevan.finder.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selmevan.finder.AppConfig;
import com.selmevan.finder.FinderPreferences;
import com.selmevan.finder.R;
import com.selmevan.finder.data.entry.FileItem;
import com.selmevan.finder.data.entry.RangeItem;
import com.selmevan.finder.ui.task.TooltipBinder;
import com.selmevan.finder.ui.widget.CheckToggleListener;
import com.selmevan.finder.ui.widget.HexInputFilter;
import com.selmevan.finder.ui.widget.NameInputFilter;
import com.selmevan.finder.util.FormatUtils;
import com.selmevan.finder.util.LongPressListener;
import com.selmevan.finder.util.StringUtils;
import com.selmevan.finder.util.UiUtils;

/**
 * Relies on MessageDialog for the title, custom content, buttons, button enablement and
 * postMessage; only the filter content is built and wired here.
 */
public final class SearchFilterDialog2 extends MessageDialog {

    /**
     * Preset rows offered by the header picker. Each row holds three strings: a label, a
     * space-separated sequence of two-character groups, and an offset string that is empty when
     * none is given. The whole table is passed to ItemListDialog.
     */
    private static final String[][] signatures = {
            {"JPEG", "FF D8 FF", ""},
            {"PNG", "89 50 4E 47 0D 0A 1A 0A", ""},
            {"GIF", "47 49 46 38", ""},
            {"WEBP", "52 49 46 46 ?? ?? ?? ?? 57 45 42 50", ""},
            {"BMP", "42 4D", ""},
            {"WAV", "57 41 56 45 66 6D 74 20", "8"},
            {"ZIP APK", "50 4B 03 04", ""},
            {"7Z", "37 7A BC AF 27 1C", ""},
            {"PDF", "25 50 44 46", ""},
            {"PPT", "A0 46 1D F0", "512"},
    };
    /**
     * Preset rows for the trailer picker, in the same three-column layout as signatures.
     */
    private static final String[][] trailers = {
            {"MP3 ID3V1", "54 41 47", "125"},
            {"PNG IEND", "49 45 4E 44", "4"},
    };

    /**
     * The size-range dialog currently open from this dialog, or null. cancelSizeDialog closes and
     * clears it, so at most one is tracked at a time.
     */
    private SizeRangeDialog sizeDialog;
    /**
     * The signature preset list currently open, or null. cancelSignatureDialog manages it the same
     * way.
     */
    private ItemListDialog presetDialog;

    /**
     * Scrolled to the bottom by updateMessageVisibility when a size, modified or date section is
     * switched on.
     */
    private ScrollView scrollView;
    /**
     * Visible only while typeCheck is checked.
     */
    private View signatureRow;
    /**
     * Visible only while sizeCheck is checked.
     */
    private View sizeRow;
    /**
     * Visible only while modifiedCheck is checked.
     */
    private View modifiedRow;
    /**
     * Visible only while dateCheck is checked.
     */
    private View createdRow;

    /**
     * The only field whose text gates the negative button.
     */
    private EditText nameInput;
    private CheckBox hiddenCheck;
    private CheckBox readOnlyCheck;
    private CheckBox systemCheck;
    private CheckBox typeCheck;
    private CheckBox imageCheck;
    private CheckBox documentCheck;
    private CheckBox audioCheck;
    private CheckBox videoCheck;
    private CheckBox archiveCheck;
    private CheckBox signatureCheck;
    /**
     * Both signature detail rows are shown only while signatureCheck and typeCheck are both
     * checked.
     */
    private View signatureDetailRow;
    private View signatureDetailRow2;
    private TextView hexLabel;
    private EditText hexInput;
    private TextView hexMaskLabel;
    private EditText hexMaskInput;
    private CheckBox sizeCheck;
    private TextView minSizeLabel;
    private EditText minSizeInput;
    private TextView maxSizeLabel;
    private EditText maxSizeInput;
    private CheckBox modifiedCheck;
    private TextView modifiedFromLabel;
    private EditText modifiedFromInput;
    private TextView modifiedToLabel;
    private EditText modifiedToInput;
    private CheckBox dateCheck;
    private TextView headerPatternLabel;
    private EditText headerPatternInput;
    private TextView headerOffsetLabel;
    private EditText headerOffsetInput;
    private TextView trailerPatternLabel;
    private EditText trailerPatternInput;
    private TextView trailerOffsetLabel;
    private EditText trailerOffsetInput;

    /**
     * Inflates the content and wires each widget, then loads the saved values. updateButtons and
     * updateHeader then run so that button enablement and row visibility match the loaded values
     * before the dialog frame is configured.
     */
    public SearchFilterDialog2(Context context, Handler handler) {
        // The style follows AppConfig.darkTheme; the integer and the handler are passed straight
        // to MessageDialog.
        super(context, (AppConfig.darkTheme ? R.style.k : R.style.b), 132, handler);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View content = inflater.inflate(R.layout.rv, null, false);
        // The image button added below resets the filter checkboxes to their defaults, then runs
        // updateHeader to resync rows and fields.
        View.OnClickListener clickListener = new View.OnClickListener() {
            public final void onClick(View v) {
                resetChecks();
                updateHeader();
            }
        };
        // The button is added to a view looked up on the dialog itself, not on the inflated
        // content, and its long click is bound through TooltipBinder.
        TooltipBinder.bindLongClickTooltip(UiUtils.addImageButton(
                findViewById(R.id.vy),
                true, R.drawable.fy, R.string.ko, clickListener), true);
        scrollView = content.findViewById(R.id.xh);
        signatureRow = content.findViewById(R.id.ql);
        sizeRow = content.findViewById(R.id.vc);
        modifiedRow = content.findViewById(R.id.yq);
        createdRow = content.findViewById(R.id.aq);
        LongPressListener.attach(content.findViewById(R.id.gh));
        nameInput = content.findViewById(R.id.dh);
        // Every edit of the name re-runs updateButtons, which enables the negative button only for
        // a non-blank name.
        nameInput.addTextChangedListener(new NameTextWatcher());
        UiUtils.addClearButton(nameInput);
        hiddenCheck = content.findViewById(R.id.yl);
        View hiddenView = content.findViewById(R.id.tl);
        // Clicking the row view, not just the box, toggles the box through CheckToggleListener.
        // The same pattern repeats for each checkbox below.
        hiddenView.setOnClickListener(new CheckToggleListener(hiddenCheck));
        LongPressListener.attach(hiddenView);
        readOnlyCheck = content.findViewById(R.id.zl);
        View readOnlyView = content.findViewById(R.id.nl);
        readOnlyView.setOnClickListener(new CheckToggleListener(readOnlyCheck));
        LongPressListener.attach(readOnlyView);
        systemCheck = content.findViewById(R.id.sl);
        View systemView = content.findViewById(R.id.ul);
        systemView.setOnClickListener(new CheckToggleListener(systemCheck));
        LongPressListener.attach(systemView);
        typeCheck = content.findViewById(R.id.ll);
        // Toggling the type box refreshes the signature row and its detail rows together, since
        // both depend on it.
        typeCheck.setOnCheckedChangeListener(new ContentCheckListener());
        View typeView = content.findViewById(R.id.hl);
        typeView.setOnClickListener(new CheckToggleListener(typeCheck));
        LongPressListener.attach(typeView);
        imageCheck = content.findViewById(R.id.il);
        View imageView = content.findViewById(R.id.wl);
        imageView.setOnClickListener(new CheckToggleListener(imageCheck));
        LongPressListener.attach(imageView);
        documentCheck = content.findViewById(R.id.vl);
        View documentView = content.findViewById(R.id.jl);
        documentView.setOnClickListener(new CheckToggleListener(documentCheck));
        LongPressListener.attach(documentView);
        audioCheck = content.findViewById(R.id.xl);
        View audioView = content.findViewById(R.id.ml);
        audioView.setOnClickListener(new CheckToggleListener(audioCheck));
        LongPressListener.attach(audioView);
        videoCheck = content.findViewById(R.id.pl);
        View videoView = content.findViewById(R.id.fl);
        videoView.setOnClickListener(new CheckToggleListener(videoCheck));
        LongPressListener.attach(videoView);
        archiveCheck = content.findViewById(R.id.tc);
        View archiveView = content.findViewById(R.id.kc);
        archiveView.setOnClickListener(new CheckToggleListener(archiveCheck));
        LongPressListener.attach(archiveView);
        signatureCheck = content.findViewById(R.id.rc);
        // Changing the signature box only re-evaluates the detail rows, which also depend on
        // typeCheck.
        signatureCheck.setOnCheckedChangeListener(new SignatureCheckListener());
        signatureDetailRow = content.findViewById(R.id.zc);
        signatureDetailRow2 = content.findViewById(R.id.lc);
        View signatureView = content.findViewById(R.id.bc);
        signatureView.setOnClickListener(new CheckToggleListener(signatureCheck));
        LongPressListener.attach(signatureView);
        hexLabel = content.findViewById(R.id.oc);
        LongPressListener.attach(hexLabel);
        hexInput = content.findViewById(R.id.hc);
        UiUtils.addClearButton(hexInput);
        // hexInput and hexMaskInput take NameInputFilter, while the header and trailer pattern
        // fields further down take HexInputFilter.
        UiUtils.addInputFilter(hexInput, new NameInputFilter());
        hexMaskLabel = content.findViewById(R.id.qc);
        LongPressListener.attach(hexMaskLabel);
        hexMaskInput = content.findViewById(R.id.ec);
        UiUtils.addClearButton(hexMaskInput);
        UiUtils.addInputFilter(hexMaskInput, new NameInputFilter());
        sizeCheck = content.findViewById(R.id.ac);
        // Switching size on also scrolls the dialog down so the revealed row can be seen.
        sizeCheck.setOnCheckedChangeListener(new SizeCheckListener());
        View sizeView = content.findViewById(R.id.wc);
        sizeView.setOnClickListener(new CheckToggleListener(sizeCheck));
        LongPressListener.attach(sizeView);
        minSizeLabel = content.findViewById(R.id.mc);
        LongPressListener.attach(minSizeLabel);
        minSizeInput = content.findViewById(R.id.xc);
        // Each size label shows its prefix followed by the byte count formatted by
        // FormatUtils.formatSizeSimple. When the text reads as negative, it shows the prefix
        // alone.
        minSizeInput.addTextChangedListener(new SizeLabelTextWatcher(minSizeLabel, context.getString(R.string.kk)));
        // One listener serves both size buttons. Each click closes any open size dialog before
        // opening a new one seeded with the current min and max.
        View.OnClickListener sizeClickListener = new SizeClickListener();
        content.findViewById(R.id.gc).setOnClickListener(sizeClickListener);
        maxSizeLabel = content.findViewById(R.id.pc);
        LongPressListener.attach(maxSizeLabel);
        maxSizeInput = content.findViewById(R.id.dc);
        maxSizeInput.addTextChangedListener(new SizeLabelTextWatcher(maxSizeLabel, context.getString(R.string.ik)));
        content.findViewById(R.id.kq).setOnClickListener(sizeClickListener);
        modifiedCheck = content.findViewById(R.id.bq);
        modifiedCheck.setOnCheckedChangeListener(new ModifiedCheckListener());
        View modifiedView = content.findViewById(R.id.tq);
        modifiedView.setOnClickListener(new CheckToggleListener(modifiedCheck));
        LongPressListener.attach(modifiedView);
        modifiedFromLabel = content.findViewById(R.id.nq);
        LongPressListener.attach(modifiedFromLabel);
        modifiedFromInput = content.findViewById(R.id.zq);
        // TYPE_NULL keeps the soft keyboard from opening, so the date is set only through the
        // picker opened by clicking the field or its button.
        modifiedFromInput.setInputType(InputType.TYPE_NULL);
        View.OnClickListener datePickerButtonListener = new DatePickerClickListener(modifiedFromInput);
        modifiedFromInput.setOnClickListener(datePickerButtonListener);
        // The label watcher reads the field with StringUtils.parseSize and appends the value
        // formatted as a date.
        modifiedFromInput.addTextChangedListener(new DateLabelTextWatcher(modifiedFromLabel, context.getString(R.string.tk)));
        content.findViewById(R.id.oq).setOnClickListener(datePickerButtonListener);
        modifiedToLabel = content.findViewById(R.id.sq);
        LongPressListener.attach(modifiedToLabel);
        modifiedToInput = content.findViewById(R.id.lq);
        modifiedToInput.setInputType(InputType.TYPE_NULL);
        View.OnClickListener datePickerButtonListener2 = new DatePickerClickListener(modifiedToInput);
        modifiedToInput.setOnClickListener(datePickerButtonListener2);
        modifiedToInput.addTextChangedListener(new DateLabelTextWatcher(modifiedToLabel, context.getString(R.string.jk)));
        content.findViewById(R.id.cq).setOnClickListener(datePickerButtonListener2);
        dateCheck = content.findViewById(R.id.iq);
        // dateCheck controls createdRow, and updateDateCheck clears it when both pattern fields
        // are empty.
        dateCheck.setOnCheckedChangeListener(new DateCheckListener());
        View dateView = content.findViewById(R.id.eq);
        dateView.setOnClickListener(new CheckToggleListener(dateCheck));
        LongPressListener.attach(dateView);
        headerPatternLabel = content.findViewById(R.id.vq);
        LongPressListener.attach(headerPatternLabel);
        headerPatternInput = content.findViewById(R.id.mq);
        // HexTextWatcher both relabels and rewrites the field itself into space-separated pairs.
        headerPatternInput.addTextChangedListener(new HexTextWatcher(headerPatternLabel, context.getString(R.string.hk)));
        UiUtils.addInputFilter(headerPatternInput, new HexInputFilter());
        headerOffsetLabel = content.findViewById(R.id.gq);
        LongPressListener.attach(headerOffsetLabel);
        headerOffsetInput = content.findViewById(R.id.fq);
        UiUtils.addClearButton(headerOffsetInput);
        // The picker lists the signatures table, seeded with the current pattern and offset.
        // Picking a row writes back into these same two fields.
        View.OnClickListener signaturePickerListener1 = new SignaturePickerClickListener(signatures, headerPatternInput, headerOffsetInput);
        content.findViewById(R.id.xq).setOnClickListener(signaturePickerListener1);
        trailerPatternLabel = content.findViewById(R.id.pq);
        LongPressListener.attach(trailerPatternLabel);
        trailerPatternInput = content.findViewById(R.id.dq);
        trailerPatternInput.addTextChangedListener(new HexTextWatcher(trailerPatternLabel, context.getString(R.string.uk)));
        UiUtils.addInputFilter(trailerPatternInput, new HexInputFilter());
        trailerOffsetLabel = content.findViewById(R.id.ye);
        LongPressListener.attach(trailerOffsetLabel);
        trailerOffsetInput = content.findViewById(R.id.re);
        UiUtils.addClearButton(trailerOffsetInput);
        // Same picker wiring as the header fields, but over the trailers table.
        View.OnClickListener signaturePickerListener2 = new SignaturePickerClickListener(trailers, trailerPatternInput, trailerOffsetInput);
        content.findViewById(R.id.te).setOnClickListener(signaturePickerListener2);
        // Restores the saved filter into the fields and boxes; saveSearchOptions below takes the
        // same widgets' values in the same order.
        FinderPreferences.loadSearchOptions(context, nameInput, hiddenCheck, readOnlyCheck, systemCheck, typeCheck,
                imageCheck, documentCheck, audioCheck, videoCheck, archiveCheck, signatureCheck, hexInput, hexMaskInput,
                sizeCheck, minSizeInput, maxSizeInput, modifiedCheck, modifiedFromInput, modifiedToInput, dateCheck,
                headerPatternInput, trailerPatternInput, headerOffsetInput, trailerOffsetInput);
        updateButtons();
        updateHeader();
        setTitle(context.getString(R.string.wb));
        setCustomContent(content);
        // The negative button removes this dialog through UiUtils.removeDialogSafe, normalizes the
        // filter, saves it and posts the search message. It is enabled only while the name is not
        // blank.
        setNegativeButton(context.getString(R.string.te), new View.OnClickListener() {
            public final void onClick(View v) {
                Activity activity = getOwnerActivity();
                UiUtils.removeDialogSafe(activity, requestCode);
                // Saving and posting are skipped entirely if any widget reference is null.
                if (nameInput != null && hiddenCheck != null && readOnlyCheck != null && systemCheck != null && typeCheck != null
                        && imageCheck != null && documentCheck != null && audioCheck != null && videoCheck != null
                        && archiveCheck != null && signatureCheck != null && hexInput != null && hexMaskInput != null
                        && sizeCheck != null && minSizeInput != null && maxSizeInput != null && modifiedCheck != null
                        && modifiedFromInput != null && modifiedToInput != null && dateCheck != null
                        && headerPatternInput != null && trailerPatternInput != null && headerOffsetInput != null
                        && trailerOffsetInput != null) {
                    // updateHeader runs first, so the saved values are the normalized ones: empty
                    // sections unchecked and the size and date ranges swapped into order.
                    updateHeader();
                    FinderPreferences.saveSearchOptions(getContext(), nameInput.getText().toString(), hiddenCheck.isChecked(),
                            readOnlyCheck.isChecked(), systemCheck.isChecked(), typeCheck.isChecked(), imageCheck.isChecked(), 
                            documentCheck.isChecked(), audioCheck.isChecked(), videoCheck.isChecked(), archiveCheck.isChecked(),
                            signatureCheck.isChecked(), hexInput.getText().toString(), hexMaskInput.getText().toString(), 
                            sizeCheck.isChecked(), minSizeInput.getText().toString(), maxSizeInput.getText().toString(),
                            modifiedCheck.isChecked(), modifiedFromInput.getText().toString(), modifiedToInput.getText().toString(),
                            dateCheck.isChecked(), headerPatternInput.getText().toString(), trailerPatternInput.getText().toString(),
                            headerOffsetInput.getText().toString(), trailerOffsetInput.getText().toString());
                    // The request code is recorded before the message is posted. Handlers that
                    // read AppConfig.searchType will then already see 351.
                    AppConfig.searchType = 351;
                    postMessage(351, null);
                }
            }
        });
        setPositiveButton(context.getString(R.string.fe), null);
        UiUtils.setSelectionSafe(nameInput, -1, -1);
    }

    /**
     * Keeps the negative button's enabled state in step with the name text.
     */
    private final class NameTextWatcher implements TextWatcher {
        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public final void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public final void afterTextChanged(Editable s) {
            updateButtons();
        }
    };

    /**
     * Attached to typeCheck, on which both the signature row and the detail rows depend.
     */
    private final class ContentCheckListener implements CompoundButton.OnCheckedChangeListener {
        public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            updateSignatureRow();
            updateSignatureDetailRows();
        }
    };

    /**
     * Attached to signatureCheck; the detail rows also need typeCheck, so only they are
     * re-evaluated.
     */
    private final class SignatureCheckListener implements CompoundButton.OnCheckedChangeListener {
        public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            updateSignatureDetailRows();
        }
    };

    /**
     * Shows or hides the size row. Only switching on scrolls the dialog, so unchecking leaves the
     * scroll position alone.
     */
    private final class SizeCheckListener implements CompoundButton.OnCheckedChangeListener {
        public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            updateSizeRow();
            if (isChecked)
                updateMessageVisibility();
        }
    };

    /**
     * Same as the size listener, for the modified-date row.
     */
    private final class ModifiedCheckListener implements CompoundButton.OnCheckedChangeListener {
        public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            updateModifiedRow();
            if (isChecked)
                updateMessageVisibility();
        }
    };

    /**
     * Same as the size listener, for createdRow.
     */
    private final class DateCheckListener implements CompoundButton.OnCheckedChangeListener {
        public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            updateDateRow();
            if (isChecked)
                updateMessageVisibility();
        }
    };

    /**
     * Cancelling first means a second click replaces the tracked size dialog instead of leaving an
     * untracked one open.
     */
    private final class SizeClickListener implements View.OnClickListener {
        public final void onClick(View v) {
            cancelSizeDialog();
            showSizeDialog();
        }
    };

    /**
     * Opens a date picker for the field it was built with; one instance serves both the field and
     * its button.
     */
    private final class DatePickerClickListener implements View.OnClickListener {
        private final EditText dateInput;

        public DatePickerClickListener(EditText input) {
            this.dateInput = input;
        }

        public final void onClick(View v) {
            showDatePicker(dateInput);
        }
    };

    /**
     * Every date change in the picker is written into the field at once: StringUtils.toMillis
     * converts it to a time and setDateText formats it.
     */
    private final class DatePickedListener implements DatePicker.OnDateChangedListener {
        private final EditText dateInput;

        public DatePickedListener(EditText input) {
            this.dateInput = input;
        }

        @Override
        public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            setDateText(dateInput, StringUtils.toMillis(year, monthOfYear, dayOfMonth, -1));
        }
    };

    /**
     * Opens the preset list for one pattern/offset field pair, replacing any list already open.
     */
    private final class SignaturePickerClickListener implements View.OnClickListener {
        private final String[][] presets;
        private final EditText patternInput;
        private final EditText offsetInput;

        public SignaturePickerClickListener(String[][] presets, EditText patternInput, EditText offsetInput) {
            this.presets = presets;
            this.patternInput = patternInput;
            this.offsetInput = offsetInput;
        }

        public final void onClick(View v) {
            cancelSignatureDialog();
            showSignaturePicker(presets, patternInput, offsetInput);
        }
    };

    /**
     * Applies the clicked range, then closes the size dialog. A null parent gives a null item,
     * which applySizeRange ignores.
     */
    private final class SizePresetItemListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            applySizeRange(parent == null ? null : parent.getItemAtPosition(position));
            cancelSizeDialog();
        }
    }

    /**
     * Copies the clicked preset into its field pair and closes the list. Null or non-FileItem
     * items leave the fields unchanged.
     */
    private final class SignaturePresetClickListener implements AdapterView.OnItemClickListener {
        private final EditText patternInput;
        private final EditText offsetInput;

        public SignaturePresetClickListener(EditText patternInput, EditText offsetInput) {
            this.patternInput = patternInput;
            this.offsetInput = offsetInput;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            applySignaturePreset(parent == null ? null : parent.getItemAtPosition(position), patternInput, offsetInput);
            cancelSignatureDialog();
        }
    }

    /**
     * Relabels a size field from its parsed byte count after each edit.
     */
    private final class SizeLabelTextWatcher implements TextWatcher {
        private final TextView label;
        private final String prefix;

        private SizeLabelTextWatcher(TextView target, String text) {
            this.label = target;
            this.prefix = text;
        }

        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public final void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        public final void afterTextChanged(Editable s) {
            updateBytesLabel(label, s, prefix);
        }
    }

    /**
     * Relabels a date field after each edit through updateSizeLabel, which formats the value as a
     * date.
     */
    private final class DateLabelTextWatcher implements TextWatcher {
        private final TextView label;
        private final String prefix;

        private DateLabelTextWatcher(TextView target, String text) {
            this.label = target;
            this.prefix = text;
        }

        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public final void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        public final void afterTextChanged(Editable s) {
            updateSizeLabel(label, s, prefix);
        }
    }

    /**
     * After each edit, reformats a pattern field into space-separated pairs and relabels it.
     */
    private final class HexTextWatcher implements TextWatcher {
        private final TextView label;
        private final String prefix;

        // Guards against re-entry while the editable is being reformatted.
        private boolean updating;

        private HexTextWatcher(TextView target, String text) {
            this.label = target;
            this.prefix = text;
            this.updating = false;
        }

        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public final void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        public final void afterTextChanged(Editable s) {
            // The nested call comes from editable.replace inside formatHexInput, which fires
            // afterTextChanged again. Returning here stops that call from recursing.
            if (updating)
                return;

            updating = true;
            updateHexLabel(label, s, prefix);
            updating = false;
        }
    }

    // Rewrites the input as space-separated pairs of characters, without a trailing space.
    private final String formatHexInput(Editable editable) {
        // Returns null for a null or empty editable and leaves it untouched.
        if (editable == null)
            return null;

        int length = editable.length();
        if (length <= 0)
            return null;

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            char c = editable.charAt(i);
            // Existing spaces are dropped, so the pairing is rebuilt from scratch on every edit.
            if (c == ' ')
                continue;
            builder.append(c);
            // A space follows every second kept character, at builder lengths 2, 5, 8 and so on.
            // "ABCDE" grows to "AB CD E", and "ABCD" ends as "AB CD ".
            if (builder.length() % 3 == 2)
                builder.append(' ');
        }

        int textLength = builder.length();
        // Trims the single trailing space left when the number of kept characters is even, so "AB
        // CD " becomes "AB CD".
        int end = (textLength > 0 && builder.charAt(textLength - 1) == ' ') ? (textLength - 1) : textLength;
        // Rewrites the whole editable in place, which is what re-enters the watcher.
        editable.replace(0, length, builder, 0, end);
        return editable.toString();
    }

    /**
     * Runs the checkbox sync first, then row visibility, then range normalization. The five
     * update*Check methods only ever uncheck. setChecked fires listeners only on a real change, so
     * the explicit row updates that follow also cover boxes whose state did not change.
     */
    private final void updateHeader() {
        // Must precede updateTypeCheck: if signature was the only content box and its fields are
        // empty, it is unchecked here, and updateTypeCheck then sees all six boxes off.
        updateSignatureCheck();
        updateTypeCheck();
        updateSizeCheck();
        updateModifiedCheck();
        updateDateCheck();
        updateSignatureRow();
        updateSignatureDetailRows();
        updateSizeRow();
        updateModifiedRow();
        updateDateRow();
        // Re-reads both size fields and rewrites them in order; a field read as negative is
        // cleared.
        refreshSizeFields();
        // Orders and reformats the two modified-date fields the same way.
        normalizeDateRange();
    }

    private final void updateButtons() {
        if (nameInput == null)
            return;

        Editable name = nameInput.getText();
        // The negative button is enabled only while the name field is not blank. This method is
        // re-run on every edit of the name.
        setNegativeEnabled(!StringUtils.isBlank(name));
    }

    /**
     * Restores the default checkbox state: every box off except imageCheck. Text fields are left
     * as they are, and the reset button then runs updateHeader to reapply the empty-section rules.
     */
    private final void resetChecks() {
        // Does nothing unless every widget was found, the same guard the negative button uses.
        if (nameInput == null || hiddenCheck == null || readOnlyCheck == null || systemCheck == null || typeCheck == null
                || imageCheck == null || documentCheck == null || audioCheck == null || videoCheck == null
                || archiveCheck == null || signatureCheck == null || hexInput == null || hexMaskInput == null
                || sizeCheck == null || minSizeInput == null || maxSizeInput == null || modifiedCheck == null
                || modifiedFromInput == null || modifiedToInput == null || dateCheck == null
                || headerPatternInput == null || trailerPatternInput == null || headerOffsetInput == null
                || trailerOffsetInput == null)
            return;

        hiddenCheck.setChecked(false);
        readOnlyCheck.setChecked(false);
        systemCheck.setChecked(false);
        typeCheck.setChecked(false);
        imageCheck.setChecked(true);
        documentCheck.setChecked(false);
        audioCheck.setChecked(false);
        videoCheck.setChecked(false);
        archiveCheck.setChecked(false);
        signatureCheck.setChecked(false);
        sizeCheck.setChecked(false);
        modifiedCheck.setChecked(false);
        dateCheck.setChecked(false);
    }

    private final void updateSignatureRow() {
        if (typeCheck == null || signatureRow == null)
            return;

        signatureRow.setVisibility(typeCheck.isChecked() ? View.VISIBLE : View.GONE);
    }

    /**
     * Unchecks typeCheck when none of the six content boxes is checked; it never checks it. With
     * only imageCheck on, typeCheck keeps whatever state it has.
     */
    private final void updateTypeCheck() {
        if (typeCheck == null || imageCheck == null || documentCheck == null || audioCheck == null
                || videoCheck == null || archiveCheck == null || signatureCheck == null)
            return;

        if (!imageCheck.isChecked() && !documentCheck.isChecked() && !audioCheck.isChecked()
                && !videoCheck.isChecked() && !archiveCheck.isChecked() && !signatureCheck.isChecked())
            typeCheck.setChecked(false);
    }

    /**
     * The detail rows need both boxes: with signatureCheck on and typeCheck off, they stay hidden.
     */
    private final void updateSignatureDetailRows() {
        if (signatureCheck == null || typeCheck == null || signatureDetailRow == null || signatureDetailRow2 == null)
            return;

        int visibility = (signatureCheck.isChecked() && typeCheck.isChecked()) ? View.VISIBLE : View.GONE;
        signatureDetailRow.setVisibility(visibility);
        signatureDetailRow2.setVisibility(visibility);
    }

    /**
     * Unchecks the signature box when both the hex and mask fields are empty. One non-empty field
     * is enough to keep its current state.
     */
    private final void updateSignatureCheck() {
        if (hexInput == null || hexMaskInput == null || signatureCheck == null)
            return;

        String hex = hexInput.getText().toString();
        String hexMask = hexMaskInput.getText().toString();
        if (StringUtils.isEmpty((CharSequence) hex) && StringUtils.isEmpty((CharSequence) hexMask))
            signatureCheck.setChecked(false);
    }

    private final void updateSizeRow() {
        if (sizeCheck == null || sizeRow == null)
            return;

        sizeRow.setVisibility(sizeCheck.isChecked() ? View.VISIBLE : View.GONE);
    }

    /**
     * Unchecks the size box when both bounds are empty; a single bound keeps it as it is.
     */
    private final void updateSizeCheck() {
        if (minSizeInput == null || maxSizeInput == null || sizeCheck == null)
            return;

        String min = minSizeInput.getText().toString();
        String max = maxSizeInput.getText().toString();
        if (StringUtils.isEmpty((CharSequence) min) && StringUtils.isEmpty((CharSequence) max))
            sizeCheck.setChecked(false);
    }

    private final void updateModifiedRow() {
        if (modifiedCheck == null || modifiedRow == null)
            return;

        modifiedRow.setVisibility(modifiedCheck.isChecked() ? View.VISIBLE : View.GONE);
    }

    /**
     * Unchecks the modified box when both date fields are empty.
     */
    private final void updateModifiedCheck() {
        if (modifiedFromInput == null || modifiedToInput == null || modifiedCheck == null)
            return;

        String modifiedFrom = modifiedFromInput.getText().toString();
        String modifiedTo = modifiedToInput.getText().toString();
        if (StringUtils.isEmpty((CharSequence) modifiedFrom) && StringUtils.isEmpty((CharSequence) modifiedTo))
            modifiedCheck.setChecked(false);
    }

    private final void updateDateRow() {
        if (dateCheck == null || createdRow == null)
            return;

        createdRow.setVisibility(dateCheck.isChecked() ? View.VISIBLE : View.GONE);
    }

    /**
     * Unchecks dateCheck when both the header and trailer pattern fields are empty; the offset
     * fields are not consulted.
     */
    private final void updateDateCheck() {
        if (headerPatternInput == null || trailerPatternInput == null || dateCheck == null)
            return;

        String headerPattern = headerPatternInput.getText().toString();
        String trailerPattern = trailerPatternInput.getText().toString();
        if (StringUtils.isEmpty((CharSequence) headerPattern) && StringUtils.isEmpty((CharSequence) trailerPattern))
            dateCheck.setChecked(false);
    }

    /**
     * Reads both modified fields with StringUtils.parseSize, treating -1 as unset. It swaps them
     * when both are set and out of order, then writes both back through setDateText. For example,
     * from 200 and to 100 become from 100 and to 200, and an unset value clears its field.
     */
    private final void normalizeDateRange() {
        if (modifiedFromInput == null || modifiedToInput == null)
            return;

        long modifiedFrom = StringUtils.parseSize(modifiedFromInput.getText().toString(), -1);
        long modifiedTo = StringUtils.parseSize(modifiedToInput.getText().toString(), -1);
        if (modifiedFrom >= 0 && modifiedTo >= 0 && modifiedFrom > modifiedTo) {
            long temp = modifiedFrom;
            modifiedFrom = modifiedTo;
            modifiedTo = temp;
        }

        // Both fields are rewritten even when nothing was swapped, which fires their label
        // watchers.
        setDateText(modifiedFromInput, modifiedFrom);
        setDateText(modifiedToInput, modifiedTo);
    }

    /**
     * Writes an ordered size range into the two fields; a negative bound counts as unset and
     * leaves its field empty. For example, (5000, 1000) writes min "1000" and max "5000", while
     * (-1, 1000) writes an empty min and "1000" as max with no swap.
     */
    private final void setSizeFields(long minBytes, long maxBytes) {
        if (minSizeInput == null || maxSizeInput == null)
            return;

        long start = minBytes;
        long end = maxBytes;
        if (minBytes >= 0 && maxBytes >= 0 && minBytes > maxBytes) {
            start = maxBytes;
            end = minBytes;
        }

        // Each setText fires the size label watcher, so both labels refresh too.
        minSizeInput.setText(start < 0 ? null : Long.toString(start));
        maxSizeInput.setText(end < 0 ? null : Long.toString(end));
    }

    /**
     * Sends the current text through StringUtils.parseLong and setSizeFields, so the bounds end up
     * ordered and negative readings are cleared.
     */
    private final void refreshSizeFields() {
        if (minSizeInput == null || maxSizeInput == null)
            return;

        long min = StringUtils.parseLong(minSizeInput.getText().toString(), -1);
        long max = StringUtils.parseLong(maxSizeInput.getText().toString(), -1);
        setSizeFields(min, max);
    }

    /**
     * Seeds the size dialog with the current bounds, using -1 for an unset one. The dialog is
     * stored so that later clicks and onStop can cancel it.
     */
    private final void showSizeDialog() {
        if (minSizeInput == null || maxSizeInput == null)
            return;

        long min = StringUtils.parseLong(minSizeInput.getText().toString(), -1);
        long max = StringUtils.parseLong(maxSizeInput.getText().toString(), -1);
        sizeDialog = new SizeRangeDialog(getContext(), min, max, new SizePresetItemListener());
        sizeDialog.show();
    }

    /**
     * Ignores anything but a RangeItem, null included, then writes its start and end through
     * setSizeFields, which orders them.
     */
    private final void applySizeRange(Object item) {
        if (!(item instanceof RangeItem))
            return;

        RangeItem range = (RangeItem) item;
        setSizeFields(range.start, range.end);
    }

    /**
     * Does nothing when no size dialog is tracked. Clearing the field afterwards keeps a later
     * call from cancelling the same dialog again.
     */
    private final void cancelSizeDialog() {
        if (sizeDialog == null)
            return;

        sizeDialog.cancel();
        sizeDialog = null;
    }

    /**
     * Seeds the picker with the field's current value read by StringUtils.parseSize, or -1 when
     * the field is null.
     */
    private final void showDatePicker(EditText input) {
        long time = (input != null ? StringUtils.parseSize(input.getText().toString(), -1) : -1);
        DatePicker.OnDateChangedListener listener = new DatePickedListener(input);
        DatePickerDialog dialog = new DatePickerDialog(getContext(), listener, time);
        dialog.show();
    }

    /**
     * A negative time clears the field; otherwise FormatUtils.formatDate supplies the text, which
     * also fires the field's label watcher.
     */
    private final void setDateText(EditText input, long time) {
        if (input == null)
            return;

        input.setText(time < 0 ? null : FormatUtils.formatDate(time));
    }

    /**
     * Opens the preset list over the given table, seeded with the pair's current pattern and
     * offset, and keeps it in presetDialog for later cancelling.
     */
    private final void showSignaturePicker(String[][] presets, EditText patternInput, EditText offsetInput) {
        if (patternInput == null || offsetInput == null)
            return;

        presetDialog = new ItemListDialog(getContext(), presets, patternInput.getText().toString(),
                offsetInput.getText().toString(), new SignaturePresetClickListener(patternInput, offsetInput));
        presetDialog.show();
    }

    /**
     * A chosen FileItem's path goes into the pattern field and its name into the offset field.
     * Writing the pattern also triggers that field's HexTextWatcher reformatting.
     */
    private final void applySignaturePreset(Object item, EditText patternInput, EditText offsetInput) {
        if (patternInput == null || offsetInput == null || !(item instanceof FileItem))
            return;

        FileItem preset = (FileItem) item;
        patternInput.setText(preset.path);
        offsetInput.setText(preset.name);
    }

    /**
     * Does nothing when no preset list is tracked; otherwise it cancels the list and forgets it.
     */
    private final void cancelSignatureDialog() {
        if (presetDialog == null)
            return;

        presetDialog.cancel();
        presetDialog = null;
    }

    /**
     * Scrolls to the bottom only while the scroll view is on screen. The scroll is posted rather
     * than run directly, so it runs on a later pass of the message loop, after the caller's
     * visibility change. The null check is repeated inside because the runnable runs later.
     */
    private final void updateMessageVisibility() {
        if (scrollView == null)
            return;

        if (scrollView.isShown()) {
            Runnable action = new Runnable() {
                public final void run() {
                    if (scrollView == null)
                        return;
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            };
            scrollView.postDelayed(action, 0);
        }
    }

    /**
     * Shows the prefix alone when the text reads as negative. Otherwise it shows the prefix, a
     * space and the value formatted as a date by FormatUtils.formatDateWithStyle.
     */
    private final void updateSizeLabel(TextView label, Editable input, String prefix) {
        if (label == null || input == null)
            return;

        long size = StringUtils.parseSize(input.toString(), -1);
        label.setText(size >= 0 ? FormatUtils.joinNonNull(prefix, FormatUtils.formatDateWithStyle(size, true), " ")
                : prefix);
    }

    /**
     * Same layout as updateSizeLabel, but the text is read with StringUtils.parseLong and shown as
     * a size.
     */
    private final void updateBytesLabel(TextView label, Editable input, String prefix) {
        if (label == null || input == null)
            return;

        long size = StringUtils.parseLong(input.toString(), -1);
        label.setText(size >= 0 ? FormatUtils.joinNonNull(prefix, FormatUtils.formatSizeSimple(size), " ") : prefix);
    }

    /**
     * Reformats the field in place, then passes the result through StringUtils.replaceChar with
     * character 127 to build the label. An empty result shows the prefix alone.
     */
    private final void updateHexLabel(TextView label, Editable input, String prefix) {
        if (label == null || input == null)
            return;

        String hex = formatHexInput(input);
        String text = StringUtils.replaceChar(hex, (char) 127);
        label.setText(!StringUtils.isEmpty((CharSequence) text) ? FormatUtils.joinNonNull(prefix, text, " ") : prefix);
    }

    /**
     * Cancels the tracked size dialog and preset list before the base class stops, so neither
     * outlives this dialog.
     */
    @Override
    public final void onStop() {
        cancelSizeDialog();
        cancelSignatureDialog();
        super.onStop();
    }
}
