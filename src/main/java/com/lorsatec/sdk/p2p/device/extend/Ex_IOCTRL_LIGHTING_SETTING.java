package com.lorsatec.sdk.p2p.device.extend;

import java.util.Arrays;

/**
 * Lighting setting data, exchanged with the device as a 16 byte array
 */
public class Ex_IOCTRL_LIGHTING_SETTING {
    /**Warm_1 color temperature , value 0x01 */
    public static final int COLOR_WARM1 = 1;
    /**Warm_2 color temperature , value 0x02 */
    public static final int COLOR_WARM2 = 2;
    /**Mid color temperature , value 0x03 */
    public static final int COLOR_MID = 3;
    /**Cool_1 color temperature , value 0x04 */
    public static final int COLOR_COOL1 = 4;
    /**Cool_2 color temperature ,  value 0x05*/
    public static final int COLOR_COOL2 = 5;
    /**Daylight color temperature ,  value 0x06*/
    public static final int COLOR_DAYLIGHT = 6;



    /**LUX level 1 , represent by Hex value 0x01   */
    public static final int LUX_LEVEL1 = 1;
    /**LUX level 2 , represent by Hex value 0x05   */
    public static final int LUX_LEVEL2 = 5;
    /**LUX level 3 , represent by Hex value 0x08   */
    public static final int LUX_LEVEL3 = 8;
    /**LUX level 4 , represent by Hex value 0x0B   */
    public static final int LUX_LEVEL4 = 11;

    /**Hex array of defined lux level*/
    public static final int[] lux_list = { LUX_LEVEL1,
                                           LUX_LEVEL2,
                                           LUX_LEVEL3,
                                           LUX_LEVEL4 };

    /**Mode values, indexed by mode position*/
    public static final int[] auto_always_on_list = { 2,
                                                      1,
                                                      3};


    /**Sensitivity low , represented by Hex value 0x01*/
    public static final int SENSITIVITY_LOW = 1;
    /**Sensitivity mid , represented by Hex value 0x03*/
    public static final int SENSITIVITY_MID = 3;
    /**Sensitivity high , represented by Hex value 0x06*/
    public static final int SENSITIVITY_HIGH = 6;

    /**Hex array of defined sensitivity*/
    public static final int[] sensitivity_list = { SENSITIVITY_LOW, SENSITIVITY_MID, SENSITIVITY_HIGH };

    /**
     * Size of the lighting message in both directions: getBytes always returns this many bytes,
     * and setData(byte[]) ignores any array shorter than 16.
     */
    public static final int LEN_HEAD =16;


    private int color_temp;

    private int time_sec;

    private int time_minute;

    private int time_hour;

    private int dimmer;

    private int lux;

    private int sensitivity;

    private int auto_always_on;

    /**
     * Only set from byte 0 by setData(byte[]) and cleared by reset(); setMode() and getMode() use
     * auto_always_on instead.
     */
    private int mode;

    /**
     *  Get color temperature , return value is an Integer
     * @return   value of color temperature
     */
    public int getColorTemp() {return this.color_temp;}

    /**
     * Get current dimmer value
     * @return   current dimmer value
     */
    public int getDimmer() {return this.dimmer;}

    /**
     * Get lux , represented 0x01 , 0x05 , 0x08 , 0x0B
     * @return   current lux value
     */
    public int getLux() {return this.lux;}

    /**
     *  Get sensitivity , value of low ,mid ,high can be represented 0x01 , 0x03 , 0x06
     * @return   Current sensitivity
     */
    public int getSensitivity() {return this.sensitivity;}

    /**
     * Get hour in set time
     * @return  int value of hour
     */
    public int getTime_hour() {return this.time_hour;}

    /**
     * Get minute in set time
     * @return  int value of minute
     */
    public int getTime_minute() {return this.time_minute;}

    /**
     * Get second in set time
     * @return  int value of second
     */
    public int getTime_sec() {return this.time_sec;}

    /**
     *  Get auto-on-mode switch
     * @return   current auto-on-mode switch
     */
    public int getAuto_always_on() {return this.auto_always_on ;}

    /**
     *  Set auto-on-mode switch
     * @param val  new auto-on-mode switch
     */
    public void setAuto_always_on( int val ) {
        // Stores the raw value with no range check; getBytes keeps only its low 8 bits.
        this.auto_always_on = val;
    }

    /**
     *  Set new color temperature
     * @param index  index into the color table
     */
    public void setColorTemp(int index ) {this.color_temp = (index >= 0 && index < color_list.length) ? color_list[index] : 0 ;}

    /**
     * Reset all parameter to 0
     */
    public void reset() {
        // Zero matches none of the lookup tables, so after a reset every get...Position() method
        // falls back to 0.
        this.mode = 0;
        this.dimmer = 0;
        this.color_temp = 0;
        this.time_hour = 0;
        this.time_minute = 0;
        this.time_sec = 0;
        this.sensitivity = 0;
        this.lux = 0;
        this.auto_always_on = 0;
    }

    /**
     *  Set data from byte array
     * @param data   Hex byte array in proper type
     */
    public void setData( byte[] data ) {
        // A null or short array clears every field rather than reading part of it, so a malformed
        // reply never leaves a mix of old and new values.
        if( null == data || data.length < LEN_HEAD ) {
            this.reset();
        }
        else {
            // Each byte is masked with 0xFF so it reads as 0 to 255; a byte of 0xFF gives 255, not
            // -1. Bytes 9 to 15 are ignored.
            this.mode = ( data[0] & 0xFF);
            this.dimmer = ( data[1] & 0xFF);
            this.color_temp = ( data[2]  & 0xFF);
            this.time_hour = ( data[3]  & 0xFF);
            this.time_minute = ( data[4]  & 0xFF);
            this.time_sec = ( data[5] & 0xFF);
            this.sensitivity = ( (data[6] & 0xFF));
            this.lux = ( (data[7] & 0xFF));
            this.auto_always_on =  ( (data[8] & 0xFF));
        }
    }
    /**
     * mode, colorTemp, lux and sensitivity are table indices, for example lux 2 stores 8. dimmer
     * and the time fields are stored as given. An index outside its table stores 0.
     */
    public void setData(int mode, int colorTemp, int lux, int sensitivity, int dimmer, int hour, int minute, int sec) {
        // setMode writes auto_always_on, so this call never changes the mode field sent in byte 0.
        this.setMode(mode);
        this.setColorTemp(colorTemp);
        this.setLux(lux);
        this.setSensitivity(sensitivity);
        this.setDimmer(dimmer);
        this.setTime_hour(hour);
        this.setTime_minute(minute);
        this.setTime_sec(sec);
    }

    /**
     * Get Hex byte array represented current parameter
     * @return   Hex byte array with length of 16
     */
    public byte[] getBytes() {
        // Bytes 9 to 15 stay zero, so the device always receives a full 16 byte message.
        byte[] data = new byte[LEN_HEAD];
        Arrays.fill(data, (byte)0);

        // Each cast keeps only the low 8 bits, so a field of 300 goes out as 44.
        data[0] = (byte)this.mode;
        data[1] = (byte)this.dimmer;
        data[2] = (byte)this.color_temp;
        data[3] = (byte)this.time_hour;
        data[4] = (byte)this.time_minute;
        data[5] = (byte)this.time_sec;
        data[6] = (byte)this.sensitivity;
        data[7] = (byte)this.lux;
        data[8] = (byte)this.auto_always_on;

        return data;
    }

    /**
     * Update new dimmer value
     * @param val  new dimmer value
     */
    public void setDimmer(int val) {
        // Stored as given; only the low 8 bits reach the device.
        this.dimmer = val;
    }

    /**
     *  Update new LUX value ,
     * @param index   index into the LUX table {1 ,5 ,8 ,11}
     */
    public void setLux(int index) {this.lux = (index >= 0 && index < lux_list.length) ? lux_list[index]: 0;}

    /**
     *  Set new auto-always-on mode from its index in {2 ,1 ,3}
     * @param index  mode index
     */
    public void setMode(int index) {this.auto_always_on = (index >= 0 && index < auto_always_on_list.length) ? auto_always_on_list[index] : 0;}

    /**
     *  Set new sensitivity from its index in {1 ,3 ,6}
     * @param index  sensitivity index
     */
    public void setSensitivity(int index) {this.sensitivity = (index >= 0 && index < sensitivity_list.length) ? sensitivity_list[index] : 0;}

    /**
     * Set hour value
     * @param hour  new hour value
     */
    public void setTime_hour(int hour) { this.time_hour = hour;}

    /**
     * No range check, as with setTime_hour.
     */
    public void setTime_minute(int minute) { this.time_minute = minute;}

    public void setTime_sec(int sec) { this.time_sec = sec;}

    /**
     * Returns the auto_always_on value (2, 1 or 3), not the mode field read from byte 0.
     */
    public int getMode() {return this.auto_always_on; }

    /**
     * Get index of mode , get index from Mode
     * @return  current mode index
     */
    public int getModePosition() {
        // An unknown value, including the 0 left by reset(), reports position 0, the same as the
        // first table entry.
        for ( int i=0; i < auto_always_on_list.length; i++ ) if (  this.auto_always_on ==  auto_always_on_list[i]) return i;
        return 0;
    }

    /**
     * Get LUX index value
     * @return  current index of the lux value
     */
    public int getLuxPosition() {
        // A lux of 0 reports position 0, the same as LUX_LEVEL1, so callers cannot tell "unset"
        // from level 1.
        for ( int i=0; i < lux_list.length; i++ ) if (  this.lux ==  lux_list[i]) return i;
        return 0;
    }

    /**
     * Get sensitivity level
     * @return  current index of the sensitivity
     */
    public int getSensitivityPosition() {
        for ( int i=0; i < sensitivity_list.length; i++ ) if (  this.sensitivity ==  sensitivity_list[i]) return i;
        return 0;
    }

    /**
     * Get color table index
     * @return  current index of this color
     */
    public int getColorTempPosition() {
        // Relies on color_list being initialised before this is called. Static fields are set
        // before any instance method runs, so its place at the end of the class is fine.
        for ( int i=0; i < color_list.length; i++ ) if (  this.color_temp ==  color_list[i]) return i;
        return 0;
    }

    /**
     *  Change mode to next one , mode changing will loop through
     */
    public void changeToNextMode() {
        // Cycles 2 -> 1 -> 3 -> 2. An unknown value has position 0, so it moves to 1.
        int pos = getModePosition();
        if ( pos == (auto_always_on_list.length - 1) ) {
            this.auto_always_on = auto_always_on_list[0];
        }
        else {
            this.auto_always_on = auto_always_on_list[++pos];
        }
    }

    /**
     *  Color table of {1 => Warm1, 2 => Warm2, 3 => Mid, 4 => Cool1, 5 => Cool2, 6 => Daylight}
     */
    public static final int[] color_list = { COLOR_WARM1, COLOR_WARM2, COLOR_MID, COLOR_COOL1, COLOR_COOL2,COLOR_DAYLIGHT };
}
