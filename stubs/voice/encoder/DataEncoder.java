// Stand-in for the sound-wave Wi-Fi SDK's encoder (voice.*, served by no registry). A message is
// a type byte and its fields: type 1 = SSID Wi-Fi: SSID length, SSID, password (UTF-8).
package voice.encoder;

import java.nio.charset.StandardCharsets;

public class DataEncoder {

    public static byte[] encodeSSIDWiFi(String ssid, String pwd) {
        byte[] s = ssid.getBytes(StandardCharsets.UTF_8);
        byte[] p = pwd.getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[2 + s.length + p.length];
        data[0] = 1;
        data[1] = (byte) s.length;
        System.arraycopy(s, 0, data, 2, s.length);
        System.arraycopy(p, 0, data, 2 + s.length, p.length);
        return data;
    }
}
