/*
 * Builds a menu dialog from one inflated layout whose entries sit in sections under headers; each
 * header gets a click tooltip and every group and entry a long-press listener. Clicking an entry
 * closes the dialog first and then forwards a fixed int code to the FolderBookmarksView passed in,
 * so that view receives the work, not the dialog. One entry instead refreshes RootDocumentManager
 * and asks it for access through the owner activity. The view reference is read only inside click
 * handlers, and a null view turns those entries into plain close buttons.
 */
package com.selmevan.finder.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.selmevan.finder.R;
import com.selmevan.finder.adapter.RootDocumentManager;
import com.selmevan.finder.folder.menu.FolderBookmarksView;
import com.selmevan.finder.tasks.NotifyTask;
import com.selmevan.finder.ui.task.TooltipBinder;
import com.selmevan.finder.ui.task.ToastOverlay;
import com.selmevan.finder.util.LongPressListener;

public final class ActionMenuDialog extends MessageDialog {
	/**
	 * All listeners are wired before setTitle and setCustomContent hand the content to
	 * MessageDialog; 110 is passed up unchanged and null is given as the listener, so this dialog
	 * posts nothing of its own.
	 */
	public ActionMenuDialog(Context context, final FolderBookmarksView bookmarksView) {
		super(context, 110, null);
		final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with a null root and attachToRoot false, so the view stays detached until
		// setCustomContent places it; every findViewById below therefore searches content, not the
		// dialog window.
		final View content = inflater.inflate(R.layout.av, null, false);
		
		// Each section repeats one pattern: the group view gets a long-press listener, its header
		// a click tooltip, and its entries follow; group and header are reassigned per section.
		View group = content.findViewById(R.id.pn);
		View header = content.findViewById(R.id.dn);
		LongPressListener.attach(group);
		TooltipBinder.bindClickTooltip(header, true);
		
		// item is reused for every entry; each anonymous listener captures only the final
		// bookmarksView and the enclosing dialog, never item, so reassigning it leaves earlier
		// listeners unchanged.
		View item = content.findViewById(R.id.tz);
		LongPressListener.attach(item);
		item.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				// cancel() runs before the null check, so the dialog closes on every tap even when
				// there is no view to receive the action.
				ActionMenuDialog.this.cancel();
				if (bookmarksView == null)
					return;
				// The int is the only thing that tells entries apart; the same handler body is
				// repeated with a different code per entry, so editing one code changes only that
				// entry.
				bookmarksView.startAction(201);
			}
		});
		
		item = content.findViewById(R.id.bz);
		LongPressListener.attach(item);
		item.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				ActionMenuDialog.this.cancel();
				if (bookmarksView == null)
					return;
				bookmarksView.startAction(202);
			}
		});
		
		item = content.findViewById(R.id.yz);
		LongPressListener.attach(item);
		item.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				ActionMenuDialog.this.cancel();
				if (bookmarksView == null)
					return;
				bookmarksView.startAction(203);
			}
		});
		
		item = content.findViewById(R.id.nz);
		LongPressListener.attach(item);
		item.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				ActionMenuDialog.this.cancel();
				if (bookmarksView == null)
					return;
				bookmarksView.startAction(204);
			}
		});
		
		item = content.findViewById(R.id.uz);
		LongPressListener.attach(item);
		item.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				ActionMenuDialog.this.cancel();
				if (bookmarksView == null)
					return;
				bookmarksView.startAction(205);
			}
		});
		
		// Second section, same pattern; its codes are 2510, 255 and 256.
		group = content.findViewById(R.id.sz);
		header = content.findViewById(R.id.lz);
		LongPressListener.attach(group);
		TooltipBinder.bindClickTooltip(header, true);
		
		item = content.findViewById(R.id.cz);
		LongPressListener.attach(item);
		item.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				ActionMenuDialog.this.cancel();
				if (bookmarksView == null)
					return;
				bookmarksView.startAction(2510);
			}
		});
		
		item = content.findViewById(R.id.qz);
		LongPressListener.attach(item);
		item.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				ActionMenuDialog.this.cancel();
				if (bookmarksView == null)
					return;
				bookmarksView.startAction(255);
			}
		});
		
		item = content.findViewById(R.id.ez);
		LongPressListener.attach(item);
		item.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				ActionMenuDialog.this.cancel();
				if (bookmarksView == null)
					return;
				bookmarksView.startAction(256);
			}
		});
		
		// Third section; its codes run 301, 302, 303 and 305.
		group = content.findViewById(R.id.wz);
		header = content.findViewById(R.id.iz);
		LongPressListener.attach(group);
		TooltipBinder.bindClickTooltip(header, true);
		
		item = content.findViewById(R.id.az);
		LongPressListener.attach(item);
		item.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				ActionMenuDialog.this.cancel();
				if (bookmarksView == null)
					return;
				bookmarksView.startAction(301);
			}
		});
		
		item = content.findViewById(R.id.vz);
		LongPressListener.attach(item);
		item.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				ActionMenuDialog.this.cancel();
				if (bookmarksView == null)
					return;
				bookmarksView.startAction(302);
			}
		});
		
		item = content.findViewById(R.id.xz);
		LongPressListener.attach(item);
		item.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				ActionMenuDialog.this.cancel();
				if (bookmarksView == null)
					return;
				bookmarksView.startAction(303);
			}
		});
		
		item = content.findViewById(R.id.fz);
		LongPressListener.attach(item);
		item.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				ActionMenuDialog.this.cancel();
				if (bookmarksView == null)
					return;
				bookmarksView.startAction(305);
			}
		});
		
		// Fourth section mixes bookmark codes with one entry that goes to RootDocumentManager
		// instead.
		group = content.findViewById(R.id.dz);
		header = content.findViewById(R.id.tu);
		LongPressListener.attach(group);
		TooltipBinder.bindClickTooltip(header, true);
		
		item = content.findViewById(R.id.yu);
		LongPressListener.attach(item);
		item.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				ActionMenuDialog.this.cancel();
				if (bookmarksView == null)
					return;
				bookmarksView.startAction(3510);
			}
		});
		
		item = content.findViewById(R.id.ru);
		LongPressListener.attach(item);
		item.setOnClickListener(new View.OnClickListener() {
			// This entry never touches bookmarksView, so unlike the others it still does its work
			// when the view is null.
			public final void onClick(View v) {
				ActionMenuDialog.this.cancel();
				// updateFromItems runs before requestAccess, so the access request is made after
				// the refresh; getOwnerActivity returns null if no owner was set, and that null is
				// passed on as is.
				RootDocumentManager.getInstance().updateFromItems();
				RootDocumentManager.getInstance().requestAccess(ActionMenuDialog.this.getOwnerActivity(), new NotifyTask());
			}
		});
		
		item = content.findViewById(R.id.nu);
		LongPressListener.attach(item);
		item.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				ActionMenuDialog.this.cancel();
				if (bookmarksView == null)
					return;
				bookmarksView.startAction(353);
			}
		});
		
		item = content.findViewById(R.id.uu);
		LongPressListener.attach(item);
		item.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				ActionMenuDialog.this.cancel();
				if (bookmarksView == null)
					return;
				bookmarksView.startAction(354);
			}
		});
		
		item = content.findViewById(R.id.su);
		LongPressListener.attach(item);
		item.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				ActionMenuDialog.this.cancel();
				if (bookmarksView == null)
					return;
				bookmarksView.startAction(3550);
			}
		});
		
		item = content.findViewById(R.id.lu);
		LongPressListener.attach(item);
		item.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				ActionMenuDialog.this.cancel();
				if (bookmarksView == null)
					return;
				bookmarksView.startAction(3560);
			}
		});
		
		item = content.findViewById(R.id.cu);
		LongPressListener.attach(item);
		item.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				ActionMenuDialog.this.cancel();
				if (bookmarksView == null)
					return;
				bookmarksView.startAction(357);
			}
		});
		
		item = content.findViewById(R.id.qu);
		LongPressListener.attach(item);
		item.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				ActionMenuDialog.this.cancel();
				if (bookmarksView == null)
					return;
				bookmarksView.startAction(358);
			}
		});
		
		item = content.findViewById(R.id.eu);
		LongPressListener.attach(item);
		item.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				ActionMenuDialog.this.cancel();
				if (bookmarksView == null)
					return;
				bookmarksView.startAction(3590);
			}
		});
		
		// Title and content are set last, once every listener is attached to the detached content.
		setTitle(context.getString(R.string.mo));
		setCustomContent(content);
	}
	@Override
	protected final void onStop() {
		// Scheduled before super.onStop(), so the tooltip overlay is asked to go away whenever the
		// dialog stops, however it was closed.
		ToastOverlay.scheduleDismiss();
		super.onStop();
	}
}
