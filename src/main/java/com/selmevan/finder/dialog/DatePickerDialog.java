/*
 * Shows a date picker inside a MessageDialog whose theme follows AppConfig.darkTheme, and reports
 * the chosen date to the caller's listener only when the negative button is pressed. The picker
 * opens on millis when it falls inside the same range the picker allows, and on the current time
 * otherwise.
 */
package com.selmevan.finder.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import com.selmevan.finder.AppConfig;
import com.selmevan.finder.R;

import java.util.Calendar;

/**
 * 日期选择对话框。
 */
public final class DatePickerDialog extends MessageDialog {
    /**
     * 日期选择组件。
     */
    private DatePicker datePicker;

    /**
     * 构造函数。
     * @param context 上下文
     * @param listener 日期变化监听回调
     * @param millis 选中日期
     */
    public DatePickerDialog(final Context context,
            final DatePicker.OnDateChangedListener listener, final long millis) {
        super(context, AppConfig.darkTheme ?
                R.style.k : R.style.b, -1, null);
        Calendar calendar = Calendar.getInstance();
        // Values outside the range later given to setMinDate and setMaxDate are ignored, so the
        // calendar keeps the current time. For example, -1 opens the picker on today.
        if (millis >= 0 && millis <= 4133951999999L) {
            calendar.setTimeInMillis(millis);
        }
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.r,
                null, false);
        // 初始化日期选择组件
        this.datePicker = (DatePicker) contentView;
        // init gets a null listener, so scrolling through dates reports nothing and the caller
        // hears only about the confirmed date.
        this.datePicker.init(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), null);
        this.datePicker.setMinDate(0);
        this.datePicker.setMaxDate(4133951999999L);
        setCustomContent(contentView);
        setNegativeButton(context.getString(R.string.ee), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed first, and then the picker's year, zero-based month and
                // day are passed to the listener.
                dismiss();
                if (listener != null && datePicker != null) {
                    listener.onDateChanged(datePicker,
                            datePicker.getYear(),
                            datePicker.getMonth(),
                            datePicker.getDayOfMonth());
                }
            }
        });
        // This button has no listener, so pressing it reports no date.
        setPositiveButton(context.getString(R.string.fe), null);
    }
}
