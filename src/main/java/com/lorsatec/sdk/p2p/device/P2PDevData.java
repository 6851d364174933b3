/*
 * Holds Callback, a plain value object that P2PDevHandler.handleMessage fills from an Android
 * Message. The message's what becomes code, arg1 becomes err and arg2 becomes val, while data and
 * img come from its bundle and dev from obj. Fields that are not set stay null or 0.
 */
package com.lorsatec.sdk.p2p.device;

import android.graphics.Bitmap;

public class P2PDevData {

    public static class Callback {
        private Bitmap img;
        private int code;
        private int err;
        private int val;
        /**
         * Left null when the bundle had no array or an empty one.
         */
        private byte[] data;
        private P2PDev dev;

        public int getCode() {
            return code;
        }

        public byte[] getData() {
            return data;
        }

        public P2PDev getDev() {
            return dev;
        }

        public int getErr() {
            return err;
        }

        public Bitmap getImg() {
            return img;
        }

        public int getVal() {
            return val;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public void setData(byte[] data) {
            this.data = data;
        }

        public void setDev(P2PDev dev) {
            this.dev = dev;
        }

        public void setErr(int err) {
            this.err = err;
        }

        public void setImg(Bitmap img) {
            this.img = img;
        }

        public void setVal(int val) {
            this.val = val;
        }
    }
}
