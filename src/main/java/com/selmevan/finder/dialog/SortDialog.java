package com.selmevan.finder.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;

import com.selmevan.finder.R;
import com.selmevan.finder.util.LongPressListener;
import com.selmevan.finder.util.StringUtils;

/**
 * A dialog that lets the user choose one of a set of predefined options
 * (shortest, oldest, newest, file name or path length, none) and marks
 * the currently selected one. The chosen option is persisted using
 * {@link SharedPreferences}.
 * <p>
 * The dialog is built on top of {@link TitledDialog}, which provides a title
 * bar and content container. It listens for click events on each option row
 * and updates the selection visually using {@link ImageView} markers.
 */
public final class SortDialog extends TitledDialog 
{
    
    /**
     * These are filled by populateContent during the superclass constructor. Like in
     * LanguageDialog, they must not get field initializers, or the arrays would be reset after
     * super() returns.
     */
    private ImageView[] imageViews;
    private String[] prefValues;
    private String selectedValue;

    /**
     * Initializes the dialog with its owner context and mode.
     * Loads the current selection from shared preferences and applies it to the UI.
     *
     * @param context the hosting {@link Context}
     * @param mode the mode passed on to {@link FinderDialog}
     */
    public SortDialog(final Context context,final int mode) 
    {
        // populateContent has already run inside super(), so loadSelection and updateSelection
        // find the arrays populated.
        super(context, R.layout.dj,context.getString(R.string.it),mode,null);
        loadSelection();
        updateSelection(selectedValue);
        return;
    }
    
    /**
     * Saves the currently selected option to shared preferences.
     *
     * @return the {@link SharedPreferences} instance used for storage,
     *         or null if no selection exists or context is unavailable.
     */
    private final SharedPreferences saveSelection()
    {
        // An empty selection is never written, so the stored preference stays as it was.
        if(StringUtils.isEmpty(selectedValue)) 
            return null;
        Context context=getContext();
        if(context==null) 
            return null;
        SharedPreferences perferences=context.
                getSharedPreferences("perferences",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=perferences.edit();
        editor.putString("PERFERENCES_CHECKED_SELECTOR_ITEM",selectedValue);
        // commit writes synchronously, so the value is stored before cancel returns.
        editor.commit();
        return perferences;
    }
    
    private final class OptionClickListener implements View.OnClickListener
    {
        private final ImageView imageView;
        
        private OptionClickListener(final ImageView imageView) {
            super();
            this.imageView=imageView;
            return;
        }
        
        @Override
        public final void onClick(final View v) {
            if(null==this.imageView) return;
            // An unmatched view makes valueForView return null. updateSelection then falls back to
            // the "shortest" entry, so a click never leaves no marker shown.
            updateSelection(valueForView(this.imageView));
            // cancel saves the selection that updateSelection just set.
            cancel();
            return;
        }
    }
    
    /**
     * Retrieves the preference value associated with the given {@link ImageView}.
     * Searches the internal image array to find a match.
     *
     * @param imageView the image of the clicked row
     * @return the corresponding preference value, or null if not found
     */
    private final String valueForView(final ImageView imageView)
    {
        if(imageViews==null || prefValues==null || imageView==null) return null;
        // The loop covers only the first min(imageViews.length, prefValues.length) pairs, from the
        // highest index down to 0.
        for(int icon=(imageViews.length>prefValues.length) ? prefValues.length:imageViews.length;--icon>-1;)
        {
            if(null==imageViews[icon] || null==prefValues[icon]) continue;
            if(imageViews[icon].equals(imageView)) return prefValues[icon];
        }
        return null;
    }

    /**
     * Updates the visibility of the images to reflect the current selection.
     * Applies the given value to determine which image should be shown.
     *
     * @param value the stored preference value
     */
    private final void updateSelection(final String value)
    {
        if(imageViews==null || prefValues==null) return;
        // A null or empty value selects "PERFERENCES_CHECKED_SHORTEST", which is index 0 of
        // prefValues.
        final String keyWord=StringUtils.isEmpty(value)?"PERFERENCES_CHECKED_SHORTEST":value;
        for(int icon=(imageViews.length>prefValues.length)?prefValues.length:imageViews.length;--icon>-1;)
        {
            if(null==imageViews[icon] || null==prefValues[icon]) continue;
            if(prefValues[icon].equals(keyWord))
            {
                selectedValue=prefValues[icon];
                imageViews[icon].setVisibility(View.VISIBLE);
            }
            else imageViews[icon].setVisibility(View.INVISIBLE);
        }
        return;
    }
    
    /**
     * Loads the current option from shared preferences.
     *
     * @return the {@link SharedPreferences} instance used for retrieval,
     *         or null if context is unavailable.
     */
    private final SharedPreferences loadSelection()
    {
        Context context=getContext();
        if(context==null) return null;
        SharedPreferences perferences=context.
                getSharedPreferences("perferences",Context.MODE_PRIVATE);
        // With nothing stored, the default is the "shortest" option.
        selectedValue=perferences.getString("PERFERENCES_CHECKED_SELECTOR_ITEM",
                "PERFERENCES_CHECKED_SHORTEST");
        return perferences;
    }
    
    @Override
    public final void populateContent(final Context context) 
    {
        if(context==null) return;
        
        ImageView imageView=findViewById(R.id.wf);
        View rowView=findViewById(R.id.ef);
        rowView.setOnClickListener(new OptionClickListener(imageView));
        LongPressListener.attach(rowView);
        
        final ImageView imageOldest=findViewById(R.id.vf);
        rowView=findViewById(R.id.jf);
        rowView.setOnClickListener(new OptionClickListener(imageOldest));
        LongPressListener.attach(rowView);

        final ImageView imageNewest=findViewById(R.id.gf);
        rowView=findViewById(R.id.mf);
        rowView.setOnClickListener(new OptionClickListener(imageNewest));
        LongPressListener.attach(rowView);

        final ImageView imageShortestFileName=findViewById(R.id.df);
        rowView=findViewById(R.id.ff);
        rowView.setOnClickListener(new OptionClickListener(imageShortestFileName));
        LongPressListener.attach(rowView);
        
        final ImageView imageLongestFileName=findViewById(R.id.yp);
        rowView=findViewById(R.id.tp);
        rowView.setOnClickListener(new OptionClickListener(imageLongestFileName));
        LongPressListener.attach(rowView);

        final ImageView imageShortestFilePath=findViewById(R.id.np);
        rowView=findViewById(R.id.rp);
        rowView.setOnClickListener(new OptionClickListener(imageShortestFilePath));
        LongPressListener.attach(rowView);

        final ImageView imageLongestFilePath=findViewById(R.id.sp);
        rowView=findViewById(R.id.up);
        rowView.setOnClickListener(new OptionClickListener(imageLongestFilePath));
        LongPressListener.attach(rowView);

        final ImageView imageNone=findViewById(R.id.cp);
        rowView=findViewById(R.id.hp);
        rowView.setOnClickListener(new OptionClickListener(imageNone));
        LongPressListener.attach(rowView);

        imageViews=new ImageView[]{
            imageView,
            imageOldest,imageNewest,imageShortestFileName,imageLongestFileName,
            imageShortestFilePath,imageLongestFilePath,imageNone,
        };
        
        // The order must match imageViews: row i saves prefValues[i]. The trailing commas add no
        // elements.
        prefValues=new String[]{
            "PERFERENCES_CHECKED_SHORTEST",
            "PERFERENCES_CHECKED_OLDEST","PERFERENCES_CHECKED_NEWEST",
            "PERFERENCES_CHECKED_SHORTEST_FILE_NAME","PERFERENCES_CHECKED_LONGEST_FILE_NAME",
            "PERFERENCES_CHECKED_SHORTEST_FILE_PATH","PERFERENCES_CHECKED_LONGEST_FILE_PATH",
            "PERFERENCES_CHECKED_NONE",
        };
        return;
    }
    
    @Override
    public final void cancel() 
    {
        // This runs on every close, so the normalized selection is saved whichever way the dialog
        // closes.
        updateSelection(selectedValue);
        saveSelection();
        super.cancel();
        return;
    }
    
}
