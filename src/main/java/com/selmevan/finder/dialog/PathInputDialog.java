/*
 * Asks for a folder path, prefilled with the app's external cache directory. After every edit the
 * note is cleared, and the negative button is enabled only for non-empty text with no dot segment
 * according to StorageUtils.hasDotSegment. Pressing it turns a file path into its parent folder
 * and requires that folder to exist and be known to FolderAdapter. If both hold, the dialog closes
 * and message 701 is posted with the folder path; otherwise a note is shown and the button stays
 * disabled until the text changes. updateHeader here only reads the trimmed input.
 */
package com.selmevan.finder.dialog;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.selmevan.finder.R;
import com.selmevan.finder.adapter.FolderAdapter;
import com.selmevan.finder.util.StorageUtils;
import com.selmevan.finder.util.StringUtils;
import com.selmevan.finder.util.UiUtils;

import java.io.File;

/**
 * 路径输入对话框。
 */
public final class PathInputDialog extends MessageDialog {
    /**
     * 路径输入框。
     */
    private EditText pathEditText;

    /**
     * 输入框文本变化监听器。
     */
    private final class TextChangeWatcher implements TextWatcher {
        /**
         * 文本变化反馈回调函数。
         * @param editable Editable
         */
        @Override
        public void afterTextChanged(Editable editable) {
            // Every edit runs updateButtons, so a button disabled by a failed check is re-enabled
            // once the text changes to a valid form.
            updateButtons();
        }

        /**
         * 文本变化反馈回调函数。
         * @param s CharSequence
         * @param start Start
         * @param count Count
         * @param after After
         */
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        /**
         * 文本变化反馈回调函数。
         * @param s CharSequence
         * @param start Start
         * @param before Before
         * @param count Count
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * 构造函数。
     * @param context Context
     * @param handler Handler
     */
    public PathInputDialog(final Context context, final Handler handler) {
        // Request code 136 is the value this dialog passes as requestCode when it removes itself
        // through UiUtils.removeDialogSafe.
        super(context, 136, handler);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.y,
                null, false);
        pathEditText = contentView.findViewById(R.id.gn);
        UiUtils.addClearButton(pathEditText);
        pathEditText.setText(context.getExternalCacheDir().getPath());
        // The watcher is attached after setText, so the prefill triggers no callback. The
        // constructor calls updateButtons itself at the end.
        pathEditText.addTextChangedListener(new PathInputDialog.TextChangeWatcher());
        setTitle(context.getString(R.string.sm));
        setCustomContent(contentView);
        setNegativeButton(context.getString(R.string.ee), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the trimmed text, or null when the field is missing. Either empty case
                // makes the press do nothing.
                String path = updateHeader();
                if (StringUtils.isEmpty(path)) return;
                File file = new File(path);
                // A path to an existing file is replaced by its folder. For example, ".../a/b.txt"
                // becomes ".../a".
                if (file.isFile()) {
                    file = file.getParentFile();
                }
                final String normPath = file.getPath();
                // Both checks must pass. A folder that exists on disk but is not known to
                // FolderAdapter is rejected the same way as a missing one.
                if (!file.exists() ||
                        !FolderAdapter.getInstance().hasFolder(normPath)) {
                    setNoteMessage(getContext().getString(R.string.vc),
                            true, true, false);
                    setNegativeEnabled(false);
                } else {
                    // The dialog is removed and the keyboard hidden before the folder path is
                    // posted with code 701.
                    UiUtils.removeDialogSafe(getOwnerActivity(), requestCode);
                    UiUtils.hideKeyboard(getContext(), pathEditText);
                    postMessage(701, normPath);
                }
            }
        });
        // The positive button only closes the dialog and hides the keyboard; it posts no message.
        setPositiveButton(context.getString(R.string.fe),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UiUtils.removeDialogSafe(getOwnerActivity(), requestCode);
                        UiUtils.hideKeyboard(getContext(), pathEditText);
                    }
                });
        // This validates the prefilled text so the negative button starts in the right state.
        updateButtons();
        UiUtils.setSelectionSafe(pathEditText, -1, -1);
    }

    /**
     * 获取输入的路径。
     * @return 路径
     */
    private String updateHeader() {
        String path = null;
        // The method returns null when the field is missing, and trimmed text otherwise.
        if (pathEditText != null) {
            path = pathEditText.getText().toString().trim();
        }
        return path;
    }

    /**
     * 更新按钮。
     */
    private void updateButtons() {
        String path = updateHeader();
        // Any note left by an earlier failed press is cleared before re-checking.
        setNoteMessage(null, true, true, false);
        // Whitespace-only text trims to "" and disables the button.
        boolean isValid = !StringUtils.isEmpty(path) &&
                !StorageUtils.hasDotSegment(path);
        setNegativeEnabled(isValid);
    }
}
