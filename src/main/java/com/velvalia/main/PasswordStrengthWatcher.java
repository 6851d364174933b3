/*
 * Rates a password while it is typed and shows the rating in a TextView and a ProgressBar. After
 * each edit, afterTextChanged() scores the whole text from 0 to 5 with scorePassword(), maps the
 * score to a label, a bar level from 0 to 3 and a colour, and applyStrengthColor() paints the bar
 * either by tint list or by swapping its drawable, depending on the platform level. The other two
 * TextWatcher callbacks do nothing.
 */
package com.velvalia.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.luda.farmcam.R;

public class PasswordStrengthWatcher implements TextWatcher {
    Context context = null;
    ProgressBar strengthBar = null;
    TextView strengthText = null;

    public PasswordStrengthWatcher(Context ctx, TextView textView, ProgressBar bar) {
        this.context = ctx;
        this.strengthText = textView;
        this.strengthBar = bar;
    }

    /**
     * One point each for being non-empty, having 8 or more characters, and holding at least one
     * digit, one uppercase and one lowercase letter, so the range is 0 to 5 and only the empty
     * string scores 0.
     */
    public int scorePassword(String pwd) {
        int score = 0;
        if (pwd.length() > 0) {
            score = 1;
        }
        if (pwd.length() >= 8) {
            score++;
        }
        int i = pwd.length();
        // Each of the three loops scans from the end and stops at the first hit, so a character
        // class adds at most one point however often it appears.
        while (true) {
            i--;
            if (i < 0) {
                break;
            } else if (Character.isDigit(pwd.charAt(i))) {
                score++;
                break;
            }
        }
        i = pwd.length();
        while (true) {
            i--;
            if (i < 0) {
                break;
            } else if (Character.isUpperCase(pwd.charAt(i))) {
                score++;
                break;
            }
        }
        i = pwd.length();
        while (true) {
            i--;
            if (i >= 0) {
                if (Character.isLowerCase(pwd.charAt(i))) {
                    score++;
                    break;
                }
            } else {
                break;
            }
        }
        return score;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // abc12345 scores 1, plus 1 for length, 1 for a digit and 1 for lowercase, giving 4, the
        // middle label and bar level 2; one uppercase letter more reaches 5.
        int score = scorePassword(s.toString());
        if (score == 5) {
            this.strengthText.setText(R.string.strong);
            this.strengthText.setTextColor(-16777216);
            this.strengthBar.setProgress(3);
            applyStrengthColor(R.color.green);
        } else if (score == 4) {
            this.strengthText.setText(R.string.reasonable);
            this.strengthText.setTextColor(-16777216);
            this.strengthBar.setProgress(2);
            applyStrengthColor(R.color.orange);
        } else if (score > 0 && score < 4) {
            this.strengthText.setText(R.string.weak);
            this.strengthText.setTextColor(-16777216);
            this.strengthBar.setProgress(1);
            applyStrengthColor(R.color.red);
        } else if (score == 0) {
            this.strengthText.setText(R.string.invalid);
            this.strengthText.setTextColor(this.context.getResources().getColor(R.color.red));
            this.strengthBar.setProgress(0);
        }
    }

    @SuppressLint({"NewApi"})
    private void applyStrengthColor(int color) {
        if (Build.VERSION.SDK_INT >= 21) {
            this.strengthBar.setProgressTintList(ColorStateList.valueOf(this.context.getResources().getColor(color)));
            return;
        }
        // Older platforms have no tint support, so swap the drawable and keep its bounds
        Resources res = this.context.getResources();
        Rect b = this.strengthBar.getProgressDrawable().getBounds();
        // A colour id other than the three handled leaves the drawable as it is, and its own
        // bounds are then set back on it.
        switch (color) {
            case R.color.green:
                this.strengthBar.setProgressDrawable(res.getDrawable(R.drawable.progressbar_green));
                break;
            case R.color.orange:
                this.strengthBar.setProgressDrawable(res.getDrawable(R.drawable.progressbar_orange));
                break;
            case R.color.red:
                this.strengthBar.setProgressDrawable(res.getDrawable(R.drawable.progressbar_red));
                break;
        }
        this.strengthBar.getProgressDrawable().setBounds(b);
    }
}
