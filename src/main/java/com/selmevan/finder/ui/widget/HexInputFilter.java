/*
 * Limits typed text to the digits 0–9, A–F, '?' and space. Lowercase a–f are turned into
 * uppercase, and any other character is dropped.
 */
package com.selmevan.finder.ui.widget;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

/**
 * Hex字符过滤（输入结果大写）
 */
public final class HexInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        final SpannableStringBuilder builder = new SpannableStringBuilder();
        char now;
        boolean changed = false;
        for (int i = start; i < end; i++) {
            now = source.charAt(i);
            if (    ('0' <= now && now <= '9')    // 数字
                    || ('A' <= now && now <= 'F') // 大写字母
                    || (now == '?')
                    || (now == ' ') ) {
                builder.append(now);
            } else {
                if (('a' <= now && now <= 'f')) {
                    builder.append(Character.toUpperCase(now));
                }
                changed = true;
            }
        }
        // null tells the framework to keep the source as typed; it is returned only when every
        // character was allowed. "" is returned when every character was dropped. For example,
        // "1g?a" becomes "1?A".
        return changed ? builder.length() == 0 ? "" : builder : null;
    }
}
