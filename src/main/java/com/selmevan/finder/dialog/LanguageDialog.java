package com.selmevan.finder.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;

import com.selmevan.finder.AppConfig;
import com.selmevan.finder.R;
import com.selmevan.finder.util.StringUtils;

/**
 * A dialog that lets the user choose the application's language preference.
 * The row of the currently selected language shows its marker image, the others hide it.
 * The choice is saved to SharedPreferences and the activities are recreated.
 * <p>
 * The dialog is built on {@link TitledDialog}, which provides title and content container.
 */
public final class LanguageDialog extends TitledDialog 
{
    
    /**
     * These fields are assigned by populateContent, which runs during the superclass constructor.
     * They must keep having no initializer: a "= null" would run after super() returns and wipe
     * the arrays.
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
    public LanguageDialog(final Context context,final int mode) 
    {
        // populateContent has already filled imageViews and prefValues by the time super()
        // returns, so the two calls below can use them.
        super(context, R.layout.cj,context.getString(R.string.ht),mode,null);
        loadSelection();
        // This shows the marker for the stored language. With an unknown stored value, every
        // marker is hidden and selectedValue keeps that value.
        updateSelection(selectedValue);
        return;
    }
    
    
    /**
     * Saves the currently selected language preference to shared preferences.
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
        SharedPreferences.Editor editor = perferences.edit();
        editor.putString("PERFERENCES_CHECKED_LANGUAGE_ITEM",selectedValue);
        // commit writes synchronously, so the value is on disk before onClick recreates the
        // activities, and the new activity reads it.
        editor.commit();
        return perferences;
    }
    
    private final class ImageClickListener implements View.OnClickListener
    {
        private final ImageView imageView;
        
        private ImageClickListener(final ImageView imageView) {
            super();
            this.imageView=imageView;
            return;
        }
        
        @Override
        public final void onClick(final View v) {
            // A row whose marker image was not found in the layout does nothing when clicked.
            if(null==this.imageView) return;
            selectByView(imageView);
            // cancel persists selectedValue, so it must run before the recreate calls below.
            cancel();
            // apply the new language
            try { AppConfig.mainActivity.recreate(); }
            catch(final Exception e) {}
            // Both recreations are attempted independently. A failure in one, such as a null
            // activity, is swallowed so that the other still runs.
            try { getOwnerActivity().recreate(); }
            catch(final Exception e) {}
            return;
        }
    }
    
    /**
     * Selects the language corresponding to the provided {@link ImageView}.
     * Searches the image array for a match and updates the selected value.
     *
     * @param imageView the image of the clicked row
     */
    private final void selectByView(final ImageView imageView)
    {
        if(imageViews==null || prefValues==null || null==imageView) return;
        // The loop covers only the first min(imageViews.length, prefValues.length) entries,
        // walking from the last index down to 0. Index i of one array pairs with index i of the
        // other.
        for(int icon=(imageViews.length>prefValues.length)? prefValues.length:imageViews.length;--icon>-1;)
        {
            if(imageViews[icon]==null || prefValues[icon]==null) continue;
            // If no row matches, selectedValue is left unchanged.
            if(imageViews[icon].equals(imageView)) 
            {
                selectedValue=prefValues[icon];
                break;
            }
        }
        return;
    }

    /**
     * Updates the visibility of the images to reflect the current selection.
     * Matches the stored preference value against the internal array and shows
     * only the corresponding image.
     *
     * @param value the stored preference value representing the selected language
     */
    private final void updateSelection(final String value)
    {
        if(imageViews==null || prefValues==null) return;
        // A null or empty value falls back to the "system" entry, which sits at index 0 of
        // prefValues.
        final String keyWord=StringUtils.isEmpty(value)?"PERFERENCES_CHECKED_LANGUAGE_SYSTEM":value;
        for(int icon=(imageViews.length>prefValues.length)?prefValues.length:imageViews.length;--icon>-1;)
        {
            // Null entries are skipped and keep their current visibility.
            if(imageViews[icon]==null || prefValues[icon]==null) continue;
            // update the image visibility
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
     * Loads the current language selection from shared preferences.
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
        // With nothing stored, the default is the "system" entry.
        selectedValue=perferences.getString("PERFERENCES_CHECKED_LANGUAGE_ITEM",
                "PERFERENCES_CHECKED_LANGUAGE_SYSTEM");
        return perferences;
    }
    
    @Override
    public final void populateContent(final Context context) 
    {
        if(context==null) return;

        ImageView imageView=findViewById(R.id.ix);
        View rowView=findViewById(R.id.ex);
        rowView.setOnClickListener(new ImageClickListener(imageView));
        
        final ImageView imageArabic=findViewById(R.id.vx);
        rowView=findViewById(R.id.ax);
        rowView.setOnClickListener(new ImageClickListener(imageArabic));
        
        final ImageView imageGerman=findViewById(R.id.fx);
        rowView=findViewById(R.id.xx);
        rowView.setOnClickListener(new ImageClickListener(imageGerman));
        
        final ImageView imageEnglish=findViewById(R.id.kg);
        rowView=findViewById(R.id.px);
        rowView.setOnClickListener(new ImageClickListener(imageEnglish));

        final ImageView imageSpanish=findViewById(R.id.bg);
        rowView=findViewById(R.id.tg);
        rowView.setOnClickListener(new ImageClickListener(imageSpanish));

        final ImageView imagePersian=findViewById(R.id.ng);
        rowView=findViewById(R.id.rg);
        rowView.setOnClickListener(new ImageClickListener(imagePersian));

        final ImageView imageFrench=findViewById(R.id.ug);
        rowView=findViewById(R.id.zg);
        rowView.setOnClickListener(new ImageClickListener(imageFrench));
        
        final ImageView imageHungarian=findViewById(R.id.sg);
        rowView=findViewById(R.id.og);
        rowView.setOnClickListener(new ImageClickListener(imageHungarian));

        final ImageView imageItalian=findViewById(R.id.cg);
        rowView=findViewById(R.id.lg);
        rowView.setOnClickListener(new ImageClickListener(imageItalian));
        
        final ImageView imageJapanese=findViewById(R.id.wg);
        rowView=findViewById(R.id.qg);
        rowView.setOnClickListener(new ImageClickListener(imageJapanese));
        
        final ImageView imageKorean=findViewById(R.id.jg);
        rowView=findViewById(R.id.ag);
        rowView.setOnClickListener(new ImageClickListener(imageKorean));
        
        final ImageView imageRussian=findViewById(R.id.gg);
        rowView=findViewById(R.id.mg);
        rowView.setOnClickListener(new ImageClickListener(imageRussian));
        
        final ImageView imageTurkish=findViewById(R.id.dg);
        rowView=findViewById(R.id.fg);
        rowView.setOnClickListener(new ImageClickListener(imageTurkish));
        
        final ImageView imageUkrainian=findViewById(R.id.bf);
        rowView=findViewById(R.id.tf);
        rowView.setOnClickListener(new ImageClickListener(imageUkrainian));
        
        final ImageView imageVietnam=findViewById(R.id.zf);
        rowView=findViewById(R.id.rf);
        rowView.setOnClickListener(new ImageClickListener(imageVietnam));
        
        final ImageView imageChineseSimplified=findViewById(R.id.sf);
        rowView=findViewById(R.id.uf);
        rowView.setOnClickListener(new ImageClickListener(imageChineseSimplified));
        
        final ImageView imageChineseTraditional=findViewById(R.id.cf);
        rowView=findViewById(R.id.hf);
        rowView.setOnClickListener(new ImageClickListener(imageChineseTraditional));
        
        imageViews=new ImageView[]{
                imageView,
                imageArabic,imageGerman,imageEnglish,imageSpanish,imagePersian,
                imageFrench,imageHungarian,imageItalian,imageJapanese,imageKorean,
                imageRussian,imageTurkish,imageUkrainian,imageVietnam,
                imageChineseSimplified,imageChineseTraditional
        };
        // The order must match imageViews exactly: entry i is the value saved when row i's marker
        // is clicked.
        prefValues=new String[]{
                "PERFERENCES_CHECKED_LANGUAGE_SYSTEM",
                "PERFERENCES_CHECKED_LANGUAGE_ARABIC",
                "PERFERENCES_CHECKED_LANGUAGE_GERMAN",
                "PERFERENCES_CHECKED_LANGUAGE_ENGLISH",
                "PERFERENCES_CHECKED_LANGUAGE_SPANISH",
                "PERFERENCES_CHECKED_LANGUAGE_PERSIAN",
                "PERFERENCES_CHECKED_LANGUAGE_FRENCH",
                "PERFERENCES_CHECKED_LANGUAGE_HUNGARIAN",
                "PERFERENCES_CHECKED_LANGUAGE_ITALIAN",
                "PERFERENCES_CHECKED_LANGUAGE_JAPANESE",
                "PERFERENCES_CHECKED_LANGUAGE_KOREAN",
                "PERFERENCES_CHECKED_LANGUAGE_RUSSIAN",
                "PERFERENCES_CHECKED_LANGUAGE_TURKISH",
                "PERFERENCES_CHECKED_LANGUAGE_UKRAINIAN",
                "PERFERENCES_CHECKED_LANGUAGE_VIETNAM",
                "PERFERENCES_CHECKED_LANGUAGE_CHINESE_SIMPLIFIED",
                "PERFERENCES_CHECKED_LANGUAGE_CHINESE_TRADITIONAL"
        };

        return;
    }

    @Override
    public final void cancel() 
    {
        // This re-syncs the markers and normalizes selectedValue before saving. Every close path
        // goes through here, so the choice is saved even when the dialog is dismissed without a
        // click.
        updateSelection(selectedValue);
        saveSelection();
        super.cancel();
        return;
    }

}
