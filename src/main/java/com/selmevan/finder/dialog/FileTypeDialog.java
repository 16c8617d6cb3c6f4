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
     * 照片选择框。
     */
    private CheckBox photoCheck;
    /**
     * 视频选择框。
     */
    private CheckBox videoCheck;
    /**
     * 音频选择框。
     */
    private CheckBox audioCheck;
    /**
     * 文档选择框。
     */
    private CheckBox documentCheck;
    /**
     * 压缩文件选择框。
     */
    private CheckBox archiveCheck;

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
        // 122 is this dialog's request code, used by removeDialogSafe and the owner to identify
        // it.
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
        TooltipBinder.bindLongClickTooltip(actionButton, true);
        editText = (EditText) contentView.findViewById(R.id.ir);
        UiUtils.addClearButton(editText);
        editText.addTextChangedListener(new TextChangeWatcher());
        // 照片
        photoCheck = (CheckBox) contentView.findViewById(R.id.vr);
        photoCheck.setOnCheckedChangeListener(listener);
        View photoView = contentView.findViewById(R.id.jr);
        // Tapping the whole row toggles its box, which in turn fires the shared listener and
        // refreshes the header.
        photoView.setOnClickListener(new CheckToggleListener(photoCheck));
        LongPressListener.attach(photoView);
        // 视频
        videoCheck = (CheckBox) contentView.findViewById(R.id.gr);
        videoCheck.setOnCheckedChangeListener(listener);
        View videoView = contentView.findViewById(R.id.xr);
        videoView.setOnClickListener(new CheckToggleListener(videoCheck));
        LongPressListener.attach(videoView);
        // 音频
        audioCheck = (CheckBox) contentView.findViewById(R.id.pr);
        audioCheck.setOnCheckedChangeListener(listener);
        View audioView = contentView.findViewById(R.id.fr);
        audioView.setOnClickListener(new CheckToggleListener(audioCheck));
        LongPressListener.attach(audioView);
        // 文档
        documentCheck = (CheckBox) contentView.findViewById(R.id.tn);
        documentCheck.setOnCheckedChangeListener(listener);
        View documentView = contentView.findViewById(R.id.dr);
        documentView.setOnClickListener(new CheckToggleListener(documentCheck));
        LongPressListener.attach(documentView);
        // 压缩文件
        archiveCheck = (CheckBox) contentView.findViewById(R.id.nn);
        archiveCheck.setOnCheckedChangeListener(listener);
        View archiveView = contentView.findViewById(R.id.yn);
        archiveView.setOnClickListener(new CheckToggleListener(archiveCheck));
        LongPressListener.attach(archiveView);
        // 读取设置
        FinderPreferences.loadChecksumOptions(context, photoCheck, videoCheck,
                audioCheck, documentCheck, archiveCheck);
        setTitle(context.getString(R.string.tb));
        setCustomContent(contentView);
        setNegativeButton(context.getString(R.string.sb), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is removed before saving and posting, so the action runs after it is
                // closed.
                UiUtils.removeDialogSafe(getOwnerActivity(), requestCode);
                // 保存设置
                if (photoCheck != null && videoCheck != null &&
                        audioCheck != null && documentCheck != null &&
                        archiveCheck != null) {
                    FinderPreferences.saveChecksumOptions(getContext(),
                            photoCheck.isChecked(), videoCheck.isChecked(),
                            audioCheck.isChecked(), documentCheck.isChecked(),
                            archiveCheck.isChecked());
                    // AppConfig.searchType is set before posting so it already holds 502 when the message is
                    // handled.
                    AppConfig.searchType = 502;
                    postMessage(502, null);
                }
            }
        });
        setPositiveButton(context.getString(R.string.fe), null);
        // Called once after loading so the confirm button reflects the restored boxes even if no
        // listener fired.
        updateHeader();
    }

    /**
     * 更新头部。
     */
    private void updateHeader() {
        // The archive box is left out: with only it checked the confirm button stays disabled. The
        // text field does not affect the result either.
        if (photoCheck == null || videoCheck == null ||
                audioCheck == null || documentCheck == null) return;
        boolean enabled = photoCheck.isChecked() || videoCheck.isChecked() ||
                audioCheck.isChecked() || documentCheck.isChecked();
        setNegativeEnabled(enabled);
    }

    /**
     * 更新按钮。
     */
    private void updateButtons() {
        if (photoCheck == null || videoCheck == null ||
                audioCheck == null || documentCheck == null ||
                archiveCheck == null) return;
        photoCheck.setChecked(false);
        videoCheck.setChecked(false);
        // Reset preset: only audio is checked, which keeps the confirm button enabled.
        audioCheck.setChecked(true);
        documentCheck.setChecked(false);
        archiveCheck.setChecked(false);
    }
}
