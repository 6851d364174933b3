/*
 * Prompts for the admin password, optionally with an auto-login checkbox, and hands the trimmed
 * entry and the auto-login choice to an OnAuthListener when OK is pressed with non-empty input.
 * The chained setters must run before create() builds the view. The checkbox refuses to stay
 * checked while the field is empty or equals the default password, toggling itself back off and
 * showing a message.
 */
package com.velvalia.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.luda.farmcam.R;

public class AuthAdminPasswordDialog extends MessageDialog {

    /**
     * Decides whether the checkbox is shown, whether its rules are wired and whether its state is
     * reported; create() and the OK handler both read it.
     */
    private boolean checkAutoLogin = false;
    /**
     * An entry equal to this value cannot be combined with auto-login.
     */
    private String defaultPassword = "";
    private String inputPassword = "";
    private OnAuthListener listener;

    public AuthAdminPasswordDialog(Context context) {
        super(context);
    }

    public AuthAdminPasswordDialog setDefaultPassword(String pwd) {
        this.defaultPassword = pwd;
        return this;
    }

    public AuthAdminPasswordDialog setShowAutoLogin(boolean checkAutoLogin) {
        this.checkAutoLogin = checkAutoLogin;
        return this;
    }

    public AuthAdminPasswordDialog setOnAuthListener(OnAuthListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    @SuppressLint("InflateParams")
    public AuthAdminPasswordDialog create() {
        View view = getLayoutInflater().inflate(R.layout.auth_admin_passwd, null);
        final EditText edtPassword = (EditText) view.findViewById(R.id.edtAdminPassword);
        // This local shadows the boolean field, which is reached through
        // AuthAdminPasswordDialog.this.
        final CheckBox checkAutoLogin = (CheckBox) view.findViewById(R.id.check_auto_login);
        checkAutoLogin.setVisibility(this.checkAutoLogin ? View.VISIBLE : View.GONE);

        if(this.checkAutoLogin) {
            // The checks run only on the change to checked. The toggle() back to unchecked calls
            // this listener again with b false, which does nothing.
            checkAutoLogin.setOnCheckedChangeListener((compoundButton, b) -> {

                if(b){
                    // The field is read at the moment of checking, not again when OK is pressed.
                    inputPassword = edtPassword.getText().toString().trim();

                    if(inputPassword.isEmpty()){
                        Toast.makeText(context,context.getString(R.string.toast_all_field_can_not_empty),Toast.LENGTH_SHORT).show();
                        checkAutoLogin.toggle();
                    }else if(inputPassword.equals(AuthAdminPasswordDialog.this.defaultPassword)){
                        Toast.makeText(context,context.getString(R.string.cannot_use_default_password_for_auto_login),Toast.LENGTH_SHORT).show();
                        checkAutoLogin.toggle();
                    }
                }
            });
        }

        setView(view);
        setPositiveButton(context.getString(R.string.btn_ok), v -> {
            // Trimmed, so whitespace-only input counts as empty and the dialog is not dismissed.
            inputPassword = edtPassword.getText().toString().trim();
            if(!inputPassword.isEmpty()) {
                if(listener != null) {
                    // Auto-login is reported as true only if the checkbox was enabled for this
                    // dialog and is currently checked.
                    listener.onAuthenticated(inputPassword, AuthAdminPasswordDialog.this.checkAutoLogin && checkAutoLogin.isChecked());
                }
                dismiss();
            }else{
                Toast.makeText(context,context.getString(R.string.toast_all_field_can_not_empty),Toast.LENGTH_SHORT).show();
            }
        }, false);
        setNegativeButton(context.getString(R.string.btn_cancel), v -> dismiss());
        super.create();
        return this;
    }

    public interface OnAuthListener {
        void onAuthenticated(String password, boolean autoLogin);
    }

}
