package com.lorsatec.sdk.p2p.device.extend;

import com.lorsatec.sdk.general.Packet;
import com.lorsatec.sdk.p2p.device.P2PDev;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Wi-Fi access point entry from a Wi-Fi AP list response
 */
public class Ex_SWifiAp {

    /**
     * Field order and sizes follow the 36 byte entry: ssid at bytes 0 to 31, then mode, enctype,
     * signal and status at bytes 32 to 35.
     */
    public byte mode;
    public byte enctype;
    public byte signal;
    public byte status;
    public byte[] ssid = new byte[32];

    /**
     *  Get byte size of data , includes SSID , mode , enctype , signal and status
     * @return   byte size
     */
    public static int getTotalSize() {
        // Must match the entry layout, 32 SSID bytes plus 4 single-byte fields, because it is the
        // stride between entries in getListFromData.
        return 36;
    }

    /**
     *  Parse a Wi-Fi AP list, dropping camera APs
     * @param data    count (little endian int) followed by AP entries
     * @return
     * <br> ArrayList<Ex_SWifiAP> , can be called directly
     */
    public static List<Ex_SWifiAp> getListFromData( byte[] data, boolean filterUnknownDevice) {
        return getListFromData(data, filterUnknownDevice, true);
    }

    /**
     *  Parse a Wi-Fi AP list
     * @param data    count (little endian int) followed by AP entries
     * @return
     * <br> ArrayList<Ex_SWifiAP> , can be called directly
     */
    public static List<Ex_SWifiAp> getListFromData(byte[] data, boolean filterUnknownDevice, boolean filterIsCameraAp) {
        List<Ex_SWifiAp> wifis = new ArrayList<Ex_SWifiAp>();
        // The first 4 bytes give the entry count as a little endian int.
        int total = Packet.byteArrayToInt_Little(data, 0);

        int incr = getTotalSize();

        // Needs room for at least one whole entry after the count.
        if ( total > 0 && data.length >= (4+incr) ) {
            // Limits the count to the entries that fit, so an inflated count cannot read past the
            // array. For example, 80 bytes hold (80 - 4) / 36 = 2 entries.
            int count = Math.min(total, (data.length - 4) / incr);
            for ( int i=0; i < count; i++ ) {
                byte[] tmpssid = new byte[32];
                Arrays.fill(tmpssid, (byte)0);

                int index = i * incr + 4;
                // Copies only 31 bytes so the last SSID byte stays 0. The name is therefore always
                // terminated for getStringOfSSID.
                System.arraycopy(data, index , tmpssid, 0, tmpssid.length - 1);
                byte mode = data[index + 32];
                byte enctype = data[index+33];
                byte signal = data[index+34];
                byte status = data[index+35];
                Ex_SWifiAp ap = new Ex_SWifiAp( tmpssid, mode, enctype, signal, status );
                // Entries are built before filtering, and skipped entries still advance the index,
                // so the offsets stay aligned.
                if (filterUnknownDevice && ap.getSsid().toLowerCase().equals("unknown"))
                    continue;
                if (filterIsCameraAp && P2PDev.isCameraAp(ap.getSsid())) {
                    continue;
                }
                wifis.add(ap);
            }

        }
        return wifis;
    }

    /**
     * Build from a raw entry : 32 bytes SSID followed by mode , enctype , signal and status
     */
    public Ex_SWifiAp( byte[] data ) {
        // A null or short array leaves the zero defaults in place instead of throwing.
        if ( null == data || data.length < getTotalSize() ) return;
        System.arraycopy(data, 0, ssid, 0, ssid.length);
        mode = data[32];
        enctype = data[33];
        signal = data[34];
        status = data[35];
    }

    public Ex_SWifiAp( byte[] ssid, byte mode, byte enctype, byte signal, byte status ) {
        // An ssid longer than 32 bytes makes System.arraycopy throw; a shorter one leaves the
        // remaining bytes zero.
        System.arraycopy(ssid, 0, this.ssid, 0, ssid.length);
        this.mode = mode;
        this.enctype = enctype;
        this.signal = signal;
        this.status = status;
    }

    /**
     * Get security description , {"Invalid", "None", "WEP", "WPA AES", "WPA TKIP","WPA2 AES", "WPA2 TKIP", "Unknow"}
     * @return  Security description
     */
    public String getSecurity() {
        // Codes 3 to 6 map in pairs: 3 is WPA TKIP, 4 WPA AES, 5 WPA2 TKIP, 6 WPA2 AES. Any value
        // outside 0 to 6 gives "Unknow".
        return this.enctype == 0 ? "Invalid" :
                this.enctype == 1 ? "None" :
                        this.enctype == 2 ? "WEP" :
                                this.enctype == 6 ? "WPA2 AES" :
                                        this.enctype == 5 ? "WPA2 TKIP" :
                                                this.enctype == 4 ? "WPA AES" :
                                                        this.enctype == 3 ? "WPA TKIP" : "Unknow";
    }

    /**
     * Get Hex value of signal level
     * @return  signal level
     */
    public int getSignal() {return this.signal;}

    /**
     * Get SSID in String format
     * @return  String of SSID
     */
    public String getSsid() {return  new String(this.ssid).trim();}

    /**
     * Reads from offset up to the first 0 byte or the end of the array; an offset of 32 or more
     * gives "".
     */
    public String getStringOfSSID ( int offset ) {
        if ( offset < 0 ) return "";
        StringBuilder sb = new StringBuilder();
        int test = offset;
        while ( ( test < ssid.length ) && (ssid[test] != 0) ) sb.append( (char)ssid[test++] );
        return sb.toString();
    }

}
