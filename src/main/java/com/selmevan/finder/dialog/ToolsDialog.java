/*
 * Builds a dialog of bulk sort actions whose content is an inflated layout. Each clickable view
 * closes the dialog and starts a new SortAllTask with its own comparator on the thread-pool
 * executor. The name, index and size comparators take no arguments, while the last four take the
 * adapter's options.reversed flag, read at click time. Which rows are visible is decided once, at
 * construction, from that same flag and from the adapter's checkedGroups count.
 */
package com.selmevan.finder.dialog;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;

import com.selmevan.finder.R;
import com.selmevan.finder.adapter.ResultAdapter;
import com.selmevan.finder.comparator.CountThenKeyComparator;
import com.selmevan.finder.comparator.IndexAscComparator;
import com.selmevan.finder.comparator.IndexDescComparator;
import com.selmevan.finder.comparator.NameAscComparator;
import com.selmevan.finder.comparator.NameDescComparator;
import com.selmevan.finder.comparator.SelectionComparator;
import com.selmevan.finder.comparator.SizeAscComparator;
import com.selmevan.finder.comparator.SizeDescComparator;
import com.selmevan.finder.comparator.SizeThenKeyComparator;
import com.selmevan.finder.comparator.SizeThenKeyDescComparator;
import com.selmevan.finder.folder.menu.DialogView;
import com.selmevan.finder.tasks.SortAllTask;
import com.selmevan.finder.util.LongPressListener;

public final class ToolsDialog extends MessageDialog {

    public ToolsDialog(Context context, DialogView dialogView) {
        super(context, 170, null);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null root the inflated view is not attached anywhere until setCustomContent
        // receives it at the end.
        View content = inflater.inflate(R.layout.nv, null,  false);
        // vi, ta, sa, ma and bj get only the long-press listener. The clickable views that follow
        // each of them get the sort handlers.
        View button = content.findViewById(R.id.vi);
        LongPressListener.attach(button);
        button = content.findViewById(R.id.pi);
        LongPressListener.attach(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Cancelling before starting the task closes the dialog at once, and the sort
                // itself then runs in the task's background step off the UI thread.
                cancel();
                // executeOnExecutor with THREAD_POOL_EXECUTOR lets this task run alongside other
                // AsyncTasks instead of queuing behind them on the default serial executor.
                new SortAllTask(new NameAscComparator(), false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        button = content.findViewById(R.id.di);
        LongPressListener.attach(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                cancel();
                new SortAllTask(new NameDescComparator(), false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        button = content.findViewById(R.id.ta);
        LongPressListener.attach(button);
        button = content.findViewById(R.id.za);
        LongPressListener.attach(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                cancel();
                new SortAllTask(new IndexAscComparator(), false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        button = content.findViewById(R.id.ua);
        LongPressListener.attach(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                cancel();
                new SortAllTask(new IndexDescComparator(), false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        button = content.findViewById(R.id.sa);
        LongPressListener.attach(button);
        button = content.findViewById(R.id.wa);
        LongPressListener.attach(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                cancel();
                // Both size comparators pass true as the second task argument, and every other
                // button passes false.
                new SortAllTask(new SizeAscComparator(), true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        button = content.findViewById(R.id.aa);
        LongPressListener.attach(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                cancel();
                new SortAllTask(new SizeDescComparator(), true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        button = content.findViewById(R.id.ma);
        LongPressListener.attach(button);
        button = content.findViewById(R.id.fa);
        LongPressListener.attach(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                cancel();
                // The flag is read when the button is pressed, not when the dialog was built, so
                // it reflects any change made while the dialog was open. The row visibility below
                // uses the value from construction.
                boolean flatMode = ResultAdapter.getInstance().options.reversed;
                // Each click builds a fresh comparator and a fresh task object.
                new SortAllTask(new SizeThenKeyComparator(flatMode), false)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        button = content.findViewById(R.id.da);
        LongPressListener.attach(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                cancel();
                boolean flatMode = ResultAdapter.getInstance().options.reversed;
                new SortAllTask(new SizeThenKeyDescComparator(flatMode), false)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        button = content.findViewById(R.id.bj);
        LongPressListener.attach(button);
        button = content.findViewById(R.id.nj);
        LongPressListener.attach(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                cancel();
                boolean flatMode = ResultAdapter.getInstance().options.reversed;
                new SortAllTask(new CountThenKeyComparator(flatMode), false)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        button = content.findViewById(R.id.uj);
        LongPressListener.attach(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                cancel();
                boolean flatMode = ResultAdapter.getInstance().options.reversed;
                new SortAllTask(new SelectionComparator(flatMode), false)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        // Flat mode swaps one set of rows for the other
        final boolean isFlatMode = ResultAdapter.getInstance().options.reversed;
        // When reversed is true, ai, mi and gi are set to GONE, so they take no space, and nt, ba
        // and ra are shown. False gives the opposite, so exactly one of the two sets is visible.
        // These ids are used without null checks, so each must exist in R.layout.nv.
        if (isFlatMode) {
            content.findViewById(R.id.ai).setVisibility(View.GONE);
            content.findViewById(R.id.mi).setVisibility(View.GONE);
            content.findViewById(R.id.gi).setVisibility(View.GONE);
            content.findViewById(R.id.nt).setVisibility(View.VISIBLE);
            content.findViewById(R.id.ba).setVisibility(View.VISIBLE);
            content.findViewById(R.id.ra).setVisibility(View.VISIBLE);
        } else {
            content.findViewById(R.id.ai).setVisibility(View.VISIBLE);
            content.findViewById(R.id.mi).setVisibility(View.VISIBLE);
            content.findViewById(R.id.gi).setVisibility(View.VISIBLE);
            content.findViewById(R.id.nt).setVisibility(View.GONE);
            content.findViewById(R.id.ba).setVisibility(View.GONE);
            content.findViewById(R.id.ra).setVisibility(View.GONE);
        }
        // These rows are only shown while something is checked
        final int checkedCount = ResultAdapter.getInstance().checkedGroups;
        // A count of 0 or below hides kj, yj and rj, while a count of 1 or more shows all three.
        // The count is read once here, so checking groups while the dialog is open does not change
        // these rows.
        if (checkedCount > 0) {
            content.findViewById(R.id.kj).setVisibility(View.VISIBLE);
            content.findViewById(R.id.yj).setVisibility(View.VISIBLE);
            content.findViewById(R.id.rj).setVisibility(View.VISIBLE);
        } else {
            content.findViewById(R.id.kj).setVisibility(View.GONE);
            content.findViewById(R.id.yj).setVisibility(View.GONE);
            content.findViewById(R.id.rj).setVisibility(View.GONE);
        }
        // Title and content go to the base class last, after every listener and visibility state
        // is settled.
        setTitle(context.getString(R.string.am));
        setCustomContent(content);
    }
}
