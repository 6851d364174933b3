/*
 * Keeps a local list of the device's schedule entries in step with the device by sending schedule
 * requests through a P2PDev and handling the responses as its registered IOCtrl listener.
 * readAllSchedulesStatus asks for every record, and the read response rebuilds the entry list
 * together with a parallel list of delete marks at the same indexes. The public methods send
 * create, update and delete requests, and their responses add, report or remove entries. The field
 * bytData keeps the last request sent, which the create response reuses. Progress, failures and a
 * disconnect are reported through OnScheduleHelperListener when the context implements it.
 */
package com.lorsatec.sdk.p2p.device.extend.schedule;

import android.content.Context;

import com.lorsatec.sdk.p2p.device.IRecvIOCtrlListener;
import com.lorsatec.sdk.p2p.device.P2PDev;

import java.util.ArrayList;
import java.util.Arrays;

public class ScheduleHelper implements IRecvIOCtrlListener
{
	/**
	 * Codes passed to OnScheduleHelper_Fail when a create or update response carries the failure
	 * error code.
	 */
	public static final int MESSAGE_CREATE_FAIL = 100;
	public static final int MESSAGE_UPDATE_FAIL = 101;
	
	private static final int FAIL = 1;
	private P2PDev m_curCamera = null;
	/**
	 * Last request payload sent; the create response parses it to build the new entry, while the
	 * incoming data arrives in a parameter of the same name.
	 */
	private volatile byte[] bytData;
	private Ex_IOCTRL_Schedule mSchedule = null;
	private ArrayList<Ex_IOCTRL_Schedule> mEx_IOCTRL_ScheduleList = new ArrayList<Ex_IOCTRL_Schedule>();
	/**
	 * One delete mark per entry, index for index with mEx_IOCTRL_ScheduleList; every add or remove
	 * changes both lists together.
	 */
	private ArrayList<Boolean> mDeleteScheduleList = new ArrayList<Boolean>();
	private int totalScheduleCount = 0;
	private Context mContext = null;
	/**
	 * Delete responses still expected; marked entries are removed only when this reaches zero.
	 */
	private int mDeleteCount = 0;
	
	/**
	 * Registers for responses first, so answers to any request sent later reach onRecvIOCtrlData;
	 * stopScheduleHelper undoes the registration.
	 */
	public ScheduleHelper(Context context, P2PDev camera) 
	{
		mContext = context;
	    m_curCamera = camera;
    	regRecvIOCtrlListener();

    	mSchedule = new Ex_IOCTRL_Schedule();
    	mEx_IOCTRL_ScheduleList.clear();
    	mDeleteScheduleList.clear();
	}
	
	private void createDeleteScheduleList()
	{
		for (int k = 0; k < totalScheduleCount; k++)
		{
			mDeleteScheduleList.add(false);
		}
	}
	
	private void createIOCTRLforMultiSchedule()
	{
		for (int schedule_i = 0; schedule_i < totalScheduleCount; schedule_i++)
    	{
    		mEx_IOCTRL_ScheduleList.add(new Ex_IOCTRL_Schedule());
    	}
	}
	
    private void regRecvIOCtrlListener()
    {
        m_curCamera.regRecvIOCtrlListener(this);
    }

	/**
	 * Record j starts at byte 8 + 52 * j, after the header; two records start at 8 and 60 and need
	 * 112 bytes.
	 */
	private void setMultiScheduleStatus(byte[] bytData)
	{
		int iScheduleOffest = Ex_IOCTRL_Schedule.SCHEDULE_CRUD_LENGTH;
		for (int schedule_j = 0; schedule_j < totalScheduleCount; schedule_j++)
		{
			mEx_IOCTRL_ScheduleList.get(schedule_j).setCurrentScheduleParameters(bytData, iScheduleOffest);
			iScheduleOffest += Ex_IOCTRL_Schedule.SCHEDULE_V2_LENGTH;
		}
	}

    private byte[] contentBytes(String content)
    {
    	// The content field of a record holds 32 bytes.
    	byte[] b = content.getBytes();
    	// Truncation keeps setNewScheduleParameters from copying past the 52-byte record; shorter
    	// content leaves the remaining bytes zero.
    	return b.length > 32 ? Arrays.copyOf(b, 32) : b;
    }

    private void unregRecvIOCtrlListener()
    {
        m_curCamera.unregRecvIOCtrlListener(this);
    }
    
    /**
     * Sends a create request with id 0 and keeps it in bytData; the entry is added only when the
     * create response reports success. action is a list position mapped by transPositionToCommand.
     */
    public void createSchedule(int hr, int mn, String content, int wday, int en, int action)
    {
    	short command = transPositionToCommand(action);
    	bytData = mSchedule.setNewScheduleParameters(0, command, (byte)hr, (byte)mn, contentBytes(content), (byte)wday, (byte)en);
    	m_curCamera.sendIOCtrl_outer(Ex_IOCTRL_Schedule.CREATE_REQ, bytData, bytData.length);
    }
    
    /**
     * The count is set before any request is sent, so every delete response has a matching
     * decrement; entries stay in the lists until all responses arrive.
     */
    public void deleteSchedule()
    {
    	mDeleteCount = 0;
    	for ( int k = 0; k < mDeleteScheduleList.size(); k++)
    	{
    		if ( mDeleteScheduleList.get(k) == true )
    		{
    			mDeleteCount++;
    		}
    	}
    	
    	for ( int j = 0; j < mDeleteScheduleList.size(); j++)
    	{
    		if ( mDeleteScheduleList.get(j) == true )
    		{
        		Ex_IOCTRL_Schedule curSchedule = mEx_IOCTRL_ScheduleList.get(j);
    			// Each marked entry is deleted with its own 8-byte request carrying that entry's
    			// id.
    			byte[] bytDel = curSchedule.deleteSchedule(curSchedule.getId());
    			m_curCamera.sendIOCtrl_outer(Ex_IOCTRL_Schedule.DELETE_REQ, bytDel, bytDel.length);
    		}
    	}
    }
    
    public int getActionPos(int pos)
    {
		// Converts the stored command back to a list position; commands without a position give 0.
		return transCommandToPosition(mEx_IOCTRL_ScheduleList.get(pos).getCommand());
    }
    
    public String getContent(int pos)
    {
    	// Strips the zero bytes that pad the 32-byte content field.
    	return mEx_IOCTRL_ScheduleList.get(pos).getContent().replace("\0", "");
    }
    
    public boolean getEnable(int pos)
    {
    	// True only for an enable byte of exactly 1.
    	return mEx_IOCTRL_ScheduleList.get(pos).getEnable()==1;
    }
    
    public int getHour(int pos)
    {
    	return mEx_IOCTRL_ScheduleList.get(pos).getHour();
    }
    
    public int getMin(int pos)
    {
    	return mEx_IOCTRL_ScheduleList.get(pos).getMin();
    }

    /**
     * Returns the internal list itself, so changes made by the caller change this helper's state.
     */
    @SuppressWarnings("rawtypes")
	public ArrayList getMultiScheduleList()
    {
		return mEx_IOCTRL_ScheduleList;
    }
    
    public int getScheduleItemSize()
    {
		return mEx_IOCTRL_ScheduleList.size();
    }
    
    public int getWday(int pos)
    {
    	return mEx_IOCTRL_ScheduleList.get(pos).getWday();
    }
    
    public boolean isAnyDeletedSchedule()
    {
    	return mDeleteScheduleList.contains(true);
    }
    
    @Override
	public void onRecvIOCtrlData(int sessionChannel, Object extra, byte[] bytData) 
	{
		Ex_IOCTRL_Schedule ExIOCTRLSchedule = mSchedule;
		// The count from byte 4 is clamped between 0 and the number of whole records after the
		// header. For example, a 112-byte response with count 5 gives min(5, (112 - 8) / 52) = 2.
		// A null or short response gives empty lists.
		if(sessionChannel == Ex_IOCTRL_Schedule.READ_RESP) //519
		{
			int scheduleCount = 0;
			if (bytData != null && bytData.length >= Ex_IOCTRL_Schedule.SCHEDULE_CRUD_LENGTH)
			{
				scheduleCount = ExIOCTRLSchedule.getScheduleCount(bytData); //n 组数据
				int maxCount = (bytData.length - Ex_IOCTRL_Schedule.SCHEDULE_CRUD_LENGTH) / Ex_IOCTRL_Schedule.SCHEDULE_V2_LENGTH;
				scheduleCount = Math.max(0, Math.min(scheduleCount, maxCount));
			}
			totalScheduleCount = scheduleCount;
			// A read replaces the lists, so reading again does not add empty entries.
			mEx_IOCTRL_ScheduleList.clear();
			mDeleteScheduleList.clear();
			createIOCTRLforMultiSchedule();
	    	createDeleteScheduleList();
			setMultiScheduleStatus(bytData);
			if ((mContext instanceof OnScheduleHelperListener) == true)
			{
				((OnScheduleHelperListener) mContext).OnScheduleHelper_DismissWaitDialogListener();
			}
		}
        else if(sessionChannel == Ex_IOCTRL_Schedule.CREATE_RESP) //517
		{
			// Only error code 1 counts as failure; any other value is handled as success.
			if (FAIL == ExIOCTRLSchedule.getErrorCode(bytData)) {
				if ((mContext instanceof OnScheduleHelperListener) == true) {
					((OnScheduleHelperListener) mContext).OnScheduleHelper_Fail(MESSAGE_CREATE_FAIL);
				}
			} else {
				// this.bytData is the last request sent, not the response, so the create request
				// must still be the last one sent when this arrives. An 8-byte read request fails
				// this length check and adds nothing. The id comes from the first 4 bytes of the
				// response.
				if ( this.bytData.length >= Ex_IOCTRL_Schedule.SCHEDULE_V2_LENGTH ) {
					mEx_IOCTRL_ScheduleList.add(new Ex_IOCTRL_Schedule());
					mEx_IOCTRL_ScheduleList.get(getScheduleItemSize()-1).setCurrentScheduleParameters(this.bytData, 0); //add OK
					mEx_IOCTRL_ScheduleList.get(getScheduleItemSize() - 1).setId(bytData);
					mDeleteScheduleList.add(false);
				}
			}
			if ((mContext instanceof OnScheduleHelperListener) == true)
			{
				((OnScheduleHelperListener) mContext).OnScheduleHelper_DismissWaitDialogListener();
			}
		}
		else if(sessionChannel == Ex_IOCTRL_Schedule.UPDATE_RESP) //521
		{
			// An update failure is only reported; the entry keeps the values sendUpdate already
			// wrote into it.
			if(FAIL == ExIOCTRLSchedule.getErrorCode(bytData))
			{
				if ((mContext instanceof OnScheduleHelperListener) == true)
				{
					((OnScheduleHelperListener) mContext).OnScheduleHelper_Fail(MESSAGE_UPDATE_FAIL);
				}
			}
		}
		else if (sessionChannel == Ex_IOCTRL_Schedule.DELETE_RESP) //523
		{
			// Each delete response counts down, whatever its error code.
			mDeleteCount--;
			if ( mDeleteCount == 0)
			{
    			// Removing from the end keeps lower indexes valid: with marks at 1 and 3, removing
    			// 3 first leaves index 1 on the same entry.
    			for ( int k = mDeleteScheduleList.size() - 1; k >= 0; k--)
    			{
    				if ( mDeleteScheduleList.get(k) == true)
    				{
    					mEx_IOCTRL_ScheduleList.remove(k);
    					mDeleteScheduleList.remove(k);
    				}
    			}
				if ((mContext instanceof OnScheduleHelperListener) == true)
				{
					((OnScheduleHelperListener) mContext).OnScheduleHelper_DismissWaitDialogListener();
				}
			}
		}
		else if ( sessionChannel == 5006 ) // 斷線
		{
			// Channel 5006 only triggers the disconnect callback; the lists are left as they are.
			if ( (mContext instanceof OnScheduleHelperListener) == true )
			{
				((OnScheduleHelperListener) mContext).OnScheduleHelper_DisconnectListener();
			}
		}
	}
    
    public void readAllSchedulesStatus()
    {
        // Sends the all-zero 8-byte header; the answer arrives as READ_RESP and rebuilds the
        // lists.
        bytData = mSchedule.getAllScheduleStatus();
		m_curCamera.sendIOCtrl_outer(Ex_IOCTRL_Schedule.READ_REQ, bytData, bytData.length);
    }
    
    /**
     * This setter and the other single-field setters change only the local entry; nothing is sent
     * until setEnable or updateSchedule.
     */
    public void setActionCommand(int pos, int act)
    {
        mEx_IOCTRL_ScheduleList.get(pos).setCommand(transPositionToCommand(act));
    }
    
    public void setContent(int pos, String content)
    {
        mEx_IOCTRL_ScheduleList.get(pos).setContent(content);
    }
    
    public void setDeleteScheduleList(int pos, boolean delete)
    {
    	mDeleteScheduleList.set(pos, delete);
    }
    
    public void setEnable(int pos, boolean enable)
    {
        Ex_IOCTRL_Schedule curSchedule = mEx_IOCTRL_ScheduleList.get(pos);
        curSchedule.setEnable(enable == true ? (byte)1 : (byte)0);
        // Sends the whole record with its current values, keeping the entry's own command.
        sendUpdate(pos, (short)curSchedule.getCommand(), getHour(pos), getMin(pos), getContent(pos), getWday(pos), enable);
    }
    
    public void setHour(int pos, int hour)
    {
        mEx_IOCTRL_ScheduleList.get(pos).setHour((byte)hour);
    }
    
    public void setMin(int pos, int min)
    {
        mEx_IOCTRL_ScheduleList.get(pos).setMin((byte)min);
    }

    public void setWday(int pos, int wday)
    {
        mEx_IOCTRL_ScheduleList.get(pos).setWday((byte)wday);
    }
    
    /**
     * After this, responses are no longer received and positions from earlier reads are no longer
     * valid.
     */
    public void stopScheduleHelper()
    {
    	unregRecvIOCtrlListener();
        mEx_IOCTRL_ScheduleList.clear();
        mDeleteScheduleList.clear();
    }
    
    public void updateSchedule(int pos, int hr, int mn, String content, int wday, boolean en, int action)
    {
    	sendUpdate(pos, transPositionToCommand(action), hr, mn, content, wday, en);
    }
    
    /**
     * Builds the record with the entry's own id, sends it as an update, then parses the sent bytes
     * back into the entry, so the local copy shows the new values before the device answers.
     * Content is cut to 32 bytes.
     */
    private void sendUpdate(int pos, short command, int hr, int mn, String content, int wday, boolean en)
    {
    	Ex_IOCTRL_Schedule curSchedule = mEx_IOCTRL_ScheduleList.get(pos);
    	bytData = curSchedule.setNewScheduleParameters(curSchedule.getId(), command, (byte)hr, (byte)mn, contentBytes(content), (byte)wday, en == true ? (byte)1 : (byte)0 );
		m_curCamera.sendIOCtrl_outer(Ex_IOCTRL_Schedule.UPDATE_REQ, bytData, bytData.length);
		mEx_IOCTRL_ScheduleList.get(pos).setCurrentScheduleParameters(bytData, 0);
    }
    
    /**
     * Inverse of transPositionToCommand: SC_ARM (3) gives position 0 and SC_PushEnable (5) gives
     * 2. SC_None, SC_LightingSetBrightness and unknown codes also give 0.
     */
    private int transCommandToPosition(int command)
    {
    	int iRet = 0;
    	switch(command)
    	{
    	case Ex_IOCTRL_Schedule.SC_None:
    		break;
    	case Ex_IOCTRL_Schedule.SC_Reboot:
    		iRet = 4;
    		break;
    	case Ex_IOCTRL_Schedule.SC_DISARM:
    		iRet = 1;
    		break;
    	case Ex_IOCTRL_Schedule.SC_ARM:
    		iRet = 0;
    		break;
    	case Ex_IOCTRL_Schedule.SC_PushDisable:
    		iRet = 3;
    		break;
    	case Ex_IOCTRL_Schedule.SC_PushEnable:
    		iRet = 2;
    		break;
    	case Ex_IOCTRL_Schedule.SC_LightingSetBrightness:
    		break;
    	default:
    		break;
    	}
    	return iRet;
    }
    
    /**
     * Positions 0 to 4 map to arm, disarm, push enable, push disable and reboot; any other
     * position gives SC_None (0). Position 2 gives 5, which transCommandToPosition turns back into
     * 2.
     */
    private short transPositionToCommand(int pos)
    {
    	short iRet = 0;
    	switch(pos)
    	{
    	case 0:
    		iRet = Ex_IOCTRL_Schedule.SC_ARM;
    		break;
    	case 1:
    		iRet = Ex_IOCTRL_Schedule.SC_DISARM;
    		break;
    	case 2:
    		iRet = Ex_IOCTRL_Schedule.SC_PushEnable;
    		break;
    	case 3:
    		iRet = Ex_IOCTRL_Schedule.SC_PushDisable;
    		break;
    	case 4:
    		iRet = Ex_IOCTRL_Schedule.SC_Reboot;
    		break;
    	default:
    		break;
    	}
    	return iRet;
    }
    
    /**
     * Callbacks the Context may implement; each one is invoked only when mContext is an instance
     * of this interface.
     */
    public interface OnScheduleHelperListener
    {
    	public void OnScheduleHelper_DisconnectListener();
		public void OnScheduleHelper_DismissWaitDialogListener();
		public void OnScheduleHelper_Fail(int failType);
    }
}
