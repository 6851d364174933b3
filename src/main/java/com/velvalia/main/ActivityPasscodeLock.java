/*
 * Runs PIN entry through one hidden EditText whose TextWatcher copies its length into four mask
 * boxes and, at four characters, passes the PIN to onPinEntered. onPinEntered keeps the first
 * entry in firstPin and saves only when a second entry matches it. restartEntry resets that state
 * whenever the lock box changes or the entries differ. Ticking the box only enables entry, and
 * nothing is stored until two matching entries are made.
 */
package com.velvalia.main;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lorsatec.sdk.general.PinCodeManager;
import com.luda.farmcam.R;

/**
 * Turns the start-up PIN lock on or off. With the box ticked, a four-digit PIN is typed twice and
 * stored through PinCodeManager; clearing the box removes the stored PIN.
 */
public class ActivityPasscodeLock extends Activity {
    private final PinCodeManager pinCodeManager = new PinCodeManager();
    /**
     * The length of this array sets the PIN length used by the watcher, so four boxes mean a
     * four-digit PIN.
     */
    private final EditText[] pinBoxes = new EditText[4];
    private EditText pinHiddenEdit;
    private TextView tipsText;
    private CheckBox lockCheck;
    /** The first entry of a new PIN, null until it is typed. */
    private String firstPin = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.passcodelock);
        lockCheck = (CheckBox) findViewById(R.id.passlock_chk);
        tipsText = (TextView) findViewById(R.id.passlock_tips);
        pinHiddenEdit = (EditText) findViewById(R.id.passlock_editTextHide);
        pinBoxes[0] = (EditText) findViewById(R.id.passlock_editText1);
        pinBoxes[1] = (EditText) findViewById(R.id.passlock_editText2);
        pinBoxes[2] = (EditText) findViewById(R.id.passlock_editText3);
        pinBoxes[3] = (EditText) findViewById(R.id.passlock_editText4);
        Button backButton = (Button) findViewById(R.id.passlock_back);
        backButton.setOnClickListener(v -> finish());

        // The stored state is set before the listener is attached, so this first setChecked
        // neither clears the PIN nor restarts entry.
        lockCheck.setChecked(pinCodeManager.isLockWhenStarting(this));
        lockCheck.setOnCheckedChangeListener((button, checked) -> {
            if (!checked) {
                pinCodeManager.clearPinCode(this);
            }
            // The entry restarts in both directions: after unticking it disables input, and after
            // ticking it asks for a new PIN.
            restartEntry();
        });
        pinHiddenEdit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // Each typed digit shows as a mask in the next box; the fourth ends the entry.
                for (int i = 0; i < pinBoxes.length; i++) {
                    // The digits themselves never appear in the boxes. After "37", boxes 0 and 1
                    // show the mask "0" and boxes 2 and 3 are empty.
                    pinBoxes[i].setText(i < s.length() ? "0" : "");
                }
                if (s.length() >= pinBoxes.length) {
                    // Only the first four characters count, so pasted "12345" becomes "1234".
                    onPinEntered(s.toString().substring(0, pinBoxes.length));
                }
            }
        });
        restartEntry();
    }

    private void onPinEntered(String pin) {
        if (firstPin == null) {
            firstPin = pin;
            // Clearing the field runs the watcher again with empty text, which blanks the boxes
            // without calling onPinEntered.
            pinHiddenEdit.setText("");
            tipsText.setText(R.string.pin_lock_confirm_new);
        } else if (firstPin.equals(pin)) {
            pinCodeManager.setPinCode(this, pin);
            ToastUtil.show(this, getString(R.string.pin_lock_saved));
            finish();
        } else {
            ToastUtil.show(this, getString(R.string.pin_lock_not_match));
            // A mismatch drops firstPin as well, so both entries must be typed again.
            restartEntry();
        }
    }

    private void restartEntry() {
        firstPin = null;
        pinHiddenEdit.setText("");
        // While the box is unticked the field is disabled, so no PIN can be entered.
        pinHiddenEdit.setEnabled(lockCheck.isChecked());
        tipsText.setText(lockCheck.isChecked() ? R.string.pin_lock_enter_new : R.string.pin_lock_off);
        if (lockCheck.isChecked()) {
            pinHiddenEdit.requestFocus();
        }
    }
}
