/*
 * Builds a rename dialog for the item currently selected in the ResultAdapter singleton, filled in
 * with that file's name. Three small helpers supply the parent directory, the old name and the
 * trimmed text in the field, and both checks use them. Each edit runs updateNameState, which
 * enables OK and shows a note for reserved names. Pressing OK runs nameConflicts before any task
 * is created. On OK the item is registered with RootDocumentManager and a RenameItemTask2 is
 * handed to its requestAccess call; Cancel clears the PendingTask singleton.
 */
package com.selmevan.finder.dialog;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.selmevan.finder.R;
import com.selmevan.finder.adapter.IndexedItem;
import com.selmevan.finder.adapter.PendingTask;
import com.selmevan.finder.adapter.ResultAdapter;
import com.selmevan.finder.adapter.RootDocumentManager;
import com.selmevan.finder.tasks.RenameItemTask2;
import com.selmevan.finder.util.StorageUtils;
import com.selmevan.finder.util.StringUtils;
import com.selmevan.finder.util.UiUtils;

import java.io.File;

public final class RenameDialog extends MessageDialog {
    private File targetFile;
    private EditText nameInput;

    public RenameDialog(Context context) {
        super(context, 168, null);
        IndexedItem item = ResultAdapter.getInstance().selectedChildTag;
        // With no selection the constructor stops here and leaves targetFile and nameInput null;
        // the helpers below check for null and return an empty string or do nothing.
        if (item == null) return;
        targetFile = ResultAdapter.getInstance().getChildFile(item.start, item.end);
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(R.layout.dialog_edit_message, null, false);
        
        // Bind controls
        nameInput = root.findViewById(R.id.edit_message);
        nameInput.addTextChangedListener(new NameWatcher());
        setTitle(context.getString(R.string.file_rename));
        setCustomContent(root);
        setNegativeButton(context.getString(R.string.btn_ok),
            new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // A clash found only at press time shows an error note and disables OK. The
                    // next edit runs updateNameState, which replaces the note and works out the
                    // button state again.
                    if (nameConflicts()) {
                        setNoteMessage(getContext().getString(R.string.error_file_exists), true, true, false);
                        setNegativeEnabled(false);
                        return;
                    }
                    UiUtils.removeDialogSafe(getOwnerActivity(), requestCode);
                    UiUtils.hideKeyboard(getContext(), nameInput);
                    // The selection is read again at press time; if it has been cleared, OK closes
                    // the dialog without starting a rename.
                    IndexedItem child = ResultAdapter.getInstance().selectedChildTag;
                    if (child == null) return;
                    RootDocumentManager.getInstance().addItemAt(child.start, child.end);
                    // The task receives the trimmed new name from updateMessageVisibility, the
                    // same value the checks used.
                    RootDocumentManager.getInstance().requestAccess(getOwnerActivity(),
                        new RenameItemTask2(child, updateMessageVisibility()));
                }
            }
        );
        setPositiveButton(context.getString(R.string.btn_cancel),
            new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    UiUtils.removeDialogSafe(getOwnerActivity(), requestCode);
                    UiUtils.hideKeyboard(getContext(), nameInput);
                    PendingTask.getInstance().setTask(null);
                }
            }
        );
        
        // Display file info
        String name = updateButtons();
        setNameText(name);
        updateNameState();
        // The selection starts at 0 and ends where lastIndexOfChar finds the last '.', so the part
        // before the extension is selected.
        UiUtils.setSelectionSafe(nameInput, 0, StringUtils.lastIndexOfChar(name, '.'));
    }

    private String updateHeader() {
        if (targetFile == null) return "";
        String currentDir = targetFile.getParent();
        return currentDir;
    }
    
    private void setNameText(String name) {
        if (nameInput == null)
            return;
        nameInput.setText(name);
    }
    
    private String updateButtons() {
        if (targetFile == null) return "";
        String name = targetFile.getName();
        return name;
    }

    /**
     * Trimmed text of the input, so "  a.txt " is checked and passed on as "a.txt".
     */
    private String updateMessageVisibility() {
        if (nameInput == null) return "";
        String name = nameInput.getText().toString().trim();
        return name;
    }

    /**
     * Reports a clash only when the new name differs from the old one by more than letter case and
     * a file of that name already exists in the old parent directory. Renaming a.txt to A.TXT
     * returns false before the existence check. Any empty value also returns false and is left to
     * updateNameState.
     */
    private boolean nameConflicts() {
        String oldDir = updateHeader();
        String oldName = updateButtons();
        String newName = updateMessageVisibility();
        if (StringUtils.isEmpty(oldDir) || StringUtils.isEmpty(oldName)
        || StringUtils.isEmpty(newName)) return false;
        if (oldName.equalsIgnoreCase(newName)) return false;
        return new File(oldDir, newName).exists();
    }

    /**
     * OK is enabled only for a name that is non-empty, has no dot segment as StorageUtils judges
     * it, differs exactly from the current name and is not reserved. A case-only change therefore
     * stays allowed. A reserved name also shows the hint list as the note.
     */
    private void updateNameState() {
        String newName = updateMessageVisibility();
        boolean error = StringUtils.isEmpty(newName)
                || StorageUtils.hasDotSegment(newName)
                || newName.equals(updateButtons());
        boolean reserved = StringUtils.isReservedName(newName);
        setNoteMessage(reserved ? buildHint() : null, true, true, false);
        setNegativeEnabled(!error && !reserved);
    }
    
    /**
     * Lists StringUtils.reservedNames from last to first, each followed by two spaces.
     */
    private String buildHint() {
        StringBuilder buffer = new StringBuilder();
        for (int i = StringUtils.reservedNames.length - 1; i > -1; --i)
           buffer.append(StringUtils.reservedNames[i])
               .append("  ");
        return buffer.toString();
    }

    private final class NameWatcher
            implements TextWatcher {
        @Override
        public final void beforeTextChanged(CharSequence s, int i1, int i2, int i3) {}
        @Override
        public final void onTextChanged(CharSequence s, int i1, int i2, int i3) {}
        @Override
        public final void afterTextChanged(Editable s) {
            updateNameState();
        }
    }
}
