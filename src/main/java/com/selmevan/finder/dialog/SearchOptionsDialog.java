/*
 * Builds a dialog of four boxes: search in names, search in content, a name range and a size
 * range. The two ranges each have min and max fields. On OK it starts a LoadListTask with a
 * MatchCountFilter built from them. Each range box shows or hides its min and max rows, and every
 * box change runs updateButtons, which keeps OK enabled only while at least one box is checked.
 * updateHeader passes each min/max pair to UiUtils.setIntRange, unchecks a range whose two fields
 * are both blank and syncs row visibility. It runs once after saved values load and again at the
 * start of each OK press, so the filter never sees a checked range with both fields blank.
 */
package com.selmevan.finder.dialog;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.selmevan.finder.FinderPreferences;
import com.selmevan.finder.R;
import com.selmevan.finder.filter2.BaseFilter;
import com.selmevan.finder.filter2.MatchCountFilter;
import com.selmevan.finder.tasks.LoadListTask;
import com.selmevan.finder.ui.widget.CheckToggleListener;
import com.selmevan.finder.util.LongPressListener;
import com.selmevan.finder.util.StringUtils;
import com.selmevan.finder.util.UiUtils;

public final class SearchOptionsDialog extends MessageDialog {
    private CheckBox nameCheckBox;
    private CheckBox contentCheckBox;
    private CheckBox nameRangeBox;
    private CheckBox sizeRangeBox;
    private EditText nameMinInput;
    private EditText nameMaxInput;
    private EditText sizeMinInput;
    private EditText sizeMaxInput;
    /**
     * Rows that hold the min and max fields; they are visible only while their range box is
     * checked.
     */
    private View nameMinRow;
    private View nameMaxRow;
    private View sizeMinRow;
    private View sizeMaxRow;

    public SearchOptionsDialog(Context context) {
        super(context, 282, null);
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(R.layout.dialog_search_options, null, false);
        
        // Bind controls
        SelectionWatcher selectionWatcher = new SelectionWatcher();
        
        nameCheckBox = root.findViewById(R.id.option_search_in_name);
        nameCheckBox.setOnCheckedChangeListener(selectionWatcher);
        View m = root.findViewById(R.id.search_in_name_row);
        m.setOnClickListener(new CheckToggleListener(nameCheckBox));
        LongPressListener.attach(m);
        
        contentCheckBox = root.findViewById(R.id.option_search_in_content);
        contentCheckBox.setOnCheckedChangeListener(selectionWatcher);
        m = root.findViewById(R.id.search_in_content_row);
        m.setOnClickListener(new CheckToggleListener(contentCheckBox));
        LongPressListener.attach(m);
        
        nameMinInput = root.findViewById(R.id.option_name_range_min);
        UiUtils.addClearButton(nameMinInput);
        nameMinRow = root.findViewById(R.id.name_range_min_row);
        m = root.findViewById(R.id.name_range_label);
        LongPressListener.attach(m);
        nameMaxInput = root.findViewById(R.id.option_name_range_max);
        UiUtils.addClearButton(nameMaxInput);
        nameMaxRow = root.findViewById(R.id.name_range_max_row);
        m = root.findViewById(R.id.name_range_inner);
        LongPressListener.attach(m);
        nameRangeBox = root.findViewById(R.id.option_name_range);
        // The range boxes get their own listeners, which show or hide their rows before updating
        // OK.
        nameRangeBox.setOnCheckedChangeListener(new FirstToggleListener());
        m = root.findViewById(R.id.option_name_range_row);
        m.setOnClickListener(new CheckToggleListener(nameRangeBox));
        LongPressListener.attach(m);
        
        sizeMinInput = root.findViewById(R.id.option_size_range_min);
        UiUtils.addClearButton(sizeMinInput);
        sizeMinRow = root.findViewById(R.id.size_range_min_row);
        m = root.findViewById(R.id.size_range_label);
        LongPressListener.attach(m);
        sizeMaxInput = root.findViewById(R.id.option_size_range_max);
        UiUtils.addClearButton(sizeMaxInput);
        sizeMaxRow = root.findViewById(R.id.size_range_max_row);
        m = root.findViewById(R.id.size_range_inner);
        LongPressListener.attach(m);
        sizeRangeBox = root.findViewById(R.id.option_size_range);
        sizeRangeBox.setOnCheckedChangeListener(new SecondToggleListener());
        m = root.findViewById(R.id.option_size_range_row);
        m.setOnClickListener(new CheckToggleListener(sizeRangeBox));
        LongPressListener.attach(m);
        
        // Restores all four boxes and all four fields from saved preferences. The updateHeader and
        // updateButtons calls at the end of the constructor then bring rows and OK into line with
        // what was loaded.
        FinderPreferences.loadFilterSelection(
            context, nameCheckBox, contentCheckBox, nameRangeBox, sizeRangeBox,
            nameMinInput, nameMaxInput, sizeMinInput, sizeMaxInput
        );
        setTitle(context.getString(R.string.search_options_title));
        setCustomContent(root);
        setNegativeButton(context.getString(R.string.btn_ok),
            new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // Running this first unchecks a range left blank before initViews reads the
                    // boxes.
                    updateHeader();
                    // Clearing a blank range can leave no option checked, and updateButtons has
                    // then disabled OK, so no search starts.
                    if (!v.isEnabled()) return;
                    BaseFilter f = initViews(getContext());
                    // A null filter means a view or the context was missing, and the dialog then
                    // stays open.
                    if (f == null) return;
                    UiUtils.removeDialogSafe(getOwnerActivity(), requestCode);
                    new LoadListTask(f)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        );
        setPositiveButton(context.getString(R.string.btn_cancel), null);
        updateHeader();
        updateButtons();
    }

    /**
     * Saves the raw text of every field, so the preferences keep exactly what was typed. The
     * filter instead gets each bound from StringUtils.parseIntOrDefault, with -1 passed as the
     * default. The range flags go to the filter as checked, whatever their bounds parse to.
     */
    private BaseFilter initViews(Context appContext) {
        if (appContext == null || nameCheckBox == null || contentCheckBox == null
        || nameRangeBox == null || sizeRangeBox == null || nameMinInput == null
        || nameMaxInput == null || sizeMinInput == null || sizeMaxInput == null)
            return null;
        
        boolean searchName = nameCheckBox.isChecked();
        boolean searchContent = contentCheckBox.isChecked();
        boolean nameRange = nameRangeBox.isChecked();
        boolean sizeRange = sizeRangeBox.isChecked();
        String minNameCount = nameMinInput.getText().toString();
        String maxNameCount = nameMaxInput.getText().toString();
        String minSize = sizeMinInput.getText().toString();
        String maxSize = sizeMaxInput.getText().toString();
        FinderPreferences.saveFilterSelection(
            appContext, searchName, searchContent, nameRange, sizeRange,
            minNameCount, maxNameCount, minSize, maxSize
        );
        return new MatchCountFilter(
            searchName, searchContent, nameRange, sizeRange,
            StringUtils.parseIntOrDefault(minNameCount, -1),
            StringUtils.parseIntOrDefault(maxNameCount, -1),
            StringUtils.parseIntOrDefault(minSize, -1),
            StringUtils.parseIntOrDefault(maxSize, -1)
        );
    }

    /**
     * Boxes are unchecked before setRowVisibility runs, so a range unchecked here also has its
     * rows hidden in the same pass.
     */
    private void updateHeader() {
        UiUtils.setIntRange(nameMinInput, nameMaxInput);
        UiUtils.setIntRange(sizeMinInput, sizeMaxInput);
        uncheckIfEmpty(nameMinInput, nameMaxInput, nameRangeBox);
        uncheckIfEmpty(sizeMinInput, sizeMaxInput, sizeRangeBox);
        setRowVisibility(nameRangeBox, nameMinRow, nameMaxRow);
        setRowVisibility(sizeRangeBox, sizeMinRow, sizeMaxRow);
    }
    
    private void setRowVisibility(CheckBox cb, View min, View max) {
        if (cb == null || min == null || max == null) return;
        int visibility = cb.isChecked() ? View.VISIBLE : View.GONE;
        min.setVisibility(visibility);
        max.setVisibility(visibility);
    }
    
    /**
     * Only ever unchecks, never checks. Both fields must be blank as StringUtils.isBlank judges
     * them: min "5" with an empty max keeps the box checked.
     */
    private void uncheckIfEmpty(EditText min, EditText max, CheckBox cb) {
        if (min == null || max == null || cb == null) return;
        String minValue = min.getText().toString();
        String maxValue = max.getText().toString();
        if (StringUtils.isBlank(minValue) && StringUtils.isBlank(maxValue))
            cb.setChecked(false);
    }

    /**
     * OK needs at least one of the four boxes checked. For example, with only the size range
     * ticked OK is enabled; if updateHeader then unchecks it because both size fields are blank,
     * OK becomes disabled. If any box is unbound, the button is left as it was.
     */
    private void updateButtons() {
        if (nameCheckBox != null && contentCheckBox != null
        && nameRangeBox != null && sizeRangeBox != null)
            setNegativeEnabled(nameCheckBox.isChecked() || contentCheckBox.isChecked()
                || nameRangeBox.isChecked() || sizeRangeBox.isChecked());
    }

    private final class SelectionWatcher
    implements CompoundButton.OnCheckedChangeListener {
        @Override
        public final void onCheckedChanged(CompoundButton cb, boolean b) {
            updateButtons();
        }
    }
    
    /**
     * Handles the name range box; SecondToggleListener does the same for the size range.
     */
    private final class FirstToggleListener
    implements CompoundButton.OnCheckedChangeListener {
        @Override
        public final void onCheckedChanged(CompoundButton cb, boolean b) {
            setRowVisibility(nameRangeBox, nameMinRow, nameMaxRow);
            updateButtons();
        }
    }
    
    private final class SecondToggleListener
    implements CompoundButton.OnCheckedChangeListener {
        @Override
        public final void onCheckedChanged(CompoundButton cb, boolean b) {
            setRowVisibility(sizeRangeBox, sizeMinRow, sizeMaxRow);
            updateButtons();
        }
    }
}
