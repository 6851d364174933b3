/*
 * Shows the firmware wait layout while a self-reposting Runnable counts seconds down on a handler,
 * dismissing the dialog when the count reaches zero. The constructor schedules the first tick, and
 * onStop removes any queued tick, so a stopped dialog stops counting. The countdown does not
 * update the layout text.
 */
package com.velvalia.main;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.luda.farmcam.R;

public class FirmwareCountdownDialog extends AlertDialog implements Runnable{
    private int intervalMillis = 1 * 1000;
    /**
     * 倒计时开始时间，单位：秒
     */
    protected int remainingSeconds = 30;
    FirmwareCountdownHandler handler = new FirmwareCountdownHandler();


    class FirmwareCountdownHandler extends Handler {

    }

    public FirmwareCountdownDialog(Context ctx, int seconds, int resId){
        super(ctx);
        remainingSeconds = seconds;

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dlg_wait_firmware,null);

        setView(layout);
        TextView tipText = (TextView)layout.findViewById(R.id.text_tip);

        scheduleTick(1 * 1000);
    }

    protected void scheduleTick(int  milliseconds) {

        intervalMillis = milliseconds;
        handler.postDelayed(this, intervalMillis);

    }

    protected void onStop() {

        stopTimer();

        super.onStop();
    }

    public void run() {

        // Decrement then check: starting from 30 at 1000 ms, the 30th tick dismisses the dialog
        // about 30 seconds after construction.
        remainingSeconds--;
        if (remainingSeconds <= 0) {

            this.dismiss();

            return;
        }
        handler.postDelayed(this, intervalMillis);

    }

    protected void stopTimer() {

        remainingSeconds = 100;
        // Removes the queued tick so run() does not fire after stop.
        handler.removeCallbacks(this);

    }
}
