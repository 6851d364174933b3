/*
 * A dialog that shows a shared waiting layout with an optional tip and closes itself after a set
 * number of one-second ticks. Each constructor inflates the layout, fills in the optional parts
 * and starts the countdown at once, so the time runs from construction, not from show(). The
 * dialog is its own Runnable: run() takes one from countdown per tick and reposts itself through
 * the handler until the count reaches zero, while onStop() drops any pending tick.
 */
package com.velvalia.main;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.luda.farmcam.R;

public class LoadingDialog extends AlertDialog implements Runnable {
    /**
     * Ticks left before the dialog dismisses itself; every constructor overwrites it with its
     * timeout argument.
     */
    protected int countdown = 30;
    /**
     * Built with the dialog, so through the no-argument Handler constructor it posts ticks to the
     * looper of the thread that creates the dialog.
     */
    TickHandler handler = new TickHandler();
    /**
     * Delay between ticks; run() reuses the last value given to scheduleTick().
     */
    private int intervalMs = 1000;
    protected TextView tipText;

    class TickHandler extends Handler {
    }

    public LoadingDialog(Context context, int timeOutSeconds, Integer tipResId) {
        super(context);
        this.countdown = timeOutSeconds;
        View view = ((LayoutInflater) getContext().getSystemService("layout_inflater")).inflate(R.layout.loading_dlgwait, null);
        setView(view);
        if (tipResId != null) {
            // tipText stays null when no tip id is given, so code reading this protected field
            // must allow for that.
            this.tipText = (TextView) view.findViewById(R.id.text_tip);
            this.tipText.setText(tipResId.intValue());
        }
        // With a timeout of 30, run() fires 30 times and the 30th call dismisses, about 30 seconds
        // after construction; a timeout of 0 or less still waits for the first tick and then
        // dismisses.
        scheduleTick(1000);
    }

    protected void scheduleTick(int milliseconds) {
        this.intervalMs = milliseconds;
        this.handler.postDelayed(this, (long) milliseconds);
    }

    @Override
    protected void onStop() {
        cancelTick();
        super.onStop();
    }

    @Override
    public void run() {
        this.countdown--;
        if (this.countdown <= 0) {
            dismiss();
            return;
        }
        this.handler.postDelayed(this, (long) this.intervalMs);
    }

    protected void cancelTick() {
        // Removing the callback keeps run() from firing after the dialog stops; the count is left
        // at 100, not at the original timeout.
        this.countdown = 100;
        this.handler.removeCallbacks(this);
    }

    public LoadingDialog(Context context, int timeOutSeconds, Integer tipResId, Integer titleResId) {
        super(context);
        this.countdown = timeOutSeconds;
        View view = ((LayoutInflater) getContext().getSystemService("layout_inflater")).inflate(R.layout.loading_dlgwait, null);
        if (titleResId != null) {
            setTitle(titleResId.intValue());
        }
        setView(view);
        if (tipResId != null) {
            this.tipText = (TextView) view.findViewById(R.id.text_tip);
            this.tipText.setText(tipResId.intValue());
        }
        scheduleTick(1000);
    }

    public LoadingDialog(Context context, int timeOutSeconds, Integer tipResId, boolean showProgress) {
        super(context);
        this.countdown = timeOutSeconds;
        View view = ((LayoutInflater) getContext().getSystemService("layout_inflater")).inflate(R.layout.loading_dlgwait, null);
        setView(view);
        if (tipResId != null) {
            this.tipText = (TextView) view.findViewById(R.id.text_tip);
            this.tipText.setText(tipResId.intValue());
        }
        // Only when showProgress is false is the bar's visibility changed; otherwise it keeps the
        // layout's setting.
        if (!showProgress) {
            ((ProgressBar) view.findViewById(R.id.progress_bar)).setVisibility(8);
        }
        scheduleTick(1000);
    }
}
