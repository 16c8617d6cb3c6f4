/*
 * Shows the progress of a background task by polling the shared ProgressState singleton and
 * copying its counters, current path and failed paths into the dialog's views. A private Handler
 * drives the polling: the constructor schedules the first refresh 200 ms ahead, and each refresh
 * schedules the next one until ProgressState reports finished. After that one final refresh runs
 * and polling stops. Cancelling the dialog, by back or by the cancel button, sets the cancelled
 * flag in ProgressState. onStop drops pending refreshes, clears keep-screen-on and resets
 * ProgressState.
 */
package com.selmevan.finder.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selmevan.finder.AppConfig;
import com.selmevan.finder.R;
import com.selmevan.finder.adapter.ProgressState;
import com.selmevan.finder.util.FormatUtils;
import com.selmevan.finder.util.LongPressListener;
import com.selmevan.finder.util.UiUtils;

public final class ProgressDialog extends FinderDialog {
    /**
     * Kept apart from the handler given to the superclass; it carries only the refresh messages 1
     * and 2 to RefreshHandler.
     */
    private final Handler handler2 = new RefreshHandler();
    private TextView messageView;
    private TextView percentView;
    private TextView currentFileView;
    private TextView countDetailView;
    private ProgressBar progressBar;
    private EditText logView;
    private Button cancelButton;
    /**
     * Index of the next failedPaths entry to append to logView. It only grows, so each failed path
     * is appended once for the life of this dialog.
     */
    private int lastLogIndex;
    
    public ProgressDialog(Context context, int requestCode,
              int messageId, Handler handler) {
        super(context,
            AppConfig.darkTheme ? R.style.AppTheme_Dialog_Dark : R.style.AppTheme_Dialog_Material,
            requestCode, handler);
        setContentView(R.layout.view_task_progress);
        bindViews(context, messageId);
        // Being cancelable lets both back and the cancel button, which calls onBackPressed, reach
        // the cancel listener below.
        setCancelable(true);
        setOnCancelListener(
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    ProgressState.getInstance().cancelled = true;
                }
            }
        );
        postMessage(711, null);
        setKeepScreenOn(true);
        // First poll; each later poll is queued by refreshProgress itself.
        handler2.sendEmptyMessageDelayed(1, 200L);
    }

    private void bindViews(Context appContext, int messageId) {
        messageView = findViewById(R.id.progress_message);
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(messageId);
        LongPressListener.attach(messageView);
        percentView = findViewById(R.id.percent);
        countDetailView = findViewById(R.id.count_detail);
        progressBar = findViewById(R.id.progress_bar);
        currentFileView = findViewById(R.id.current_file_view);
        logView = findViewById(R.id.debug_logs);
        logView.setTextIsSelectable(true);
        cancelButton = findViewById(R.id.btn_cancel);
        LongPressListener.attach(cancelButton);
        cancelButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    onBackPressed();
                }
            }
        );
        int targetWidth = UiUtils.computeMaxWidth(appContext);
        UiUtils.setWindowWidth(getWindow(), targetWidth);
    }
    
    private void setKeepScreenOn(boolean value) {
        View root = findViewById(R.id.progress_root);
        if (root == null) return;
        root.setKeepScreenOn(value);
    }
    
    /**
     * Copies one snapshot of ProgressState into the views and, unless done is true, queues the
     * next poll 200 ms later. It sends message 1 while the task runs and message 2 once finished
     * is set. Message 2 calls back with done true and queues nothing, so exactly one refresh
     * follows the finished flag.
     */
    private void refreshProgress(boolean done) {
        if (percentView == null || countDetailView == null
        || progressBar == null || currentFileView == null
        || logView == null) return;
        
        int total = ProgressState.getInstance().total;
        int count = ProgressState.getInstance().processed;
        int selectionCount = ProgressState.getInstance().progress;
        float percentage = count * 100.0f;
        percentView.setText(FormatUtils.formatPercent(
            percentage, total, total == 0 ? 0.0f : selectionCount * 100.0f / total / total
        ));
        countDetailView.setText(FormatUtils.formatRange(null, count, total, " / "));
        // The bar's maximum is total; the primary bar shows processed and the secondary bar shows
        // the progress field.
        progressBar.setMax(total);
        progressBar.setProgress(count);
        progressBar.setSecondaryProgress(selectionCount);
        currentFileView.setText(ProgressState.getInstance().lastPath);
        final int logSize = ProgressState.getInstance().failedPaths.size();
        // Failed paths are appended incrementally. With lastLogIndex at 1 and three entries,
        // entries 2 and 3 are appended, each after a blank line and numbered from 1, and the index
        // ends at 3; only the very first entry has no blank line before it. The log view is made
        // visible once at least one failure exists.
        if (logSize > 0) {
            StringBuilder buffer = new StringBuilder();
            while (lastLogIndex < logSize) {
                buffer.append(lastLogIndex == 0 ? "" : "\n\n")
                    .append(lastLogIndex + 1)
                    .append("  ")
                    .append(ProgressState.getInstance().failedPaths.get(lastLogIndex));
                ++lastLogIndex;
            }
            if (buffer.length() > 0)
                logView.append(buffer);
            logView.setVisibility(View.VISIBLE);
        }
        if (!done) handler2.sendEmptyMessageDelayed(ProgressState.getInstance().finished ? 2 : 1, 200L);
    }
    
    @Override
    protected final void onStop() {
        // Removing all queued messages first means no refresh runs after stop against the
        // ProgressState reset below.
        handler2.removeCallbacksAndMessages(null);
        postMessage(712, null);
        setKeepScreenOn(false);
        ProgressState.getInstance().reset();
        super.onStop();
    }

    private final class RefreshHandler
    extends Handler {
        @Override
        public final void handleMessage(Message msg) {
            if (msg == null) return;
            // 1 keeps polling, 2 does one last refresh
            switch (msg.what) {
                case 1:
                    refreshProgress(false);
                    break;
                case 2:
                    refreshProgress(true);
                    break;
            }
        }
    }
}
