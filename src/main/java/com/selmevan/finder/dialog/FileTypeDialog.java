/*
 * Lets the user pick which checksums to compute (CRC32, MD5, SHA1, the first 32 bytes) and whether
 * to include subfolders, starting from the states saved in FinderPreferences. Every checkbox
 * change and every text edit runs updateHeader, which enables the negative button only while at
 * least one of the four checksum boxes is checked. Pressing the negative button removes the
 * dialog, saves the five states, stores 502 in AppConfig.searchType and posts message 502. The
 * button in the title resets the boxes to a preset and then refreshes the button state.
 */
package com.selmevan.finder.dialog;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.selmevan.finder.AppConfig;
import com.selmevan.finder.FinderPreferences;
import com.selmevan.finder.R;
import com.selmevan.finder.ui.task.TooltipBinder;
import com.selmevan.finder.ui.widget.CheckToggleListener;
import com.selmevan.finder.util.LongPressListener;
import com.selmevan.finder.util.UiUtils;

/**
 * 文件类型对话框。
 */
public final class FileTypeDialog extends MessageDialog {
    /**
     * 文件类型输入框。
     */
    private EditText editText;
    /**
     * CRC32选择框。
     */
    private CheckBox crc32Check;
    /**
     * MD5选择框。
     */
    private CheckBox md5Check;
    /**
     * SHA1选择框。
     */
    private CheckBox sha1Check;
    /**
     * 前32字节选择框。
     */
    private CheckBox header32Check;
    /**
     * 包含子文件夹选择框。
     */
    private CheckBox subfolderCheck;

    /**
     * 复选框变化监听器。
     */
    private final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
        /**
         * 复选框变化反馈回调函数。
         * @param checkBox CheckBox
         * @param isChecked Is checked
         */
        @Override
        public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
            // The callback does not depend on which box changed, so the constructor shares one
            // instance among all five checkboxes.
            updateHeader();
        }
    }

    /**
     * 文本变化监听器。
     */
    private final class TextChangeWatcher implements TextWatcher {
        /**
         * 文本变化反馈回调函数。
         * @param editable Editable
         */
        @Override
        public void afterTextChanged(Editable editable) {
            // This re-checks the negative button after each edit of the type field.
            updateHeader();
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
     * @param context 上下文
     * @param handler 消息 Handler
     */
    public FileTypeDialog(final Context context, final Handler handler) {
        // Request code 122 is the value this dialog passes as requestCode when it removes itself
        // through UiUtils.removeDialogSafe.
        super(context, 122, handler);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.l,
                null, false);
        CheckChangeListener listener = new CheckChangeListener();
        // 为对话框 Title 中的按钮设置点击监听器
        View actionButton = UiUtils.addImageButton(findViewById(R.id.vy),
                true, R.drawable.fy, R.string.ko, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        updateButtons();
                        updateHeader();
                    }
                });
        // The title button shows its tooltip on a long press.
        TooltipBinder.bindLongClickTooltip(actionButton, true);
        editText = contentView.findViewById(R.id.ir);
        UiUtils.addClearButton(editText);
        editText.addTextChangedListener(new TextChangeWatcher());
        // CRC32
        crc32Check = contentView.findViewById(R.id.vr);
        crc32Check.setOnCheckedChangeListener(listener);
        View crc32View = contentView.findViewById(R.id.jr);
        // A tap anywhere on the row is routed to its checkbox through CheckToggleListener. The
        // same row-plus-box wiring is repeated for the other four options below.
        crc32View.setOnClickListener(new CheckToggleListener(crc32Check));
        LongPressListener.attach(crc32View);
        // MD5
        md5Check = contentView.findViewById(R.id.gr);
        md5Check.setOnCheckedChangeListener(listener);
        View md5View = contentView.findViewById(R.id.xr);
        md5View.setOnClickListener(new CheckToggleListener(md5Check));
        LongPressListener.attach(md5View);
        // SHA1
        sha1Check = contentView.findViewById(R.id.pr);
        sha1Check.setOnCheckedChangeListener(listener);
        View sha1View = contentView.findViewById(R.id.fr);
        sha1View.setOnClickListener(new CheckToggleListener(sha1Check));
        LongPressListener.attach(sha1View);
        // 前32字节
        header32Check = contentView.findViewById(R.id.tn);
        header32Check.setOnCheckedChangeListener(listener);
        View header32View = contentView.findViewById(R.id.dr);
        header32View.setOnClickListener(new CheckToggleListener(header32Check));
        LongPressListener.attach(header32View);
        // 包含子文件夹
        subfolderCheck = contentView.findViewById(R.id.nn);
        subfolderCheck.setOnCheckedChangeListener(listener);
        View subfolderView = contentView.findViewById(R.id.yn);
        subfolderView.setOnClickListener(new CheckToggleListener(subfolderCheck));
        LongPressListener.attach(subfolderView);
        // 读取设置
        FinderPreferences.loadChecksumOptions(context, crc32Check, md5Check,
                sha1Check, header32Check, subfolderCheck);
        setTitle(context.getString(R.string.tb));
        setCustomContent(contentView);
        setNegativeButton(context.getString(R.string.sb), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is removed before the settings are saved and the message is posted.
                UiUtils.removeDialogSafe(getOwnerActivity(), requestCode);
                // 保存设置
                if (crc32Check != null && md5Check != null &&
                        sha1Check != null && header32Check != null &&
                        subfolderCheck != null) {
                    // The five states are saved in the same order in which loadChecksumOptions
                    // receives the boxes.
                    FinderPreferences.saveChecksumOptions(getContext(),
                            crc32Check.isChecked(), md5Check.isChecked(),
                            sha1Check.isChecked(), header32Check.isChecked(),
                            subfolderCheck.isChecked());
                    // AppConfig.searchType is set before posting so it already holds 502 when the message is
                    // handled.
                    AppConfig.searchType = 502;
                    // The message carries no object, so the handler gets only the code 502.
                    postMessage(502, null);
                }
            }
        });
        // No listener is given for the positive button.
        setPositiveButton(context.getString(R.string.fe), null);
        // This first sync sets the button before any user input. If all four checksum boxes load
        // unchecked, the dialog opens with the negative button disabled.
        updateHeader();
    }

    /**
     * 更新头部。
     */
    private void updateHeader() {
        // The subfolder box is left out: with only it checked the confirm button stays disabled. The
        // text field does not affect the result either.
        if (crc32Check == null || md5Check == null ||
                sha1Check == null || header32Check == null) return;
        // With only the subfolder box checked this is false and the button is disabled. With MD5
        // alone checked it is true.
        boolean enabled = crc32Check.isChecked() || md5Check.isChecked() ||
                sha1Check.isChecked() || header32Check.isChecked();
        setNegativeEnabled(enabled);
    }

    /**
     * 更新按钮。
     */
    private void updateButtons() {
        if (crc32Check == null || md5Check == null ||
                sha1Check == null || header32Check == null ||
                subfolderCheck == null) return;
        // Each setChecked that changes a box fires the shared listener, so updateHeader runs once
        // for every box that flips.
        crc32Check.setChecked(false);
        md5Check.setChecked(false);
        // Reset preset: only SHA1 is checked, which keeps the confirm button enabled.
        sha1Check.setChecked(true);
        header32Check.setChecked(false);
        subfolderCheck.setChecked(false);
    }
}
