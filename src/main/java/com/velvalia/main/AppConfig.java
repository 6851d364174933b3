package com.velvalia.main;

/**
 * Process-wide switches. All start off; the screens flip fpsMode and sessionInfoEnabled with their
 * hidden taps.
 */
public class AppConfig {

    /** The LAN search dialog lists every device, not only those DeviceIdChecker supports. */
    public static boolean acceptAllDevices = false;

    /** The wizard accepts any DID found by the LAN search. */
    public static boolean enabled = false;

    /** A DID typed by hand is saved without the format check. */
    public static boolean skipDidCheck = false;

    /** Playback shows the frame rate instead of the session information. */
    public static boolean fpsMode = false;

    /** Live view shows the session information. */
    public static boolean sessionInfoEnabled = false;
}
