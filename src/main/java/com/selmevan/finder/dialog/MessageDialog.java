package com.selmevan.finder.dialog;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selmevan.finder.AppConfig;
import com.selmevan.finder.R;
import com.selmevan.finder.data.entry.ItemAdapter;
import com.selmevan.finder.data.entry.MenuItem;
import com.selmevan.finder.util.LongPressListener;
import com.selmevan.finder.util.StringUtils;
import com.selmevan.finder.util.UiUtils;

import java.util.ArrayList;

/**
 * A dialog that presents a title, a message, optional note content, list items,
 * custom content and up to two buttons.
 * Nothing is shown by default, the setters must be called to show 
 * the content needed.
 * The dialog updates the visibility of its header, message block,
 * note section, and button bar from the content that is set.
 */
public class MessageDialog extends FinderDialog
{
    
    private View headerView;
    private View headerDivider;
    private FrameLayout contentFrame;
    private TextView titleView;
    private ImageView iconView;
    private TextView messageView;
    private View messageContainer;

    private ListView listView;
    private LinearLayout noteContainer;
    private ImageView toggleImage;
    private TextView noteView;
    private Button positiveButton;
    private View topDivider;
    private View bottomDivider;
    private View buttonBar;

    private Button negativeButton;
    
    /**
     * Creates a new {@code MessageDialog} bound to the given {@link Context}
     * with the given theme.
     *
     * @param context the hosting {@link Context}
     * @param theme the theme resource of the dialog
     * @param mode the mode passed on to {@link FinderDialog}
     * @param handler the handler passed on to {@link FinderDialog}, may be null
     */
    public MessageDialog(final Context context,
            final int theme, final int mode, final Handler handler) 
    {
        super(context,theme,mode,handler);
        // Both constructors must inflate this same layout before initViews, because initViews
        // looks up its ids.
        setContentView(R.layout.g);
        initViews(context);
        setCanceledOnTouchOutside(true);
        return;
    }
    
    /**
     * Creates a new {@code MessageDialog} using the default theme based on
     * {@link AppConfig#darkTheme}.
     *
     * @param context the hosting {@link Context}
     * @param mode the mode passed on to {@link FinderDialog}
     * @param handler the handler passed on to {@link FinderDialog}, may be null
     */
    public MessageDialog(final Context context,
            final int mode, final Handler handler) 
    {
        // The theme is chosen at construction time. Changing AppConfig.darkTheme later does not
        // affect a dialog that already exists.
        super(context,(AppConfig.darkTheme)?R.style.q:R.style.n,mode,handler);
        setContentView(R.layout.g);
        initViews(context);
        setCanceledOnTouchOutside(true);
        return;
    }

    /**
     * Updates the visibility of the dialog header based on the visibility
     * of the icon and title.
     */
    private final void updateHeader()
    {
        if(null==iconView || null==titleView || 
                null==headerDivider || null==headerView) return;
        // The header and its divider show while either the icon or the title is visible.
        int visibility=(iconView.getVisibility()==View.VISIBLE || 
                titleView.getVisibility()==View.VISIBLE)?View.VISIBLE:View.GONE;
        headerDivider.setVisibility(visibility);
        headerView.setVisibility(visibility);
        return;
    }
    
    private final void initViews(final Context context) 
    {
        headerView=findViewById(R.id.py);
        headerDivider=findViewById(R.id.kr);
        iconView=findViewById(R.id.fy);
        titleView=findViewById(R.id.jy);
        messageView=findViewById(R.id.ey);
        messageContainer=findViewById(R.id.br);
        listView=findViewById(R.id.rr);
        contentFrame=findViewById(R.id.zr);
        noteContainer=findViewById(R.id.fb);
        toggleImage=findViewById(R.id.pb);
        noteView=findViewById(R.id.ky);
        positiveButton=findViewById(R.id.hr);
        negativeButton=findViewById(R.id.er);
        topDivider=findViewById(R.id.or);
        buttonBar=findViewById(R.id.ur);
        bottomDivider=findViewById(R.id.cr);
        // The window width is set once, here, from the context available at construction.
        UiUtils.setWindowWidth(getWindow(),UiUtils.computeMaxWidth(context));
        return;
    }
    
    private final void setupButton(final Button button, 
            final CharSequence text, final View.OnClickListener listener) 
    {
        if(null==button) return;
        final boolean hasText=!StringUtils.isEmpty(text);
        // Empty text hides the button even when a listener is given. The public setters never pass
        // a null listener, so empty text is the only way to hide a button.
        if(!hasText || null==listener)
        {
            button.setText(null);
            button.setOnClickListener(null);
            LongPressListener.detach(button);
            button.setVisibility(View.GONE);
        }
        else 
        {
            button.setText(text);
            button.setOnClickListener(listener);
            LongPressListener.attach(button);
            button.setVisibility(View.VISIBLE);
        }
        return;
    }

    private final void setupList(final ListView list,final ArrayList<?> items,
            final int checkedPosition,final AdapterView.OnItemClickListener listener)
    {
        if(null==list) return;
        final boolean hasItems=(items!=null) && !items.isEmpty();
        // A null or empty list hides the ListView and drops its adapter, so later removeListItem
        // calls find no ItemAdapter.
        if(!hasItems || null==listener)
        {
            list.setAdapter(null);
            list.setOnItemClickListener(null);
            LongPressListener.detach(list);
            list.setVisibility(View.GONE);
        }
        else
        {
            list.setAdapter(new ItemAdapter(items,checkedPosition));
            list.setOnItemClickListener(listener);
            LongPressListener.attach(list);
            list.setVisibility(View.VISIBLE);
        }
        return;
    }

    private final void setupText(final TextView textView,final CharSequence text)
    {
        if(null==textView) return;
        // Null and empty text both hide the view and detach its long-press handling.
        final boolean hasText=!StringUtils.isEmpty(text);
        if(!hasText) 
        {
            textView.setText(null);
            LongPressListener.detach(textView);
            textView.setVisibility(View.GONE);
        }
        else 
        {
            textView.setText(text);
            LongPressListener.attach(textView);
            textView.setVisibility(View.VISIBLE);
        }
        return;
    }
    
    private final void setTextSelectable(final TextView textView,final boolean selectable)
    {
        if(null==textView) return;
        textView.setTextIsSelectable(selectable);
        return;
    }

    private final void updateButtons()
    {
        if(null==positiveButton || null==negativeButton || 
                null==buttonBar || null==bottomDivider || null==topDivider) return;
        int visibility=(positiveButton.getVisibility()==View.VISIBLE || 
                negativeButton.getVisibility()==View.VISIBLE)?View.VISIBLE:View.GONE;
        // The divider between the two buttons shows only when both are visible. With one visible
        // button, only the bar and the top divider show.
        bottomDivider.setVisibility((positiveButton.getVisibility()==View.VISIBLE 
                && negativeButton.getVisibility()==View.VISIBLE)?View.VISIBLE:View.GONE);
        buttonBar.setVisibility(visibility);
        topDivider.setVisibility(visibility);
        return;
    }
    
    private final void updateIcon(final boolean expand)
    {
        if (null == toggleImage) return;
        toggleImage.setImageResource(expand ?
                R.drawable.wu : R.drawable.su);
        return;
    }
    
    private final void updateMessageVisibility()
    {
        if (null == messageContainer || null == messageView ||
                null == listView || null == contentFrame) return;
        // The message block shows only when the message and at least one of the list or the custom
        // content are visible. A message by itself leaves the container GONE.
        boolean hasMessageContent =
                messageView.getVisibility() == View.VISIBLE &&
                (listView.getVisibility() == View.VISIBLE ||
                contentFrame.getVisibility() == View.VISIBLE);
        messageContainer.setVisibility(hasMessageContent ? View.VISIBLE : View.GONE);
        return;
    }
    
    private final void updateNoteVisibility(final boolean reserveSpace)
    {
        if (null == noteContainer || null == noteView) return;
        // Blank note text makes the container INVISIBLE when reserveSpace keeps its room, and GONE
        // otherwise. Any non-blank text makes it VISIBLE.
        noteContainer.setVisibility(
                StringUtils.isBlank(
                noteView.getText()) ?
                reserveSpace ? View.INVISIBLE : View.GONE :
                View.VISIBLE);
        return;
    }
    
    /**
     * Replaces the dialog’s custom content area with the given view.
     * Passing null removes any existing view and hides the container.
     *
     * @param customView the view to display, or null to clear
     */
    public final void setCustomContent(final View customView) 
    {
        if(null==contentFrame) return;
        // Any earlier custom view is always removed first, so at most one custom view is shown.
        contentFrame.removeAllViews();
        contentFrame.setVisibility(customView==null ? View.GONE : View.VISIBLE);
        if(customView!=null) contentFrame.addView(customView);
        updateMessageVisibility();
        return;
    }
    
    /**
     * Removes the specified {@link MenuItem} from the dialog’s list.
     * If the list becomes empty after removal, the dialog is canceled.
     *
     * @param item the menu entry to remove
     */
    public final void removeListItem(final MenuItem item)
    {
        if(null==listView || null==item) return;
        ListAdapter baseAdapter=listView.getAdapter();
        if(baseAdapter instanceof ItemAdapter)
        {
            ItemAdapter adapter=(ItemAdapter)baseAdapter;
            // find the index of the item
            int count=adapter.getCount();
            // Only the first item equal to the argument is removed, and equality follows
            // MenuItem.equals.
            for(int index=0;index<count;++index)
            {
                if(!item.equals(adapter.getItem(index))) continue;
                adapter.removeItem(index);
                break;
            }
            adapter.notifyDataSetChanged();
        }
        // The count is read after the removal. For example, removing the last of 1 item leaves 0,
        // which closes the dialog.
        if(null!=baseAdapter && baseAdapter.getCount()<1) cancel();
        return;
    }
    
    /**
     * Sets the main message text of the dialog.
     *
     * @param message the message to display
     */
    public final void setMessage(final CharSequence message)
    {
        // Message visibility must be updated after setupText, because it reads the message view's
        // new visibility.
        setupText(messageView,message);
        updateMessageVisibility();
        return;
    }
    
    /**
     * Sets the positive button label and click listener.
     * Passing null for the listener defaults to {@link FinderDialog.CancelClickListener}.
     */
    public final void setPositiveButton(final CharSequence text,
            final View.OnClickListener listener)
    {
        // A null listener becomes a cancel listener, so a button with text always closes the
        // dialog at minimum.
        setupButton(positiveButton,text,listener==null?
                new CancelClickListener():listener);
        updateButtons();
        return;
    }
    
    /**
     * Sets the optional note message.
     * Controls the toggle image, reserved space and text selection.
     */
    public final void setNoteMessage(final CharSequence message, final boolean expand, 
            final boolean reserveSpace,final boolean textSelectable)
    {
        setupText(noteView,message);
        // Text and selectability are applied before updateNoteVisibility, because that method
        // reads noteView's current text.
        setTextSelectable(noteView,textSelectable);
        updateIcon(expand);
        updateNoteVisibility(reserveSpace);
        return;
    }

    /**
     * Sets the list of items displayed in the dialog.
     * Passing null for the listener runs the clicked {@link MenuItem}.
     */
    public final void setListItems(final ArrayList<?> items,
            final int checkedPosition,final AdapterView.OnItemClickListener listener) 
    {
        // A null listener becomes ItemClickListener, which runs the clicked MenuItem.
        setupList(listView,items,checkedPosition,listener==null?new ItemClickListener():listener);
        updateMessageVisibility();
        return;
    }
    
    public final void setNegativeEnabled(final boolean enabled)
    {
        if(null==negativeButton) return;
        negativeButton.setEnabled(enabled);
        return;
    }
    
    /**
     * Sets the negative button label and click listener.
     * Passing null for the listener defaults to {@link FinderDialog.CancelClickListener}.
     */
    public final void setNegativeButton(final CharSequence text,
            final View.OnClickListener listener)
    {
        setupButton(negativeButton,text,listener==null?
                new CancelClickListener():listener);
        updateButtons();
        return;
    }
    
    /**
     * Sets the dialog title and updates header visibility.
     *
     * @param title the title text to display
     */
    @Override
    public final void setTitle(final CharSequence title)
    {
        // The header visibility depends on the title's visibility, so it is recomputed after
        // setupText.
        setupText(titleView,title);
        updateHeader();
        return;
    }
    
    private final class ItemClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public final void onItemClick(final AdapterView<?> parent,
                final View view,final int position,final long id) 
        {
            // The dialog is cancelled before the item runs, so an action that opens another dialog
            // does so after this one is closed.
            cancel();
            if(null==parent) return;
            // validate the index
            if(-1<position && position<parent.getCount()) 
            {
                Object item=parent.getItemAtPosition(position);
                // handle known menu entries
                if(item instanceof MenuItem) ((MenuItem)item).execute();
            }
            return;
        }
    }
    
}
