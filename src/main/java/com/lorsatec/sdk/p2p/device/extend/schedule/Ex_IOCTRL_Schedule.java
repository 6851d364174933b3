/*
 * Builds and parses the byte payloads of the device schedule commands, and holds the fields of one
 * schedule entry. A schedule record is 52 bytes: a 4-byte id at offset 0, a 2-byte command at 4,
 * then hour, minute, weekday and enable bytes at 6 to 9. Bytes 10 to 19 are zero and 32 content
 * bytes sit at 20 to 51. Read, delete and status payloads use an 8-byte header: bytes 0 to 3 hold
 * an id, byte 4 a schedule count and byte 5 an error code. setNewScheduleParameters writes a
 * record and setCurrentScheduleParameters reads one back into the fields.
 */
package com.lorsatec.sdk.p2p.device.extend.schedule;

import com.lorsatec.sdk.general.Packet;

public class Ex_IOCTRL_Schedule
{
    /********************************* CMD **************************************/
    public static final int CREATE_REQ    = 0x0204; 
    /**
     * Each request code is answered by the response code one higher, so CREATE_REQ 0x0204 pairs
     * with CREATE_RESP 0x0205.
     */
    public static final int CREATE_RESP   = 0x0205; 
    public static final int READ_REQ      = 0x0206;	
    public static final int READ_RESP 	  = 0x0207;	
    public static final int UPDATE_REQ 	  = 0x0208;	
    public static final int UPDATE_RESP   = 0x0209;	
    public static final int DELETE_REQ    = 0x020A;	
    public static final int DELETE_RESP   = 0x020B;
    /*****************************************************************************/
	
    /*************************** Schedule Lengths ********************************/
    protected final int SCHEDULE_CONTENT = 32;
    /**
     * The content field holds SCHEDULE_CONTENT (32) bytes from offset 20, and 20 + 32 gives this
     * record length of 52.
     */
    public static final int SCHEDULE_V2_LENGTH = 52;
   
    /**
     * Size of the header sent with read and delete requests, and of the header in front of the
     * records of a read response.
     */
    public static final int SCHEDULE_CRUD_LENGTH = 8;

    /*****************************************************************************/
    
    protected static final int SC_None = 0;
    /**
     * Action codes stored in a record's 2-byte command field; ScheduleHelper maps them to and from
     * list positions.
     */
    protected static final int SC_Reboot = 1;				//重启
    protected static final int SC_DISARM = 2;		//布防/撤消布防
    protected static final int SC_ARM = 3;
    protected static final int SC_PushDisable = 4;
    protected static final int SC_PushEnable = 5;
    protected static final int SC_LightingSetBrightness = 0x0300;  //修改灯泡
    /*****************************************************************************/

    private int id;
    private byte count;
    private byte error;
    private short command;
    private byte hour;
    private byte min;
    private byte[] content;
    private byte wday;
    private byte enable;
    
    /**
     * Starts with a 32-byte zero content buffer, so getContent works before any record has been
     * parsed.
     */
    public Ex_IOCTRL_Schedule()
    {
        id = 0;
        count = 0;
        error = 0;
        command = 0;
        hour = 0;
        min = 0;
        content = new byte[SCHEDULE_CONTENT];
        wday = 0;
        enable = 0;
    }
    
    /**
     * Returns an 8-byte delete payload with the id in bytes 0 to 3, converted by
     * Packet.intToByteArray_Little, and zeros in the rest.
     */
    protected byte[] deleteSchedule(int id)
    {
        byte[] bytExIOCTRL_Schedule = new byte[SCHEDULE_CRUD_LENGTH];
        java.util.Arrays.fill(bytExIOCTRL_Schedule, (byte)0);
        
        byte[] bytID = Packet.intToByteArray_Little(id);
        System.arraycopy(bytID, 0, bytExIOCTRL_Schedule, 0, 4);
        
        return bytExIOCTRL_Schedule;
    }
    
    /**
     * An all-zero 8-byte payload, sent as the body of a request to read every schedule.
     */
    protected byte[] getAllScheduleStatus()
    {
        byte[] bytExIOCTRL_Schedule = new byte[SCHEDULE_CRUD_LENGTH];
        java.util.Arrays.fill(bytExIOCTRL_Schedule, (byte)0);
        return bytExIOCTRL_Schedule;
    }
    
    protected int getCommand()
    {
    	return command;
    }
    
    /**
     * Decodes with the platform default charset; trailing zero bytes of the buffer stay in the
     * string, and callers strip them.
     */
    protected String getContent()
    {
    	return new String(content);
    }
    
    protected int getEnable()
    {
    	return enable;
    }

    /**
     * Reads byte 5 of a response header; ScheduleHelper treats the value 1 as failure.
     */
    protected int getErrorCode(byte[] bytExIOCTRL_Schedule)
    {
        return bytExIOCTRL_Schedule[5];
    }
    
    protected int getHour()
    {
    	return hour;
    }
    
    protected int getId()
    {
    	return id;
    }
    
    protected int getMin()
    {
    	return min;
    }
    
    /**
     * Byte 4 of the header is sign-extended, so a stored value above 127 comes back negative.
     */
    protected int getScheduleCount(byte[] bytExIOCTRL_Schedule)
    {
        return bytExIOCTRL_Schedule[4];
    }
    
    protected int getWday()
    {
    	return wday;
    }
    /*************************************** set ***********************************************/
    protected void setId(byte[] bytSchedule)
    {
        // Takes the id from the first 4 bytes of the given array, which is where a create response
        // places it.
        byte[] bytID = new byte[Integer.SIZE/8]; // 4
        System.arraycopy(bytSchedule, 0, bytID, 0, bytID.length);
        id = Packet.byteArrayToInt_Little(bytID);
    }
    
    protected void setCommand(short command)
    {
        this.command = command;
    }
    
    protected void setHour(byte hour)
    {
        this.hour = hour;
    }
    
    protected void setMin(byte min)
    {
        this.min = min;
    }
    
    protected void setEnable(byte enable)
    {
        this.enable = enable;	
    }
    
    /**
     * Replaces the buffer with the string's bytes, so its length can differ from 32 until the next
     * parse.
     */
    protected void setContent(String content)
    {
        this.content = content.getBytes();
    }
    
    protected void setWday(byte wday)
    {
        this.wday = wday;
    }
    
    // scheduleOffset is the byte offset of the schedule record inside bytSchedule
    protected void setCurrentScheduleParameters(byte[] bytSchedule, int scheduleOffset)
    {
        // Reads one 52-byte record starting at scheduleOffset, so bytSchedule needs at least
        // scheduleOffset + 52 bytes; at offset 8, content comes from bytes 28 to 59.
        this.id = Packet.byteArrayToInt_Little(bytSchedule, scheduleOffset);
        this.command = Packet.byteArrayToShort_Little(bytSchedule, scheduleOffset+4);
        this.hour = bytSchedule[scheduleOffset+6];
        this.min = bytSchedule[scheduleOffset+7];
        this.wday = bytSchedule[scheduleOffset+8];
        this.enable = bytSchedule[scheduleOffset+9];
        // A fresh buffer is allocated, so the entry never shares the caller's array.
        this.content = new byte[SCHEDULE_CONTENT];
        System.arraycopy(bytSchedule, scheduleOffset+20, this.content, 0, SCHEDULE_CONTENT);
    }
    
    /**
     * Builds a zeroed 52-byte record from the arguments without touching this object's fields.
     * Content goes to offset 20 and must be at most 32 bytes, or arraycopy throws
     * ArrayIndexOutOfBoundsException. Bytes 10 to 19 stay zero.
     */
    protected byte[] setNewScheduleParameters(int id, short command, byte hour, byte min
                                              , byte[] content, byte wday, byte enable)
    {
        byte[] bytSchedule = new byte[SCHEDULE_V2_LENGTH];
        java.util.Arrays.fill(bytSchedule, (byte)0);
        
        byte[] bytID = Packet.intToByteArray_Little(id);
        System.arraycopy(bytID, 0, bytSchedule, 0, 4);
        byte[] bytCommand = Packet.shortToByteArray_Little(command);
        System.arraycopy(bytCommand, 0, bytSchedule, 4, 2);
        
        bytSchedule[6] = hour;
        bytSchedule[7] = min;
        bytSchedule[8] = wday;
        bytSchedule[9] = enable;
        System.arraycopy(content, 0, bytSchedule, 20, content.length);
        
        return bytSchedule;
    }
}
