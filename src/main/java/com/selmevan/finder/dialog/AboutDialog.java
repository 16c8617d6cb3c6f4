package com.selmevan.finder.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.selmevan.finder.R;
import com.selmevan.finder.ui.task.TooltipBinder;
import com.selmevan.finder.util.FormatUtils;
import com.selmevan.finder.util.IntentHelper;
import com.selmevan.finder.util.LongPressListener;
import com.selmevan.finder.util.UiUtils;

/**
 * A dialog that shows information about the application.
 * <p>
 * The dialog is built on {@link TitledDialog}, which provides the
 * title bar, close button, and content container.
 */
public final class AboutDialog extends TitledDialog 
{

    /**
     * Initializes the dialog with its owner context and mode.
     *
     * @param context the hosting {@link Context}
     * @param mode the mode passed on to {@link FinderDialog}
     */
    public AboutDialog(final Context context,final int mode) 
    {
        // The superclass constructor inflates this layout and then calls populateContent, so every
        // view id used below must exist in it.
        super(context,R.layout.jj ,context.getString(R.string.ut),mode,null);
        return;
    }

    /**
     * This runs from inside the TitledDialog constructor, before any body of this class's
     * constructor has executed.
     */
    @Override
    public final void populateContent(final Context context)
    {
        
        // The returned button gets a long-click tooltip bound to it below.
        final View button=UiUtils.addImageButton(
                findViewById(R.id.vy),
                true,
                R.drawable.lb,
                R.string.to,
                new View.OnClickListener() { @Override public final void onClick(final View v) { 
                    IntentHelper.openYoutubePlaylist(getContext());
                return; }});
        TooltipBinder.bindLongClickTooltip(button,true);
        
        TextView tv=findViewById(R.id.yx);
        tv.setText(context.getString(R.string.uv));
        LongPressListener.attach(findViewById(R.id.tx));
        
        tv=findViewById(R.id.zx);
        // These five strings are shown as one block, one line each, in the order listed.
        final CharSequence developer=FormatUtils.joinLines(new CharSequence[]{
                context.getString(R.string.yv),
                context.getString(R.string.av),
                context.getString(R.string.ph),
                context.getString(R.string.wh),
                context.getString(R.string.bh)});
        tv.setText(developer);
        LongPressListener.attach(findViewById(R.id.rx));
        
        tv=findViewById(R.id.hx);
        tv.setText(context.getString(R.string.gh));
        LongPressListener.attach(findViewById(R.id.ox));
        
        tv=findViewById(R.id.qx);
        // These four strings are joined line by line, in the order listed, into one support block.
        final CharSequence support=FormatUtils.joinLines(new CharSequence[]{
                context.getString(R.string.sh),
                context.getString(R.string.qh),
                context.getString(R.string.jh),
                context.getString(R.string.ih)});
        tv.setText(support);
        LongPressListener.attach(findViewById(R.id.cx));
        
        return;
    }

}
