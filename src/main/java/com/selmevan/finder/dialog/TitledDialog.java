package com.selmevan.finder.dialog;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.selmevan.finder.AppConfig;
import com.selmevan.finder.R;

/**
 * An abstract dialog base class that provides a title bar and content area.
 * <p>
 * Subclasses must implement {@link #populateContent(Context)} to define
 * their specific UI elements.
 */
public abstract class TitledDialog extends FinderDialog
{
    
    /**
     * Initializes the dialog.
     *
     * @param context the hosting {@link Context}
     * @param layoutID layout resource for the dialog content
     * @param title {@link CharSequence} shown in the title bar
     * @param mode the mode passed on to {@link FinderDialog}
     * @param handler the handler passed on to {@link FinderDialog}, may be null
     */
    public TitledDialog(final Context context,final int layoutID, 
            final CharSequence title,final int mode,final Handler handler) 
    {
        // Like in MessageDialog, the theme is chosen from AppConfig.darkTheme at construction
        // time.
        super(context,(AppConfig.darkTheme)?R.style.p:R.style.o,mode,handler);
        setContentView(layoutID);
        setTitleText(title);
        // This call happens inside the constructor, before subclass constructor bodies run.
        // Subclass fields set here must have no initializers, and subclasses cannot rely on their
        // own constructor state here.
        populateContent(context);
        return;
    }
    
    /**
     * Sets the title text and binds the close button.
     */
    private final void setTitleText(final CharSequence title) 
    {
        final TextView titleView=findViewById(R.id.jy);
        if(titleView!=null) titleView.setText(title);
        final View closeButton=findViewById(R.id.wy);
        // The close button cancels the dialog, so it goes through each subclass's cancel override.
        if(closeButton!=null) closeButton.setOnClickListener(new CancelClickListener());
        return;
    }

    /**
     * The hook for subclasses: populate layout views here.
     * Called after setContentView().
     */
    public abstract void populateContent(final Context context);
    
}
