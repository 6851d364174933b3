/*
 * Swaps a field between plain and masked text and shows the icon resource that matches the new
 * state.
 */
package common.view.password;

import android.content.Context;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.ImageView;

/**
 * Shows or masks a password field and sets its toggle icon to match.
 */
public class PasswordVisibilityHelper {

    public static void applyVisibility(Context context, boolean visible, EditText edit, ImageView toggle,
                                       int showIconRes, int hideIconRes) {
        edit.setTransformationMethod(visible ? HideReturnsTransformationMethod.getInstance()
                : PasswordTransformationMethod.getInstance());
        // Puts the cursor back at the end of the text after the transformation swap.
        edit.setSelection(edit.getText().length());
        toggle.setImageDrawable(context.getDrawable(visible ? showIconRes : hideIconRes));
    }
}
