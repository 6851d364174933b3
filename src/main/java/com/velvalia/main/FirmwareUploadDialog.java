/*
 * Shows a firmware upload message with a button and counts a timer down once per interval. While
 * it counts, the text shows the upload lines with the remaining seconds. At zero the text and
 * button switch to the finish wording, the count is held at zero, and ticks keep reposting until
 * onStop removes them. The button zeroes the count and dismisses, and dismissal stops the timer
 * through onStop.
 */
package com.velvalia.main;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.luda.farmcam.R;

public class FirmwareUploadDialog extends AlertDialog implements Runnable{
    private Context context;
    private int intervalMillis = 1 * 1000;
    /**
     * 倒计时开始时间，单位：秒
     */
    protected int remainingSeconds = 300;
    FirmwareUploadHandler handler = new FirmwareUploadHandler();
    public Button okButton ;


    class FirmwareUploadHandler extends Handler {

    }

    /**
     * Zeroes the count before dismissing; onStop then removes any queued tick.
     */
    private View.OnClickListener dismissClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            remainingSeconds = 0;
            dismiss();
        }
    };

    public FirmwareUploadDialog(Context ctx, int seconds, int resId){
        super(ctx);
        context = ctx;
        remainingSeconds = seconds;

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dlg_wait_firmware2,null);

        setView(layout);
        okButton = (Button)layout.findViewById(R.id.btn_OK);

        okButton.setOnClickListener(dismissClickListener);

        tipText = (TextView)layout.findViewById(R.id.text_tip);

        scheduleTick(1 * 1000);

        String strFirmewareUploadFinish = context.getString(R.string.FWUploadOK) + "\n"
                + context.getString(R.string.startUpgradeFW) + "\n"
                + context.getString(R.string.PressSkipOrFinishToContinue);

        // The upload heading joined with the finish lines is formatted with the starting seconds,
        // which fill any placeholder in that combined string.
        String finalTipStr = String.format(context.getString(R.string.UploadFW) + "\n" + strFirmewareUploadFinish, remainingSeconds);

        tipText.setText(finalTipStr);
    }

    protected TextView tipText;

    protected void scheduleTick(int  milliseconds) {

        intervalMillis = milliseconds;
        handler.postDelayed(this, intervalMillis);

    }

    protected void onStop() {

        stopTimer();

        super.onStop();
    }

    public void run() {

        remainingSeconds--;
        // Once the count reaches zero it is pinned there, so every later tick rewrites the finish
        // text and reposts. From 300 at 1000 ms, the finish wording appears after about 300
        // seconds.
        if (remainingSeconds <= 0) {

            remainingSeconds = 0;

            String strFirmewareUploadFinish = context.getString(R.string.FWUploadOK) + "\n"
                    + context.getString(R.string.startUpgradeFW) + "\n"
                    + context.getString(R.string.PressSkipOrFinishToContinue);

            String finalTipStr = String.format(context.getString(R.string.finish) + "\n" + strFirmewareUploadFinish, remainingSeconds);

            tipText.setText(finalTipStr);
            okButton.setText(context.getString(R.string.finish));
            handler.postDelayed(this, intervalMillis);
            return;
        }
        handler.postDelayed(this, intervalMillis);

        String strFirmewareUploadFinish = context.getString(R.string.FWUploadOK) + "\n"
                + context.getString(R.string.startUpgradeFW) + "\n"
                + context.getString(R.string.PressSkipOrFinishToContinue);
        String strTipTime = context.getText(R.string.tips_wait_time).toString();

        // Between ticks, the message is the finish lines plus the wait-time line formatted with
        // the remaining seconds, for example 299 after the first tick from 300.
        String finalTipStr = String.format(strFirmewareUploadFinish + "\n" + strTipTime, remainingSeconds);
        tipText.setText(finalTipStr);

    }

    protected void stopTimer() {

        remainingSeconds = 100;
        handler.removeCallbacks(this);

    }
}
