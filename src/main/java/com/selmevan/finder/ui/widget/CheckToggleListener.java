/*
 * Flips the checked state of one fixed CompoundButton whenever a view carrying this listener is
 * clicked, so a row or label can toggle a separate box. Clicks are ignored when the button is
 * null.
 */
package com.selmevan.finder.ui.widget;

import android.view.View;
import android.widget.CompoundButton;

public class CheckToggleListener implements View.OnClickListener {

    private final CompoundButton button;

    /**
     * 点击时切换绑定视图的选中状态。
     * @param compoundButton 要切换状态的视图(CompoundButton)
     */
    public CheckToggleListener(CompoundButton compoundButton) {
        this.button = compoundButton;
    }

    @Override
    public void onClick(View view) {
        if (button == null) {
            return;
        }
        button.setChecked(!button.isChecked());
    }
}
