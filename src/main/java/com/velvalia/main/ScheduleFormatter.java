/*
 * Builds schedule labels made of a slash-separated list of weekdays followed by a 12-hour time.
 * setSchedule() must be called first, since the getters read strings through the stored Activity.
 * appendDays() or appendDay() fill a shared buffer, and getDaysText() or getTimeText() each
 * consume it, adding the start or end time and then clearing it, so each label needs its own round
 * of appending days.
 */
package com.velvalia.main;

import android.app.Activity;

import com.luda.farmcam.R;

public class ScheduleFormatter {

    /**
     * Every day name ends in a slash; the getters cut the last one before adding the time.
     */
    private StringBuilder dayBuffer = new StringBuilder("");
    private String daysText;
    private int endHour;
    private int endMinute;
    private Activity mActivity;
    private int startHour;
    private int startMinute;
    private String timeText;

    private static String twoDigits(int n) {
        return n >= 10 ? String.valueOf(n) : "0" + String.valueOf(n);
    }

    public void setSchedule(Activity activity, int startHour, int startMinute, int endHour, int endMinute) {
        this.mActivity = activity;
        this.startHour = startHour;
        this.startMinute = startMinute;
        this.endHour = endHour;
        this.endMinute = endMinute;
    }

    public String getDaysText() {
        daysText = mActivity.getString(R.string.please_setup);
        // With Mon and Fri appended and a 9:30 start this gives Mon/Fri 09:30 followed by the AM
        // string; with nothing appended the please_setup string is returned.
        if (dayBuffer.length() != 0) {
            daysText = dayBuffer.delete(dayBuffer.length() - 1, dayBuffer.length()).append(" " + formatTime(startHour, startMinute)).toString();
            // Clearing here means a following getTimeText() finds an empty buffer unless days are
            // appended again.
            dayBuffer.delete(0, dayBuffer.length());
        }
        return daysText;
    }

    public void appendDays(int daysBitSet) {

        // Bit n stands for day n, bit 0 being Sunday; bits 7 to 12 are tested but appendDay()
        // ignores them, so 34 (bits 1 and 5) appends Mon/ and Fri/.
        for (int i = 0, index = 0; i < 13; i++, index += 1) {
            if ((daysBitSet & (1 << index)) != 0) {
                appendDay(index);
            }
        }
    }

    public String getTimeText() {
        timeText = mActivity.getString(R.string.please_setup);
        if (dayBuffer.length() != 0) {
            timeText = dayBuffer.delete(dayBuffer.length() - 1, dayBuffer.length()).append(" " + formatTime(endHour, endMinute)).toString();
            dayBuffer.delete(0, dayBuffer.length());
        }
        return timeText;
    }

    public void appendDay(int day) {
        // Values outside 0 to 6 append nothing.
        switch (day) {
            case 0:
                dayBuffer.append("Sun/");
                break;
            case 1:
                dayBuffer.append("Mon/");
                break;
            case 2:
                dayBuffer.append("Tue/");
                break;
            case 3:
                dayBuffer.append("Wed/");
                break;
            case 4:
                dayBuffer.append("Thu/");
                break;
            case 5:
                dayBuffer.append("Fri/");
                break;
            case 6:
                dayBuffer.append("Sat/");
                break;
        }
    }

    public String formatTime(int hour, int minute) {

        // Hours are shown on a 12-hour clock and hours from 12 on get the PM string, so 14:05 gives
        // "02:05" plus PM. 12 gives "12" with the PM string and 0 gives "12" with the AM string.
        String hString = twoDigits(hour % 12 == 0 ? 12 : hour % 12);
        // Minutes are padded to two digits the same way, so 5 becomes 05.
        String mString = twoDigits(minute);

        return hString + ":" + mString +
                (hour >= 12 ? mActivity.getString(R.string.timeSchedulePM) : mActivity.getString(R.string.timeScheduleAM));
    }
}
