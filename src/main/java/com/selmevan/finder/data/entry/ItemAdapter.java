/*
 * Adapts a list of arbitrary objects into rows with an icon, a title, a subtitle and an action
 * icon. Rows are recycled through a ViewHolder kept as the view's tag. MenuItem entries fill each
 * slot from their fields, while other objects show only their toString text. The row whose
 * position equals the selected index shows the zg drawable in its action slot.
 */
package com.selmevan.finder.data.entry;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmevan.finder.R;
import com.selmevan.finder.util.StringUtils;

import java.util.ArrayList;

public final class ItemAdapter extends BaseAdapter {
	/**
	 * Wildcard type so any objects can be listed; a null list becomes an empty one, so later
	 * size() calls do not fail.
	 */
	private final ArrayList<?> items;
  /**
   * A value outside 0 to size-1 marks no row.
   */
  private int selected;
  
	public ItemAdapter(ArrayList<?> items, int selected) {
		this.items = items != null ? items : new ArrayList<>(2);
    this.selected = selected;
	}
	
	/**
	 * Out-of-range indexes are ignored rather than throwing.
	 */
	public final void removeItem(int index) {
	  if (-1 < index && index < items.size())
	  items.remove(index);
	}
	
	@Override
	public final int getCount() {
		return items.size();
	}
	
	@Override
	public final Object getItem(int index) {
		if (-1 < index && index < items.size())
		return items.get(index);
		return null;
	}
	
	@Override
	public final long getItemId(int index) {
		// The id is the position, so ids of later rows shift after removeItem.
		return index;
	}
	
	@Override
	public final View getView(int index, View view, ViewGroup parent) {
		// Create or reuse the row view and its view holder.
		final ViewHolder holder;
		// Inflation and lookups happen only for new views; a recycled view already carries its
		// holder in the tag.
		if (view == null) {
			final Context context = parent.getContext();
			view = ((LayoutInflater)context.getSystemService(
			Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.mj, parent, false);
			holder = new ViewHolder();
			view.setTag(holder);
			
			holder.icon = view.findViewById(R.id.fd);
			holder.title = view.findViewById(R.id.dd);
			holder.subtitle = view.findViewById(R.id.tkt);
			holder.action = view.findViewById(R.id.bkt);
		} else holder = (ViewHolder)view.getTag();
		
		// An out-of-range index yields null, which falls into the generic branch and shows an
		// empty row.
		final Object item = getItem(index);
		if (item instanceof MenuItem) {
			// Handles standard menu items.
			final MenuItem menuItem = (MenuItem)item;
			
			// Every slot sets both content and visibility, because a recycled view keeps the
			// previous row's state.
			if (menuItem.iconRes == 0) {
				holder.icon.setImageDrawable(null);
				holder.icon.setVisibility(View.GONE);
			} else {
				holder.icon.setImageResource(menuItem.iconRes);
				holder.icon.setVisibility(View.VISIBLE);
			}
			
			// The selected row's marker overrides actionRes; for example, with actionRes 0 and
			// selected == index, zg is shown, and otherwise the slot is hidden.
			if (menuItem.actionRes == 0) {
			  if (selected != index) {
        	holder.action.setImageDrawable(null);
          holder.action.setVisibility(View.GONE);
        } else {
				  holder.action.setImageResource(R.drawable.zg);
          holder.action.setVisibility(View.VISIBLE);
        }
			} else {
        if (selected != index) {
          holder.action.setImageResource(menuItem.actionRes);
        } else {
          holder.action.setImageResource(R.drawable.zg);
        }
        holder.action.setVisibility(View.VISIBLE);
      }
			
			if (StringUtils.isEmpty(menuItem.title)) {
				holder.title.setText(null);
				holder.title.setVisibility(View.GONE);
			} else {
				holder.title.setText(menuItem.title);
				holder.title.setVisibility(View.VISIBLE);
			}
			
			if (StringUtils.isEmpty(menuItem.summary)) {
				holder.subtitle.setText(null);
				holder.subtitle.setVisibility(View.GONE);
			} else {
				holder.subtitle.setText(menuItem.summary);
				holder.subtitle.setVisibility(View.VISIBLE);
			}
		} else {
			// Handles generic objects.
			holder.icon.setImageDrawable(null);
			holder.icon.setVisibility(View.GONE);
			holder.subtitle.setText(null);
			holder.subtitle.setVisibility(View.GONE);
			if (selected == index) {
			  holder.action.setImageResource(R.drawable.zg);
        holder.action.setVisibility(View.VISIBLE);
      } else {
		    holder.action.setImageDrawable(null);
        holder.action.setVisibility(View.GONE);
      }
			
			// Hides the title for a null item; toString may still return null, which is set as the
			// text.
			if (item == null) {
				holder.title.setText(null);
				holder.title.setVisibility(View.GONE);
			} else {
				holder.title.setText(item.toString());
				holder.title.setVisibility(View.VISIBLE);
			}
		}
		return view;
	}
	
	private static class ViewHolder {
		public ImageView icon;
		public TextView title;
		public TextView subtitle;
    public ImageView action;
	}
}
