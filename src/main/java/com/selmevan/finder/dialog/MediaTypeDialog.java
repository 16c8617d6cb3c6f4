/*
 * Lets the user pick media categories (image, audio, video, document, APK, archive), starting from
 * the states saved through FinderPreferences.loadFileTreeOptions. Pressing the negative button
 * removes the dialog, saves the six states, stores 503 in AppConfig.searchType and posts message
 * 503. The title button resets the boxes to a preset in which only document and archive are
 * checked. updateHeader is empty here, so checkbox changes and text edits never change the
 * negative button's state; it stays enabled even when every box is unchecked.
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
 * 媒体类型对话框。
 */
public final class MediaTypeDialog extends MessageDialog {
    /**
     * 类型输入框。
     */
    private EditText editText;
    /**
     * 图片选择框。
     */
    private CheckBox imageCheck;
    /**
     * 音频选择框。
     */
    private CheckBox audioCheck;
    /**
     * 视频选择框。
     */
    private CheckBox videoCheck;
    /**
     * 文档选择框。
     */
    private CheckBox documentCheck;
    /**
     * 安卓文件选择框。
     */
    private CheckBox apkCheck;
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
         * @param isChecked IsChecked
         */
        @Override
        public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
            // updateHeader is empty in this dialog, so a checkbox change has no effect on the
            // buttons.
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
            // Text edits also reach the empty updateHeader, so typing changes no button state.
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
     * @param handler 处理器
     */
    public MediaTypeDialog(final Context context, final Handler handler) {
        // Request code 123 is the value this dialog passes as requestCode when it removes itself
        // through UiUtils.removeDialogSafe.
        super(context, 123, handler);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.w,
                null, false);
        // One listener instance is shared by all six checkboxes.
        CheckChangeListener listener = new CheckChangeListener();
        // 为对话框 Title 中的按钮设置点击监听器
        View actionButton = UiUtils.addImageButton(findViewById(R.id.vy),
                true, R.drawable.fy, R.string.ko, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This applies the preset. The updateHeader call after it does nothing in this
                // dialog.
                updateButtons();
                updateHeader();
            }
        });
        // The title button shows its tooltip on a long press.
        TooltipBinder.bindLongClickTooltip(actionButton, true);
        editText = contentView.findViewById(R.id.ir);
        UiUtils.addClearButton(editText);
        editText.addTextChangedListener(new TextChangeWatcher());
        // 图片
        imageCheck = contentView.findViewById(R.id.on);
        imageCheck.setOnCheckedChangeListener(listener);
        View imageView = contentView.findViewById(R.id.zn);
        // A tap anywhere on the row is routed to its checkbox through CheckToggleListener. The
        // same wiring is repeated for the five boxes below.
        imageView.setOnClickListener(new CheckToggleListener(imageCheck));
        LongPressListener.attach(imageView);
        // 音频
        audioCheck = contentView.findViewById(R.id.cn);
        audioCheck.setOnCheckedChangeListener(listener);
        View audioView = contentView.findViewById(R.id.hn);
        audioView.setOnClickListener(new CheckToggleListener(audioCheck));
        LongPressListener.attach(audioView);
        // 视频
        videoCheck = contentView.findViewById(R.id.en);
        videoCheck.setOnCheckedChangeListener(listener);
        View videoView = contentView.findViewById(R.id.qn);
        videoView.setOnClickListener(new CheckToggleListener(videoCheck));
        LongPressListener.attach(videoView);
        // 文档
        documentCheck = contentView.findViewById(R.id.nn);
        documentCheck.setOnCheckedChangeListener(listener);
        View documentView = contentView.findViewById(R.id.yn);
        documentView.setOnClickListener(new CheckToggleListener(documentCheck));
        LongPressListener.attach(documentView);
        // 安卓文件
        apkCheck = contentView.findViewById(R.id.jn);
        apkCheck.setOnCheckedChangeListener(listener);
        View apkView = contentView.findViewById(R.id.in);
        apkView.setOnClickListener(new CheckToggleListener(apkCheck));
        LongPressListener.attach(apkView);
        // 压缩文件
        archiveCheck = contentView.findViewById(R.id.xn);
        archiveCheck.setOnCheckedChangeListener(listener);
        View archiveView = contentView.findViewById(R.id.vn);
        archiveView.setOnClickListener(new CheckToggleListener(archiveCheck));
        LongPressListener.attach(archiveView);
        // 读取设置
        FinderPreferences.loadFileTreeOptions(context, imageCheck, audioCheck,
                videoCheck, documentCheck, apkCheck, archiveCheck);
        setTitle(context.getString(R.string.jb));
        setCustomContent(contentView);
        setNegativeButton(context.getString(R.string.sb), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is removed before the settings are saved and the message is posted.
                UiUtils.removeDialogSafe(getOwnerActivity(), requestCode);
                // 保存设置
                if (imageCheck != null && audioCheck != null &&
                        videoCheck != null && documentCheck != null &&
                        apkCheck != null && archiveCheck != null) {
                    // The states are saved in the same order in which loadFileTreeOptions receives
                    // the boxes.
                    FinderPreferences.saveFileTreeOptions(getContext(),
                            imageCheck.isChecked(), audioCheck.isChecked(),
                            videoCheck.isChecked(), documentCheck.isChecked(),
                            apkCheck.isChecked(), archiveCheck.isChecked());
                    // AppConfig.searchType is set before posting so it already holds 503 when the message is
                    // handled.
                    AppConfig.searchType = 503;
                    // The message carries no object, so the handler gets only the code 503.
                    postMessage(503, null);
                }
            }
        });
        // No listener is given for the positive button.
        setPositiveButton(context.getString(R.string.fe), null);
        // This call does nothing while updateHeader stays empty.
        updateHeader();
    }

    /**
     * 更新头部，此对话框无需处理。
     */
    private void updateHeader() {
    }

    /**
     * 更新按钮。
     */
    private void updateButtons() {
        if (imageCheck == null || audioCheck == null ||
                videoCheck == null || documentCheck == null ||
                apkCheck == null || archiveCheck == null) return;
        // After a reset followed by confirm, only the document and archive states are saved as
        // checked.
        imageCheck.setChecked(false);
        audioCheck.setChecked(false);
        videoCheck.setChecked(false);
        documentCheck.setChecked(true);
        apkCheck.setChecked(false);
        archiveCheck.setChecked(true);
    }
}
