package com.velvalia.main;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Checks a DID that a person typed or scanned, and brings it to the stored form: upper case, with
 * the dashes of DeviceIdChecker's format. "abcd123456efghi" becomes "ABCD-123456-EFGHI".
 */
public class DidChecker {

    public boolean isValid(String did) {
        return did != null && new DeviceIdChecker().isSupported(encode(did.getBytes(StandardCharsets.UTF_8)));
    }

    public String encode(byte[] did) {
        String text = new String(did, StandardCharsets.UTF_8).trim().toUpperCase(Locale.US);
        String plain = text.replace("-", "");
        if (plain.length() != 15) {
            return text;
        }
        return plain.substring(0, 4) + "-" + plain.substring(4, 10) + "-" + plain.substring(10);
    }
}
