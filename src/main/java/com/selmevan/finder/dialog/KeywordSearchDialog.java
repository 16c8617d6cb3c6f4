/*
 * Builds a dialog that collects a text pattern and four option boxes, checks the pattern, and
 * starts a list load with a TextFilter built from them. The constructor inflates the layout and
 * wires each option row so that tapping it toggles its box. It then restores saved state from
 * FinderPreferences and installs the two buttons. Every edit of the pattern runs updateHeader,
 * which clears the note and enables OK only while the field is not empty. Pressing OK calls
 * initViews: a null result keeps the dialog open with OK disabled; otherwise the dialog is removed
 * and a LoadListTask runs the filter on the thread pool.
 */
package com.selmevan.finder.dialog;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.selmevan.finder.FinderPreferences;
import com.selmevan.finder.R;
import com.selmevan.finder.filter2.BaseFilter;
import com.selmevan.finder.filter2.TextFilter;
import com.selmevan.finder.tasks.LoadListTask;
import com.selmevan.finder.ui.widget.CheckToggleListener;
import com.selmevan.finder.util.LongPressListener;
import com.selmevan.finder.util.StringUtils;
import com.selmevan.finder.util.UiUtils;

import java.util.regex.Pattern;

public final class KeywordSearchDialog extends MessageDialog {
    private EditText patternInput;
    private CheckBox filePathCheckBox;
    private CheckBox regexCheckBox;
    private CheckBox caseCheckBox;
    private CheckBox checkMatchesBox;

    public KeywordSearchDialog(Context context) {
        super(context, 281, null);
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(R.layout.dialog_keyword_search, null, false);
        
        // Bind controls
        patternInput = root.findViewById(R.id.keyword_pattern);
        UiUtils.addClearButton(patternInput);
        patternInput.addTextChangedListener(new InputWatcher());
        
        // Each row gets a CheckToggleListener for its box, so a tap anywhere on the row flips the
        // box, and a LongPressListener. The same three steps repeat for the other three rows.
        filePathCheckBox = root.findViewById(R.id.option_case_sensitive);
        View m = root.findViewById(R.id.keyword_case_row);
        m.setOnClickListener(new CheckToggleListener(filePathCheckBox));
        LongPressListener.attach(m);
        
        regexCheckBox = root.findViewById(R.id.option_regex);
        m = root.findViewById(R.id.keyword_regex_row);
        m.setOnClickListener(new CheckToggleListener(regexCheckBox));
        LongPressListener.attach(m);
        
        caseCheckBox = root.findViewById(R.id.option_whole_word);
        m = root.findViewById(R.id.keyword_whole_word_row);
        m.setOnClickListener(new CheckToggleListener(caseCheckBox));
        LongPressListener.attach(m);
        
        checkMatchesBox = root.findViewById(R.id.option_recursive);
        m = root.findViewById(R.id.keyword_recursive_row);
        m.setOnClickListener(new CheckToggleListener(checkMatchesBox));
        LongPressListener.attach(m);
        
        // Load persisted state
        FinderPreferences.loadKeywordFilter(
            context, patternInput,
            filePathCheckBox, regexCheckBox, caseCheckBox
        );
        // The restore above covers only the pattern and three of the four boxes; checkMatchesBox
        // keeps the state the layout gives it.
        setTitle(context.getString(R.string.keyword_search_title));
        setCustomContent(root);
        setNegativeButton(context.getString(R.string.btn_ok),
            new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // initViews returns null when a view or the context is missing or a regex
                    // pattern does not compile. OK is then disabled, so repeated presses do
                    // nothing until the next edit runs updateHeader and enables it again.
                    BaseFilter f = initViews(getContext());
                    if (f == null) {
                        setNegativeEnabled(false);
                        return;
                    }
                    // The dialog is removed and the keyboard hidden before the task starts, so the
                    // load runs with the dialog already gone.
                    UiUtils.removeDialogSafe(getOwnerActivity(), requestCode);
                    UiUtils.hideKeyboard(getContext(), patternInput);
                    new LoadListTask(f)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        );
        setPositiveButton(context.getString(R.string.btn_cancel),
            new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    UiUtils.removeDialogSafe(getOwnerActivity(), requestCode);
                    UiUtils.hideKeyboard(getContext(), patternInput);
                }
            }
        );
        // Runs once here so that OK starts disabled when the restored pattern is empty.
        updateHeader();
        UiUtils.setSelectionSafe(patternInput, -1, -1);
    }

    /**
     * Reads the controls into a TextFilter, or returns null if any control or the context is
     * missing or the regex is invalid. In regex mode the pattern is compiled with flags 0 only as
     * a test, so a pattern such as "[a-" is rejected here with an error note instead of failing
     * later inside the load. Preferences are written only after that check passes, so an invalid
     * regex is never saved.
     */
    private BaseFilter initViews(Context appContext) {
        if (appContext == null || patternInput == null
        || filePathCheckBox == null || regexCheckBox == null
        || caseCheckBox == null || checkMatchesBox == null)
            return null;
        
        String pattern = patternInput.getText().toString();
        boolean filePath = filePathCheckBox.isChecked();
        boolean regexMode = regexCheckBox.isChecked();
        boolean caseSensitive = caseCheckBox.isChecked();
        boolean checkMatches = checkMatchesBox.isChecked();
        if (regexMode) try {
            Pattern.compile(pattern, 0);
        } catch (Exception error) {
            setNoteMessage(appContext.getString(R.string.error_invalid_regex), true, false, false);
            return null;
        }
        // Only the pattern and three of the four option values are stored; checkMatches goes into
        // the filter alone.
        FinderPreferences.saveKeywordFilter(
            appContext, pattern, filePath, regexMode, caseSensitive
        );
        return new TextFilter(pattern, filePath, regexMode, caseSensitive, checkMatches);
    }

    /**
     * Clearing the note here also removes an invalid-regex error as soon as the user edits the
     * pattern.
     */
    private void updateHeader() {
        if (patternInput == null) return;
        setNoteMessage(null, true, false, false);
        setNegativeEnabled(!StringUtils.isEmpty(patternInput.getText()));
    }

    /**
     * Only afterTextChanged does any work, so each change to the pattern field runs updateHeader
     * once.
     */
    private final class InputWatcher
    implements TextWatcher {
        @Override
        public final void beforeTextChanged(CharSequence s, int i1, int i2, int i3) {}
        @Override
        public final void onTextChanged(CharSequence s, int i1, int i2, int i3) {}
        @Override
        public final void afterTextChanged(Editable s) {
            updateHeader();
        }
    }
}
