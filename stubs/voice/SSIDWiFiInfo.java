// Stand-in for the sound-wave Wi-Fi SDK's result type (voice.*, served by no registry): Wi-Fi
// settings given by SSID.
package voice;

public class SSIDWiFiInfo {
    public String ssid;
    public String pwd;
}
