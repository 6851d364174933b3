package com.velvalia.main;

import java.util.regex.Pattern;

/**
 * Checks a device ID (DID) against the format the app reads: four letters, six digits and five
 * letters, joined by dashes, for example "ABCD-123456-EFGHI".
 */
public class DeviceIdChecker {

    private static final Pattern DID_FORMAT = Pattern.compile("[A-Z]{4}-[0-9]{6}-[A-Z]{5}");

    public boolean isSupported(String did) {
        return did != null && DID_FORMAT.matcher(did).matches();
    }

    public boolean isValidDid(String did) {
        return isSupported(did);
    }

    public boolean isValidId(String did) {
        return isSupported(did);
    }
}
