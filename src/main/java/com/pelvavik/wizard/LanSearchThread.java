/*
 * Runs repeated LAN searches on its own thread until stopped or a time limit passes, and hands
 * each non-empty result list to a listener. Each round calls LanSearcher.searchLan with the
 * current count and wait settings. The loop ends when requestStop(true) sets the volatile flag or
 * once more than timeoutMs has passed since run() began. Either way, the listener gets
 * onSearchFinished() once at the end.
 */
package com.pelvavik.wizard;

import android.util.Log;

import com.lorsatec.sdk.p2p.device.extend.SearchLAN_Result;

import java.util.LinkedList;

public class LanSearchThread extends Thread {
	public boolean verbose = false;
	public String logTag = LanSearchThread.class.getSimpleName()
				+ "." + Integer.toHexString(this.hashCode());

	public interface LanSearchListener {
		public abstract void onDevicesFound(LinkedList<SearchLAN_Result> devices);
		public abstract void onSearchFinished();
	}

	private volatile boolean stopRequested = false;

	private LanSearchListener listener = null;

	public void setListener(LanSearchListener listener) {
		if (null != listener && !(listener instanceof LanSearchListener)) {
			Log.w(logTag, "setListener(): Invalid instance! " + listener);
			return;
		}
		this.listener = listener;
	}

	private int searchCount = 20;
	private int searchWaitMs = 20;
	private int timeoutMs = 5000;

	public void setSearchTime(int searchCount, int waitMs, int timeoutMs) {
		if (verbose) Log.d(logTag, "setSearchTime(" + searchCount + ", " + waitMs + ", " + timeoutMs + "):");
		this.searchCount = searchCount;
		this.searchWaitMs = waitMs;
		this.timeoutMs = timeoutMs;
	}
	public synchronized void requestStop(boolean stop) {
		if (verbose) Log.d(logTag, "stopThread(): " + stop);
		stopRequested = stop;
	}

	@Override
	public void run() {
		LinkedList<SearchLAN_Result> devices = null;
		long startTime = System.currentTimeMillis();
		while (true ) {
			if (stopRequested) break;

			// A round blocks until searchLan returns, so a stop request is only seen at the top of
			// the next round.
			devices = LanSearcher.searchLan(searchCount, searchWaitMs);
			if (null != devices && devices.size() > 0) {
				// Each round builds a fresh list, so devices already reported can be reported
				// again in later rounds.
				if (listener instanceof LanSearchListener) {
					listener.onDevicesFound(devices);
				}
			}
			// The limit is checked after a round, so the run can pass timeoutMs by up to one
			// round: with defaults, a round that ends at 5,010 ms stops the loop there.
			if (System.currentTimeMillis() - startTime > timeoutMs) {
				if (verbose) Log.d(logTag, "run(): takes " + (System.currentTimeMillis() - startTime) + " to stop!");
				stopRequested = true;
				break;
			}
		}
		if (listener instanceof LanSearchListener) {
			listener.onSearchFinished();
		}
	}
}
