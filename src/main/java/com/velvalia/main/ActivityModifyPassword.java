/*
 * Collects the old, new and confirm passwords, checks them locally, and returns them to the caller
 * with the device id and password type from the starting intent. Save checks in order that no
 * field is empty, that the new password differs from the old, that new equals confirm, and that
 * PasswordStrengthChecker accepts both. The first failure shows a toast or a failure dialog and
 * returns with no result. The new and confirm fields each have a strength watcher driving an icon,
 * and an eye toggle that flips a flag and reapplies visibility through PasswordVisibilityHelper.
 */
package com.velvalia.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import common.view.password.PasswordStrengthChecker;
import common.view.password.PasswordVisibilityHelper;

import com.luda.farmcam.R;

public class ActivityModifyPassword extends Activity {
	/**
	 * Set to this activity in onCreate; the listeners use it for toasts, dialogs and visibility
	 * changes.
	 */
	private Context context = null;
	private TextView titleText;
	private EditText oldPasswordEdit;
	private EditText newPasswordEdit;
	private EditText confirmPasswordEdit;
	private ImageView newPasswordStrengthIcon;
	private ImageView confirmPasswordStrengthIcon;
	private ImageView newPasswordToggle;
	private ImageView confirmPasswordToggle;
	private Button saveButton;
	private ImageButton backButton;

	private boolean newPasswordVisible = false;
	private boolean confirmPasswordVisible = false;
	/**
	 * Overwritten in onCreate with the intent extra, which defaults to false.
	 */
	private boolean changeDefaultPassword = true;
	/**
	 * 1001 selects the admin-password title and any other value the device-password title; the
	 * value is returned unchanged.
	 */
	private int passwordType = 1001;
	/**
	 * -1 when the caller passes no id; returned unchanged in the result.
	 */
	private int deviceId = -1;

	private PasswordStrengthChecker passwordChecker = new PasswordStrengthChecker();
	
	View.OnClickListener newPasswordToggleListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			newPasswordVisible = !newPasswordVisible;
			setPasswordVisible(context, newPasswordVisible, newPasswordEdit, newPasswordToggle);
		}
	};
	
	View.OnClickListener confirmPasswordToggleListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			confirmPasswordVisible = !confirmPasswordVisible;
			setPasswordVisible(context, confirmPasswordVisible, confirmPasswordEdit, confirmPasswordToggle);
		}
	};

	//点击修改-保存
	View.OnClickListener saveListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String oldPassword = oldPasswordEdit.getText().toString();
			String newPassword = newPasswordEdit.getText().toString();
			String confirmPassword = confirmPasswordEdit.getText().toString();

			if (oldPassword.length() == 0 || newPassword.length() == 0 || confirmPassword.length() == 0) {
				Toast.makeText(context, R.string.tips_all_field_can_not_empty, Toast.LENGTH_SHORT).show();
				return;
			}
			// Exact, case-sensitive comparison: "Abc" and "abc" count as different.
			if(newPassword.equals(oldPassword)){
				Toast.makeText(context, R.string.tips_new_passwords_the_same_as_old, Toast.LENGTH_SHORT).show();
				return;
			} else {
				if (!newPassword.equals(confirmPassword)) {
					Toast.makeText(context, R.string.toast_new_and_confirm_psw_not_match, Toast.LENGTH_SHORT).show();
					return;
				}else if(!passwordChecker.isValid(newPassword)){
					showPasswordFailDialog();
					return;
				}else if(!passwordChecker.isValid(confirmPassword)){
					showPasswordFailDialog();
					return;
				}
			}
			// Reached only after every check passes; the caller receives the old and new passwords
			// as plain string extras.
			Intent intent = new Intent();
			intent.putExtra("deviceId", deviceId);
			intent.putExtra("passwordType", passwordType);

			intent.putExtra("oldPwd", oldPassword);
			intent.putExtra("newPwd", newPassword);
			ActivityModifyPassword.this.setResult(Activity.RESULT_OK, intent);
			ActivityModifyPassword.this.finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context =ActivityModifyPassword.this;

		Intent inL = getIntent();
		deviceId = inL.getIntExtra("deviceId", -1);
		passwordType = inL.getIntExtra("passwordType", 1001);

		changeDefaultPassword = inL.getBooleanExtra("changeDefaultPassword", false);

		initViews();
		setupViews();
	}

	private void showPasswordFailDialog(){
        // createDialog has already shown the dialog; a null return means its window could not be
        // shown, and then nothing more happens.
        AlertDialog alertDialog =createDialog(context, R.layout.wizard_setup_password_fail_dialog,
        		3, true);
        if (alertDialog == null) {
        	return;
        }
        ((Button)alertDialog.findViewById(R.id.btn_pwd_fail_ok)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
	}
	
	private void initViews(){
		setContentView(R.layout.activity_modify_passwd);
		titleText = (TextView)findViewById(R.id.tvTitle);
		oldPasswordEdit = (EditText)findViewById(R.id.edtOldPassword);
		newPasswordEdit = (EditText)findViewById(R.id.edtNewPassword);
		confirmPasswordEdit = (EditText)findViewById(R.id.edtConfirmPassword);
		newPasswordStrengthIcon = (ImageView) findViewById(R.id.ivNewPasswordStrength);
		confirmPasswordStrengthIcon = (ImageView) findViewById(R.id.ivConfirmPasswordStrength);
		newPasswordToggle = (ImageView)findViewById(R.id.ivNewPassword);
		confirmPasswordToggle = (ImageView)findViewById(R.id.ivConfirmPassword);
		saveButton = (Button)findViewById(R.id.advModifyPwdBtnSave);
		backButton = (ImageButton)findViewById(R.id.btnBack);
	}
	
	private void setupViews(){
		// 1001: admin password
		if (passwordType == 1001) {
			titleText.setText(getString(R.string.dialog_ModifyAdminPasswd));
		} else {
			titleText.setText(getString(R.string.dialog_ModifyDevPasswd));
		}

		if (changeDefaultPassword){
			// The old field is prefilled with the default password and disabled, so it passes the
			// empty check without user input.
			oldPasswordEdit.setText(getResources().getString(R.string.device_default_security_psw));
			oldPasswordEdit.setEnabled(false);
		}
		newPasswordEdit.addTextChangedListener(passwordChecker.createStrengthWatcher(context, newPasswordStrengthIcon) );
		confirmPasswordEdit.addTextChangedListener(passwordChecker.createStrengthWatcher(context, confirmPasswordStrengthIcon));
		newPasswordToggle.setOnClickListener(newPasswordToggleListener);
		confirmPasswordToggle.setOnClickListener(confirmPasswordToggleListener);
		saveButton.setOnClickListener(saveListener);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// Applies the starting hidden state to both fields before the user touches a toggle.
		setPasswordVisible(context, newPasswordVisible, newPasswordEdit, newPasswordToggle);
		setPasswordVisible(context, confirmPasswordVisible, confirmPasswordEdit, confirmPasswordToggle);
	}

	private void setPasswordVisible(Context context, boolean visible, EditText edit, ImageView toggle) {
		PasswordVisibilityHelper.applyVisibility(context, visible, edit, toggle, R.drawable.btn_show_wizard, R.drawable.btn_unshow_wizard);
	}
	
	public AlertDialog createDialog(Context context, int layoutId, int style,
            boolean transparentBackground) {
        AlertDialog dialog = null;
        try {
            // The second Builder argument is the theme. show() comes first so that the following
            // setContentView replaces the standard alert layout with layoutId.
            dialog = new AlertDialog.Builder(context, style).create();
            dialog.show();
            if (layoutId > 0)
                dialog.setContentView(layoutId);
            // A fully transparent colour, so only the layout's own background is drawn.
            if (transparentBackground && dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
            }
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
            dialog = null;
        }
        return dialog;
    }
}
