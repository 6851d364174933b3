/*
 * Checks MessageDialog's positive button on a bare Activity host: by default a click runs the
 * listener and closes the dialog, setAutoDismiss(false) keeps it open, and a button added with
 * addPositiveButton keeps it open without that call.
 */
package com.velvalia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.luda.farmcam.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageDialogTest {

    private Activity activity;
    /**
     * Counts listener runs across both dialogs of a test; JUnit creates a new test instance per
     * method, so it starts at 0 in each.
     */
    private int clicks;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void clickPositive(MessageDialog dialog) {
        // The button lives in the dialog's own window, so it is found through that window's decor
        // view, not the activity's.
        dialog.getWindow().getDecorView().findViewById(R.id.message_dialog_positive).performClick();
    }

    @Test
    public void positiveButtonRunsListenerAndDismisses() {
        MessageDialog dialog = new MessageDialog(activity);
        dialog.setMessage("Delete?");
        dialog.setPositiveButton("OK", v -> clicks++);
        // show() returns the dialog, so its state is checked on the same line.
        assertTrue(dialog.show().isShowing());

        clickPositive(dialog);

        assertEquals(1, clicks);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void positiveButtonKeepsDialogWhenAutoDismissIsOff() {
        MessageDialog dialog = new MessageDialog(activity);
        dialog.setAutoDismiss(false);
        dialog.setPositiveButton("OK", v -> clicks++);
        dialog.show();
        clickPositive(dialog);
        assertTrue(dialog.isShowing());

        // The per-button flag wins over the dialog's: add* buttons never close by themselves.
        MessageDialog other = new MessageDialog(activity);
        other.addPositiveButton("OK", v -> clicks++);
        other.show();
        clickPositive(other);

        // One click from each dialog.
        assertEquals(2, clicks);
        assertTrue(other.isShowing());
    }
}
