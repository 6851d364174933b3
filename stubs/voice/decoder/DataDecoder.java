// Stand-in for the sound-wave Wi-Fi SDK's decoder (voice.*, served by no registry). Its input is
// the bytes of the recognizer's hex text; the first byte of the message is its type: 0 = Wi-Fi by
// MAC (6 bytes MAC, password), 1 = SSID Wi-Fi (SSID length, SSID, password), 3 = text.
package voice.decoder;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import voice.SSIDWiFiInfo;
import voice.WiFiInfo;

public class DataDecoder {

    private static byte[] message(byte[] hex) {
        byte[] data = new byte[hex.length / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(new String(hex, i * 2, 2, StandardCharsets.US_ASCII), 16);
        }
        return data;
    }

    private static String text(byte[] data, int from) {
        return new String(data, from, data.length - from, StandardCharsets.UTF_8);
    }

    public static int decodeInfoType(byte[] hex) {
        byte[] data = message(hex);
        return data.length == 0 ? -1 : data[0];
    }

    /** status is the recognizer's result; only 0 comes with a message. */
    public static SSIDWiFiInfo decodeSSIDWiFi(int status, byte[] hex) {
        byte[] data = message(hex);
        int length = data[1] & 0xFF;
        SSIDWiFiInfo info = new SSIDWiFiInfo();
        info.ssid = new String(data, 2, length, StandardCharsets.UTF_8);
        info.pwd = text(data, 2 + length);
        return info;
    }

    public static WiFiInfo decodeWiFi(int status, byte[] hex) {
        byte[] data = message(hex);
        WiFiInfo info = new WiFiInfo();
        info.mac = Arrays.copyOfRange(data, 1, 7);
        info.pwd = text(data, 7);
        return info;
    }

    public static String decodeString(int status, byte[] hex) {
        return text(message(hex), 1);
    }
}
