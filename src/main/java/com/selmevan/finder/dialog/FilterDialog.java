/*
 * Builds a dialog of sort choices from an inflated layout and hands it to MessageDialog as custom
 * content. Four pairs of views call the four sortBy methods on the given DialogView, one view of
 * each pair with true and the other with false. All eight handlers pass the same checkbox, and
 * each one closes the dialog before its sort call. The views oj, cj, jj, fj and ey only get the
 * long-press listener.
 */
package com.selmevan.finder.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.selmevan.finder.R;
import com.selmevan.finder.folder.menu.DialogView;
import com.selmevan.finder.util.LongPressListener;

public final class FilterDialog extends MessageDialog {

    public FilterDialog(Context context, DialogView dialogView) {
        super(context, 169, null);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null root, the inflated view is not attached here; setCustomContent at the end is
        // what places it in the dialog.
        View content = inflater.inflate(R.layout.lv, null,  false);
        // The checkbox starts checked each time the dialog is built. It is passed as a view, not
        // as its state, so each sort call sees whatever the user set before clicking; if the id
        // were absent, null would be passed instead.
        final CheckBox checkBox = content.findViewById(R.id.zkt);
        if (checkBox != null)
            checkBox.setChecked(true);
        // This is the only lookup with a null check. The later lookups are dereferenced directly,
        // so those ids must be present in R.layout.lv.
        View button = content.findViewById(R.id.ey);
        if (button != null)
            LongPressListener.attach(button);
        // oj, like cj, jj and fj further down, gets a long-press listener but no click listener.
        button = content.findViewById(R.id.oj);
        LongPressListener.attach(button);
        button = content.findViewById(R.id.sj);
        LongPressListener.attach(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // cancel() runs first, so the dialog closes even when dialogView is null and no
                // sort follows.
                cancel();
                if (dialogView == null) return;
                // The lj handler calls the same method with false, and each later pair repeats
                // this true/false split for the second, third and fourth methods.
                dialogView.sortByFirstOrder(checkBox, true);
            }
        });
        button = content.findViewById(R.id.lj);
        LongPressListener.attach(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                cancel();
                if (dialogView == null) return;
                dialogView.sortByFirstOrder(checkBox, false);
            }
        });
        button = content.findViewById(R.id.cj);
        LongPressListener.attach(button);
        button = content.findViewById(R.id.qj);
        LongPressListener.attach(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                cancel();
                if (dialogView == null) return;
                dialogView.sortBySecondOrder(checkBox, true);
            }
        });
        button = content.findViewById(R.id.wj);
        LongPressListener.attach(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                cancel();
                if (dialogView == null) return;
                dialogView.sortBySecondOrder(checkBox, false);
            }
        });
        button = content.findViewById(R.id.jj);
        LongPressListener.attach(button);
        button = content.findViewById(R.id.vj);
        LongPressListener.attach(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                cancel();
                if (dialogView == null) return;
                dialogView.sortByThirdOrder(checkBox, true);
            }
        });
        button = content.findViewById(R.id.mj);
        LongPressListener.attach(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                cancel();
                if (dialogView == null) return;
                dialogView.sortByThirdOrder(checkBox, false);
            }
        });
        button = content.findViewById(R.id.fj);
        LongPressListener.attach(button);
        button = content.findViewById(R.id.dj);
        LongPressListener.attach(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                cancel();
                if (dialogView == null) return;
                dialogView.sortByFourthOrder(checkBox, true);
            }
        });
        button = content.findViewById(R.id.tv);
        LongPressListener.attach(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                cancel();
                if (dialogView == null) return;
                dialogView.sortByFourthOrder(checkBox, false);
            }
        });
        // Title and content are set only after every listener is wired, so the view handed to the
        // base class is already complete.
        setTitle(context.getString(R.string.am));
        setCustomContent(content);
    }
}
