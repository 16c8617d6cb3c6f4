/*
 * Filters name patterns: keeps a–z, 0–9, space, '*', '?', '_' and '-'. A–Z are turned to lowercase
 * and any other character becomes a space, so the text length never changes.
 */
package com.selmevan.finder.ui.widget;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

public final class NameInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        final SpannableStringBuilder builder = new SpannableStringBuilder();
        char now;
        boolean changed = false;
        for (int i = start; i < end; i++) {
            now = source.charAt(i);
            if (now == ' ' || now == '*' || now == '?' || now == '_' || now == '-' || // 符号
                    ('0' <= now && now <= '9') || // 数字
                    ('a' <= now && now <= 'z') // 小写字母
            ) {
                builder.append(now);
            } else {
                if ('A' <= now && now <= 'Z') {
                    builder.append(Character.toLowerCase(now));
                } else {
                    builder.append(' ');
                }
                changed = true;
            }
        }
        // null keeps the source as typed when nothing changed. Otherwise the rebuilt text is
        // returned: "Ab.c" becomes "ab c".
        return changed ? builder : null;
    }
}
