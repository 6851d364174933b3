/*
 * Plain JUnit checks of two id validators: DeviceIdChecker takes the dashed 4-6-5 upper-case form
 * and returns false for null, a 5-digit middle group or lower case, while DidChecker takes a typed
 * id without dashes in any case, and its encode adds them, e.g. "abcd123456efghi" becomes
 * "ABCD-123456-EFGHI".
 */
package com.velvalia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeviceIdCheckerTest {

    @Test
    public void acceptsWellFormedDidAndRefusesMalformed() {
        DeviceIdChecker checker = new DeviceIdChecker();
        assertTrue(checker.isValidDid("ABCD-123456-EFGHI"));
        assertFalse(checker.isSupported("ABCD-12345-EFGHI"));
        assertFalse(checker.isValidId("abcd-123456-efghi"));
        assertFalse(checker.isValidDid(null));
    }

    @Test
    public void didCheckerTakesTypedDidWithoutDashes() {
        DidChecker checker = new DidChecker();
        assertTrue(checker.isValid("abcd123456efghi"));
        assertEquals("ABCD-123456-EFGHI", checker.encode("abcd123456efghi".getBytes()));
        // A digit in the last group of letters is refused.
        assertFalse(checker.isValid("ABCD-123456-EFGH1"));
    }
}
