package common.view.password;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;

import com.luda.farmcam.R;

/**
 * Rates a new password. Below 8 characters, or with only one kind of character (digits, upper
 * case, lower case, others), it is weak; two kinds make it medium and three or more strong. A
 * weak password is not accepted.
 */
public class PasswordStrengthChecker {

    static final int WEAK = 1;
    static final int MEDIUM = 2;
    static final int STRONG = 3;

    int strength(String password) {
        if (password.length() < 8) {
            return WEAK;
        }
        boolean digit = false, upper = false, lower = false, other = false;
        for (char c : password.toCharArray()) {
            if (Character.isDigit(c)) digit = true;
            else if (Character.isUpperCase(c)) upper = true;
            else if (Character.isLowerCase(c)) lower = true;
            else other = true;
        }
        int kinds = (digit ? 1 : 0) + (upper ? 1 : 0) + (lower ? 1 : 0) + (other ? 1 : 0);
        return kinds >= 3 ? STRONG : kinds == 2 ? MEDIUM : WEAK;
    }

    public boolean isValid(String password) {
        return strength(password) >= MEDIUM;
    }

    /**
     * Keeps the icon on the strength of the field's text; an empty field hides it.
     */
    public TextWatcher createStrengthWatcher(Context context, ImageView icon) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    icon.setVisibility(View.GONE);
                    return;
                }
                int level = strength(s.toString());
                icon.setImageDrawable(context.getDrawable(level == STRONG ? R.drawable.password_strength_strong
                        : level == MEDIUM ? R.drawable.password_strength_medium : R.drawable.password_strength_weak));
                icon.setVisibility(View.VISIBLE);
            }
        };
    }
}
