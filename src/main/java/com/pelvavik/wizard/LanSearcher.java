/*
 * Broadcasts one search packet on UDP port 7200 and gathers distinct devices from the replies.
 * searchLan binds the socket, sends the fixed request, then reads up to time replies with a sleep
 * of delay ms before the first and after each one. Only replies headed "WAI1" are kept, and repeat
 * DIDs are dropped. If the port cannot be bound, an empty list is returned.
 */
package com.pelvavik.wizard;

import android.util.Log;

import com.lorsatec.sdk.p2p.device.extend.SearchLAN_Result;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.LinkedList;

public class LanSearcher {
	private static boolean debug = false;
	private static String tag = "m0";

	public static LinkedList<SearchLAN_Result> searchLan(int time, int delay) {
		if (debug) Log.d(tag, "searchLAN(): ");
		byte[] data = { 0x57,0x41,0x49,0x30, 0x00,0x20, 0x00,0x00,
				0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
				(byte)0xa8,(byte)0x9e,(byte)0xb6,(byte)0xcf, 0x00,0x00,0x00,0x00};
		DatagramSocket ds = null;
		LinkedList<SearchLAN_Result> ipList = new LinkedList<SearchLAN_Result>();
		InetAddress ia = null;

		if (debug) Log.d(tag, "Open socket UDP 7200");
		try {
			ds = new DatagramSocket(7200);
			// Each receive waits at most 500 ms. With no reply it throws SocketTimeoutException,
			// an IOException caught below, which ends the loop and returns what was gathered so
			// far.
			ds.setSoTimeout(500);
		} catch (SocketException e1) {
			Log.w(tag, "Open socket UDP 7200 fail! " + e1.getMessage());
			if (debug) e1.printStackTrace();
		}
		if (ds == null) return ipList;

		try {
			if (debug) Log.d(tag, "Send search DID command!");
			ia = InetAddress.getByName(System.getProperty("farmcam.lan.broadcast", "255.255.255.255"));
			DatagramPacket dp = new DatagramPacket(data, data.length, ia, 7200);
			// 开启广播，在发送数据包前调用。
			ds.setBroadcast(true);
			ds.send(dp);

			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) { e.printStackTrace(); }
			for (int i = 0; i < time; i ++) {
				byte[] buf = new byte[124];
				DatagramPacket dp2 = new DatagramPacket(buf, buf.length);
				// 设置接收到数据包实际大小为接收的数据包大小
				dp2.setLength(buf.length);
				ds.receive(dp2);
				String mIp = dp2.getAddress().toString();
				// Drops the first character, the '/' that InetAddress.toString() puts before the
				// address when no host name is set.
				String mIP = mIp.substring(1, mIp.length());
				int mPort = dp2.getPort();

				if (debug) Log.d(tag, "IPAddress: " + mIP + ":"+ mPort);
				// The reply is read at fixed offsets: bytes 0 to 3 give the head, 16 to 32 the DID
				// and 48 to 63 the model name, each with NUL padding removed. The model name is
				// only logged.
				String mHead = new String(dp2.getData(), 0, 4, "UTF-8").replaceAll("\0", "");
				String mDID = new String(dp2.getData(), 16, 17, "UTF-8").replaceAll("\0", "");
				String mModelName = new String(dp2.getData(), 48, 16, "UTF-8").replaceAll("\0", "");
				if (debug) {
					Log.d(tag, "mHead: " + mHead);
					Log.d(tag, "mDID: " + mDID);
					Log.d(tag, "mModelName: " + mModelName);
				}
				if (mHead.equals("WAI1")) {
					SearchLAN_Result info = new SearchLAN_Result(mDID.getBytes(), mIP);

					boolean dup = false;
					if (ipList.size() == 0) {
						ipList.add(info);
					} else {
						// A DID equal to any saved entry's getDevId() is skipped, so a device that
						// answers twice is listed once.
						for (SearchLAN_Result old : ipList) {
							if (mDID.equals(old.getDevId())) {
								dup = true;
								break;
							}
						}
						if (!dup) ipList.add(info);
					}
					if (debug) Log.d(tag, "Saved!");
				}
				try {
					Thread.sleep(delay);
				} catch (InterruptedException e) { e.printStackTrace(); }
			}
		} catch (SocketException se) {
			Log.e(tag, "SocketException: Broadcast fail! " + se.getMessage());
		} catch (IOException ie) {
			Log.e(tag, "IOException: Receive packet fail! " + ie.getMessage());
		}

		// This line is also reached after either catch, so the port is released when sending or
		// receiving fails.
		ds.close();
		if (debug) Log.d(tag, "searchLAN(): done!");
		return ipList;
	}
}
