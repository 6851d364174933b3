/*
 * Shows a wait dialog whose message counts seconds down, dismissing itself when the count reaches
 * zero; subclasses supply onCountdownEnd. The constructor schedules the first tick, and run()
 * reposts itself through the handler, so counting proceeds even before show(). onStop removes
 * queued ticks and then calls onCountdownEnd, so that callback runs on every stop, whether the
 * count ran out or the dialog closed early.
 */
package com.velvalia.main;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.luda.farmcam.R;

public abstract class CountdownDialog extends AlertDialog implements Runnable{
    private Context context;
    private int intervalMillis = 1 * 1000;

    /**
     * 倒计时开始时间，单位：秒
     */
    protected int remainingSeconds = 30;
    protected int messageResId = 0;

    /**
     * Built with the no-argument Handler constructor, so ticks run on the looper of the thread
     * that constructs the dialog.
     */
    CountdownHandler handler = new CountdownHandler();
    protected TextView tipText;

    public CountdownDialog(Context ctx, int seconds, int resId){
        super(ctx);
        context = ctx;
        remainingSeconds = seconds;
        messageResId = resId;

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dlg_wait,null);

        setView(layout);
        tipText = (TextView)layout.findViewById(R.id.text_tip);

        scheduleTick(1 * 1000);

        String seconsStr = context.getText(R.string.tips_wait_time).toString();
        // The message text and the wait-time line are joined into one format string, with the
        // remaining seconds as its only argument.
        String finalTipStr = String.format(context.getText(messageResId).toString() + "" + "\n" +
                             seconsStr, remainingSeconds);
        tipText.setText(finalTipStr);
    }


    class CountdownHandler extends Handler {

    }

    protected void scheduleTick(int  milliseconds) {

        intervalMillis = milliseconds;
        handler.postDelayed(this, intervalMillis);

    }

    protected void stopTimer() {

        remainingSeconds = 100;
        // Drops any queued tick so run() is not called again.
        handler.removeCallbacks(this);

    }

    protected void onStop() {

        stopTimer();
        this.onCountdownEnd();

        super.onStop();
    }

    public void run() {

        // The count is decremented before the check. Starting at 30 with a 1000 ms interval, the
        // text reads 29 after the first tick, and the 30th tick dismisses the dialog about 30
        // seconds in.
        remainingSeconds--;
        if (remainingSeconds <= 0) {

            // Dismissal leads to onStop, which clears callbacks and calls onCountdownEnd.
            this.dismiss();

            return;
        }
        handler.postDelayed(this, intervalMillis);

        String strTipTime = context.getText(R.string.tips_wait_time).toString();

        String finalTipStr = String.format(context.getText(messageResId).toString() + "" + "\n" +
                  strTipTime, remainingSeconds);
        tipText.setText(finalTipStr);

    }

    public abstract void onCountdownEnd();
}
