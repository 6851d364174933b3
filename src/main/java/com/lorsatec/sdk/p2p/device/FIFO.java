/*
 * Queues copies of incoming frame buffers and keeps three counters: frames held, bytes held, and
 * bytes received since the last reset. For data of type 2 it also estimates a frame rate from each
 * frame's header. addLast copies the buffer, updates the counters and then runs calcFPS.
 * removeHead and removeRemainCount drain from the front and lower the held-frame and held-byte
 * counts. All public methods except the two fixed-value getters are synchronized on the instance,
 * so producer and consumer threads can share one FIFO.
 */
package com.lorsatec.sdk.p2p.device;

import com.lorsatec.sdk.p2p.device.extend.AVFrameHead;

import java.util.LinkedList;

public class FIFO {
    public static final int MAXSIZE_CONTAIN = 1024 * (128 * 4);
    public static final int MIN_BUFFER_FRAME_NUM = 10;

    int bytSize = 0;
    int nNum = 0;
    private int totalReceiveSize = 0;

    int nSIOType = 0;
    LinkedList<byte[]> listData = new LinkedList<>();

    private AVFrameHead stFrameHead = new AVFrameHead();
    private long nFirstTimestamp = 0;
    private long nLastIFrameTimeStamp = 0;
    private long nLastTimeStamp = 0;
    private int nFPS = 0;
    private int nP_frame = 0;

    /* 算法：两个I帧之间的帧数，除以I帧间隔（按900ms为单位）的个数 */
    private void calcFPS(byte[] bytData) {
        // Only type-2 data is timed; nSIOType is taken from the latest addLast call, so other
        // types are queued without touching nFPS.
        if (nSIOType != 2) return;

        stFrameHead.setData(bytData, 0);

        if (nFirstTimestamp == 0) nFirstTimestamp = stFrameHead.getTimeStamp();

        long lDelta = 0;

        if (nLastTimeStamp == 0) lDelta = 0;
        else lDelta = stFrameHead.getTimeStamp() - nLastTimeStamp;

        nLastTimeStamp = stFrameHead.getTimeStamp();

        if (stFrameHead.getFlag() == 0) // I帧
        {
            long lIFrameDelta = 0;
            // The gap to the previous I-frame is used only when that frame is at most 3000 ms
            // back; otherwise the gap is 0, which forces an FPS of 0 below.
            if (nLastIFrameTimeStamp != 0
                    && (stFrameHead.getTimeStamp() - nLastIFrameTimeStamp) <= 3000) {
                lIFrameDelta = stFrameHead.getTimeStamp() - nLastIFrameTimeStamp;
            } else lIFrameDelta = 0;

            int nIFrameGate = 1;
            if (lIFrameDelta > 0) {
                // Example: I-frames 1800 ms apart with 29 P-frames between give a gate of 2, so
                // nFPS = (29 + 1) / 2 = 15. A gap under 900 ms gives a gate of 0, so no division
                // happens.
                nIFrameGate = (int) (lIFrameDelta / 900);

            }
            nLastIFrameTimeStamp = stFrameHead.getTimeStamp();
            int nFPS_2 = 0;
            // The first frame and the first timed I-frame leave lDelta or lIFrameDelta at 0, so
            // nFPS starts at 0 until two close I-frames arrive.
            if (nP_frame > 0 && lDelta > 0 && lIFrameDelta > 0) nFPS_2 = nP_frame + 1;

            if (nIFrameGate > 0) nFPS_2 /= nIFrameGate;

            nFPS = nFPS_2;

            nP_frame = 0;
        } else // P帧
        {
            nP_frame++;
        }
    }

    public synchronized void addLast(int nType, byte[] bytData, int nSize) {
        nSIOType = nType;
        bytSize += nSize;
        totalReceiveSize += nSize;
        nNum++;
        // The data is copied so the caller may reuse bytData; nSize must not exceed bytData.length
        // or arraycopy throws.
        byte[] bytTmpData = new byte[nSize];
        System.arraycopy(bytData, 0, bytTmpData, 0, nSize);
        listData.addLast(bytTmpData);

        calcFPS(bytTmpData);
    }

    public synchronized int getFPS() {
        return nFPS;
    }

    public synchronized byte[] getHead() {
        if (listData.isEmpty()) return null;
        return listData.getFirst();
    }

    public synchronized int getNum() {
        return nNum;
    }

    public synchronized int getSize() {
        return bytSize;
    }

    public synchronized int getTotalReceiveByte() {
        return totalReceiveSize;
    }

    public synchronized boolean isEmpty() {
        return listData.isEmpty();
    }

    public synchronized void removeAll() {
        if (!listData.isEmpty()) listData.clear();
        bytSize = 0;
        nNum = 0;
        // Only removeAll resets the total; removeHead and removeRemainCount leave it counting.
        totalReceiveSize = 0;
    }

    public synchronized byte[] removeHead() {
        if (listData.isEmpty()) return null;
        byte[] bytTmpData = listData.removeFirst();

        bytSize -= bytTmpData.length;
        nNum--;
        return bytTmpData;
    }

    // 从队头丢弃数据，只保留nRemainCnt个
    public synchronized void removeRemainCount(int nRemainCnt) {
        // A count of zero or less empties the queue. The loop relies on nNum matching the list
        // size.
        while (nNum > nRemainCnt && nNum > 0) {
            byte[] bytTmpData = listData.removeFirst();
            bytSize -= bytTmpData.length;
            nNum--;
        }
    }

    public int getMinBufNum_20per() {
        return 2;
    }

    public int getMinBufNum_80per() {
        return 8;
    }
}
