/*
 * Holds one process-wide gateway ID, SSID and password so wizard screens can pass them along.
 * WifiSettingsFragment writes the SSID and password, and SoundWifiConfigFragment reads them in
 * onCreate. Each field stays null until its setter runs.
 */
package com.pelvavik.wizard;

/**
 * 存储ssid和password的单例类
 *
 */
public class WifiCredentialStore {
    private static WifiCredentialStore instance;

    private String gatewayId;
    private String ssid;
    private String password;

    // 私有化构造函数
    private WifiCredentialStore() {}

    // Double-Checked Singleton 单例模式
    public static WifiCredentialStore getInstance() {
        // The lock is taken only while instance is still null. The second check inside stops two
        // threads that both saw null from creating two stores.
        if (instance == null) {
            synchronized (WifiCredentialStore.class) {
                if (instance == null) {
                    instance = new WifiCredentialStore();
                }
            }
        }
        return instance;
    }

    public String getGatewayId() {
        return gatewayId;
    }

    public void setGatewayId(String gatewayId) {
        this.gatewayId = gatewayId;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
