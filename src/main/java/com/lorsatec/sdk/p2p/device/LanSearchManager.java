/*
 * Finds devices on the local network over UDP. searchLAN broadcasts a fixed request on port 7200
 * and collects replies until a receive times out. It keeps only replies marked "WAI1", one per
 * device id. startSearch runs searchLAN on a SearchLanThread and passes the list to the
 * OnSearchListener, with isStart, guarded by synchronizedLock, allowing one search at a time.
 * stopSearch only marks the thread cancelled: the socket still waits out its timeout, but the
 * result is not delivered.
 */
package com.lorsatec.sdk.p2p.device;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.lorsatec.sdk.p2p.device.extend.SearchLAN_Result;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

public class LanSearchManager {
    private static final String TAG = "LanSearchManager";
    /**
     * The broadcast target can be overridden by a system property; by default it is the limited
     * broadcast address.
     */
    private static final String GROUP_IP = System.getProperty("farmcam.lan.broadcast", "255.255.255.255");
    private static final int UDP_SERVER_PORT = 7200;
    /**
     * Replies longer than this are truncated by receive.
     */
    private static final int MAX_RECEIVE_DATA_LENGTH = 124;
    private static final int DEFAULT_TIMEOUT = 850;

    private SearchLanThread searchLanThread;
    private Context mContext;
    private OnSearchListener searchListener;
    private int soTimeout = DEFAULT_TIMEOUT;
    private Object synchronizedLock = new Object();
    private boolean isStart = false;

    public LanSearchManager(Context context) {
        mContext = context;
    }

    /**
     * Synchronized on the instance, so a search started after stopSearch waits for the previous
     * one. Each reply restarts the receive timeout, so steady replies lengthen the search.
     */
    private synchronized LinkedList<SearchLAN_Result> searchLAN(int nTimeoutMs) {
        DatagramSocket socket = null;
        DatagramPacket sendPacket = null;
        DatagramPacket receivePacket = null;

        // 搜索局域网设备的广播请求包
        byte[] b = new byte[] {
                (byte)0x57, (byte)0x41, (byte)0x49, (byte)0x30, (byte)0x00, (byte)0x20, (byte)0x00, (byte)0x00,
                (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
                (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
                (byte)0xA8, (byte)0x9E, (byte)0xB6, (byte)0xCF, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00};

        InetAddress serverAddress;
        LinkedList<SearchLAN_Result> result = new LinkedList<SearchLAN_Result>();
        try {
            if (null != mContext) {
                WifiManager wm = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                DhcpInfo di = wm.getDhcpInfo();
                ByteBuffer ipBytes = ByteBuffer.allocate(4);
                ipBytes.putInt(di.ipAddress);
                // invert the byte order
                for (int k = 0; k < 2; k++) {
                    byte temp = ipBytes.get(k);
                    ipBytes.put(k, ipBytes.get(3 - k));
                    ipBytes.put(3 - k, temp);
                }
                InetAddress localInetAddress = InetAddress.getByAddress(ipBytes.array());
                Log.v(TAG, "localInetAddress = " + localInetAddress.getHostAddress());
                // The socket is bound to the Wi-Fi address on the same port the request is sent
                // to.
                socket = new DatagramSocket(UDP_SERVER_PORT, localInetAddress);
            } else socket = new DatagramSocket(UDP_SERVER_PORT);

            // The timeout applies to each receive call, not to the whole search.
            socket.setSoTimeout(nTimeoutMs);
            socket.setReuseAddress(true);
            try {
                serverAddress = InetAddress.getByName(GROUP_IP);
                sendPacket = new DatagramPacket(b, b.length, serverAddress, UDP_SERVER_PORT);

                socket.setBroadcast(true);
                socket.send(sendPacket);

                // Only a receive timeout ends the loop normally; any other IOException jumps to
                // the outer catch, and the replies gathered so far are still returned.
                while (true) {
                    try {
                        System.out.println("Receiving message...");
                        byte[] receiveData = new byte[MAX_RECEIVE_DATA_LENGTH];
                        receivePacket = new DatagramPacket(receiveData, receiveData.length);
                        receivePacket.setLength(receiveData.length);
                        socket.receive(receivePacket);

                        String remoteIp = receivePacket.getAddress().toString();
                        remoteIp = remoteIp.substring(1, remoteIp.length());
                        String receiveP2pKey = new String(receivePacket.getData(), 0, 4, "UTF-8");
                        // The device id is the 17 bytes starting at offset 16 of the reply.
                        String remotePeerNum = new String(receivePacket.getData(), 16, 17, "UTF-8");

                        Log.v("dev", "receiveData = " + new String(receivePacket.getData(), "UTF-8"));

                        if (receiveP2pKey.equals("WAI1")) {
                            boolean outbreak = false;
                            // Duplicate check is a linear, case-insensitive scan, so a device
                            // answering twice appears once.
                            for (int j = 0; j < result.size(); j++) {
                                String devId = result.get(j).getDevId();
                                if (remotePeerNum.equalsIgnoreCase(devId)) {
                                    outbreak = true;
                                    break;
                                }
                            }
                            if (outbreak == false) {
                                result.add(new SearchLAN_Result(remotePeerNum.getBytes(), remoteIp));
                            }
                        }
                    } catch (SocketTimeoutException e) {
                        System.out.println("Timeout reached!!! " + e);
                        break;
                    }
                }
            } catch (SocketException e) {
                Log.w(TAG, "SocketException: Broadcast fail! " + e.getMessage());
            } catch (IOException e) {
                Log.w(TAG, "IOException: Receive packet fail! " + e.getMessage());
            }

        } catch (SocketException e) {
            Log.w(TAG, "Open socket UDP 7200 fail! " + e.getMessage());
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
        return result;
    }

    public void setOnSearchListener(OnSearchListener searchListener) {
        this.searchListener = searchListener;
    }

    /**
     * 开始局域网搜索设备(搜索时间默认850ms)
     */
    public void startSearch() {
        // Check-and-set under the lock means a second call while a search runs returns at once
        // without starting a thread.
        synchronized (synchronizedLock) {
            if (isStart) {
                return;
            } else {
                isStart = true;
            }
        }
        searchLanThread = new SearchLanThread();
        searchLanThread.start();
    }

    /**
     * 停止局域网搜索设备
     */
    public void stopSearch() {
        synchronized (synchronizedLock) {
            if (!isStart) {
                return;
            } else {
                isStart = false;
            }
        }
        // Only sets the cancel flag; the thread keeps running until searchLAN returns. isStart is
        // already cleared, so a new startSearch may start a second thread meanwhile.
        searchLanThread.stopThread();
    }

    /**
     * 开始局域网搜索设备
     *
     * @param soTimeout 等待结果的超时时间
     */
    public void startSearch(int soTimeout) {
        // The timeout is stored before the running check, so it is kept even when startSearch
        // returns early.
        this.soTimeout = soTimeout;
        startSearch();
    }

    private class SearchLanThread extends Thread {

        boolean isCancel = false;

        @Override
        public void run() {
            super.run();
            LinkedList<SearchLAN_Result> list = searchLAN(soTimeout);
            if (!isCancel) {
                // Cleared before the listener runs, so the listener may start the next search,
                // and a listener that throws does not block later ones.
                synchronized (synchronizedLock) {
                    isStart = false;
                }
                // Runs on the search thread, not the UI thread; a listener must be set before the
                // search ends.
                searchListener.onSearch(list);
            }
        }

        public void stopThread() {
            isCancel = true;
        }

    }

    public interface OnSearchListener {

        void onSearch(LinkedList<SearchLAN_Result> result);
    }

}
