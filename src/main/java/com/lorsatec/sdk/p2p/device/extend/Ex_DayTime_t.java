package com.lorsatec.sdk.p2p.device.extend;

import com.lorsatec.sdk.general.Packet;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * 8-byte date and time: [0..1] year, [2] month (1-12), [3] day, [4] weekday (0 Sunday), [5]
 * hour, [6] minute, [7] second.
 */
public class Ex_DayTime_t {
    public static final int LEN = 8;

    public int year;
    public int month;
    public int day;
    public int wday;
    public int hour;
    public int minute;
    public int second;

    public Ex_DayTime_t(byte[] data) {
        year = Packet.byteArrayToShort_Little(data, 0);
        month = data[2] & 0xFF;
        day = data[3] & 0xFF;
        wday = data[4] & 0xFF;
        hour = data[5] & 0xFF;
        minute = data[6] & 0xFF;
        second = data[7] & 0xFF;
    }

    /**
     * The fields as a time in ms, read as UTC or as local time. month is taken as Calendar's
     * 0-based month, so a caller lowers the wire month by one first.
     */
    public long getTimeInMillis(boolean utc) {
        Calendar cal = utc ? Calendar.getInstance(TimeZone.getTimeZone("UTC")) : Calendar.getInstance();
        cal.clear();
        cal.set(year, month, day, hour, minute, second);
        return cal.getTimeInMillis();
    }

    /**
     * The 8 bytes of a time in ms, in UTC.
     */
    public static byte[] toBytes(long timeMs) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(timeMs);
        byte[] b = new byte[LEN];
        System.arraycopy(Packet.shortToByteArray_Little((short) cal.get(Calendar.YEAR)), 0, b, 0, 2);
        b[2] = (byte) (cal.get(Calendar.MONTH) + 1);
        b[3] = (byte) cal.get(Calendar.DAY_OF_MONTH);
        b[4] = (byte) (cal.get(Calendar.DAY_OF_WEEK) - 1);
        b[5] = (byte) cal.get(Calendar.HOUR_OF_DAY);
        b[6] = (byte) cal.get(Calendar.MINUTE);
        b[7] = (byte) cal.get(Calendar.SECOND);
        return b;
    }
}
