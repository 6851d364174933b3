// Stand-in for the sound-wave Wi-Fi SDK's result type (voice.*, served by no registry): Wi-Fi
// settings given by the access point's MAC address.
package voice;

public class WiFiInfo {
    public byte[] mac;
    public String pwd;
}
