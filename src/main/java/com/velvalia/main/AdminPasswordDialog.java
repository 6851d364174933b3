/*
 * Builds a dialog for changing the admin password or the security code, in one of three layouts
 * chosen by the PasswordDialogType given to the constructor. Callers chain the setters and then
 * call create(), which inflates the layout, wires the hint, strength and visibility widgets, and
 * installs an OK handler. That handler validates the three fields and, only when every check
 * passes, reports the old and new values to the PasswordChangeListener before dismissing. Options
 * that create() reads must be set before it runs, while the listener is read only when OK is
 * pressed or the dialog closes.
 */
package com.velvalia.main;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.luda.farmcam.R;

import common.view.password.PasswordStrengthChecker;
import common.view.password.PasswordVisibilityHelper;

public class AdminPasswordDialog extends MessageDialog {

    /**
     * ADMIN_ and SECURITY_CODE_ pairs share layouts and differ in titles, hints and validation.
     * DEFAULT uses a separate layout per kind, JUDGMENT1 uses the device layout with a strength
     * bar, and JUDGMENT2 uses a layout with show/hide toggles and strength icons.
     */
    public enum PasswordDialogType {
        ADMIN_DEFAULT,
        ADMIN_JUDGMENT1,
        ADMIN_JUDGMENT2,
        SECURITY_CODE_DEFAULT,
        SECURITY_CODE_JUDGMENT1,
        SECURITY_CODE_JUDGMENT2
    }

    /**
     * When true, create() fills the old-password field with the device default string and disables
     * it. For the DEFAULT types it also hides the old-password row.
     */
    private boolean defaultOldPassword = true;
    private PasswordDialogType passwordType;
    private PasswordChangeListener passwordChangeListener;

    /**
     * Current show/hide state of the new and confirm fields in the JUDGMENT2 layout. The eye icons
     * flip these flags, and updateVisibilityIcon applies them.
     */
    private boolean showNewPassword = false;
    /**
     * Read only by the JUDGMENT2 branch. The DEFAULT branches hide that row based on
     * defaultOldPassword instead.
     */
    private boolean showOldPasswordLayout = true;       // 显示输入原密码的布局
    private boolean showConfirmPassword = false;
    /**
     * No code shown here assigns this, so the judgment-condition row in the DEFAULT layouts is
     * always hidden.
     */
    private boolean showJudgmentCondition = false;


    /**
     * A null type makes create() skip all custom setup and build the plain parent dialog.
     */
    public AdminPasswordDialog(Context context, PasswordDialogType passwordType) {
        super(context);
        this.passwordType = passwordType;
    }

    public AdminPasswordDialog setDefaultOldPassword(boolean defaultOldPassword) {
        this.defaultOldPassword = defaultOldPassword;
        return this;
    }

    public AdminPasswordDialog setShowOldPasswordLayout(boolean showOldPasswordLayout){
        this.showOldPasswordLayout = showOldPasswordLayout;
        return this;
    }

    @Override
    public AdminPasswordDialog create() {

        // Only the JUDGMENT2 branch uses this checker. JUDGMENT1 attaches a
        // PasswordStrengthWatcher instead.
        final PasswordStrengthChecker strengthChecker = new PasswordStrengthChecker();
        View view;
        final EditText edtOld;
        final EditText edtNew;
        final EditText edtConfirm;

        // 未指定类型时直接创建默认对话框
        if (passwordType == null) {
            super.create();
            return this;
        }

        // Each handled branch assigns view and the three EditText locals that the shared OK
        // handler below captures. The default branch returns early because it assigns none of
        // them.
        switch (passwordType) {
            case ADMIN_DEFAULT:
                view = View.inflate(context, R.layout.modify_admin_passwd, null);
                edtOld = (EditText) view.findViewById(R.id.edtOldPassword);
                edtNew = (EditText) view.findViewById(R.id.edtNewPassword);
                edtConfirm = (EditText) view.findViewById(R.id.edtConfirmPassword);
                ViewGroup layoutOldPassword = (ViewGroup) view.findViewById(R.id.layoutOldPassword);
                setTitle(context.getString(R.string.dialog_ModifyAdminPasswd));
                // The old field keeps the default string even while its row is hidden, so it is
                // non-empty for validation and is passed to the listener as the old password.
                if (defaultOldPassword) {
                    edtOld.setText(R.string.device_default_security_psw);
                    edtOld.setEnabled(false);
                    layoutOldPassword.setVisibility(View.GONE);
                }
                view.findViewById(R.id.linoutPasswordJudgmentCondition).setVisibility(showJudgmentCondition ? View.VISIBLE : View.GONE);
                setNegativeButton(context.getString(R.string.btn_cancel), null);
                break;

            case SECURITY_CODE_DEFAULT:
                view = View.inflate(context, R.layout.modify_dev_passwd, null);
                edtOld = (EditText) view.findViewById(R.id.edtOldPassword);
                edtNew = (EditText) view.findViewById(R.id.edtNewPassword);
                edtConfirm = (EditText) view.findViewById(R.id.edtConfirmPassword);
                ViewGroup layoutOldPassword2 = (ViewGroup) view.findViewById(R.id.layoutOldPassword);
                setTitle(context.getString(R.string.dialog_ModifyDevPasswd));
                if (defaultOldPassword) {
                    edtOld.setText(R.string.device_default_security_psw);
                    edtOld.setEnabled(false);
                    layoutOldPassword2.setVisibility(View.GONE);
                }
                view.findViewById(R.id.linoutPasswordJudgmentCondition).setVisibility(showJudgmentCondition ? View.VISIBLE : View.GONE);
                setNegativeButton(context.getString(R.string.btn_cancel), null);
                break;

            case ADMIN_JUDGMENT1:
            case SECURITY_CODE_JUDGMENT1:
                view = View.inflate(context, R.layout.modify_dev_passwd, null);
                edtOld = (EditText) view.findViewById(R.id.edtOldPassword);
                edtNew = (EditText) view.findViewById(R.id.edtNewPassword);
                edtConfirm = (EditText) view.findViewById(R.id.edtConfirmPassword);
                ProgressBar pgbPasswordSafety = (ProgressBar) view.findViewById(R.id.pgbPasswordSafety);
                TextView txvPasswordStatus = (TextView) view.findViewById(R.id.txvPasswordStatus);

                // Both JUDGMENT1 types share the device layout; only the title and the three hints
                // differ between them.
                if (passwordType == PasswordDialogType.ADMIN_JUDGMENT1) {
                    setTitle(context.getString(R.string.setup_new_admin_password_now));

                    edtOld.setHint(R.string.txtAdminOldPassword);
                    edtNew.setHint(R.string.txtAdminNewPassword);
                    edtConfirm.setHint(R.string.txtAdminConfirmPassword);
                } else {
                    setTitle(context.getString(R.string.setup_new_security_code_now));

                    edtOld.setHint(R.string.old_security_code);
                    edtNew.setHint(R.string.new_security_code);
                    edtConfirm.setHint(R.string.confirm_security_code);
                }
                // The bar's range is 0 to 3. The watcher receives the bar and the status text view
                // and is driven by each change to the new-password field.
                pgbPasswordSafety.setMax(3);
                edtNew.addTextChangedListener(new PasswordStrengthWatcher(getLayoutInflater().getContext(), txvPasswordStatus, pgbPasswordSafety));

                // 清除不可获取焦点的标志，使输入框能够弹出输入法
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                break;

            case ADMIN_JUDGMENT2:
            case SECURITY_CODE_JUDGMENT2:
                view = View.inflate(context, R.layout.view_modify_password, null);
                edtOld = (EditText) view.findViewById(R.id.edtOldPassword);
                edtNew = (EditText) view.findViewById(R.id.edtNewPassword);
                edtConfirm = (EditText) view.findViewById(R.id.edtConfirmPassword);
                ImageView ivNew = (ImageView) view.findViewById(R.id.ivNewPassword);
                ImageView ivStrength = (ImageView) view.findViewById(R.id.ivNewPasswordStrength);
                // Both strength icons start hidden. The watchers added below are given these
                // views.
                ivStrength.setVisibility(View.GONE);
                ImageView ivConfirm = (ImageView) view.findViewById(R.id.ivConfirmPassword);
                ImageView ivConfirmStrength = (ImageView) view.findViewById(R.id.ivConfirmPasswordStrength);
                ivConfirmStrength.setVisibility(View.GONE);

                if (passwordType == PasswordDialogType.ADMIN_JUDGMENT2) {
                    setTitle(context.getString(R.string.dialog_ModifyAdminPasswd));
                } else {
                    setTitle(context.getString(R.string.dialog_ModifyDevPasswd));
                }

                // Unlike the DEFAULT branches, the old-password row here follows
                // showOldPasswordLayout rather than defaultOldPassword. A prefilled, disabled old
                // field can therefore still be shown.
                view.findViewById(R.id.layoutOldPassword).setVisibility(showOldPasswordLayout ? View.VISIBLE : View.GONE);

                if (defaultOldPassword) {
                    edtOld.setText(R.string.device_default_security_psw);
                    edtOld.setEnabled(false);
                }

                // Each field's strength watchers are bound to that field's own icon: new to
                // ivStrength, confirm to ivConfirmStrength.
                edtNew.addTextChangedListener(strengthChecker.createStrengthWatcher(context, ivStrength));
                edtConfirm.addTextChangedListener(strengthChecker.createStrengthWatcher(context, ivConfirmStrength));
                edtNew.addTextChangedListener(strengthChecker.createStrengthWatcher(context, ivStrength));
                edtConfirm.addTextChangedListener(strengthChecker.createStrengthWatcher(context, ivConfirmStrength));

                // Applies the initial false state to each field and icon before any click.
                updateVisibilityIcon(context, showNewPassword, edtNew, ivNew);
                updateVisibilityIcon(context, showConfirmPassword, edtConfirm, ivConfirm);

                // Each click flips the flag and reapplies it, so the icon alternates between the
                // two drawables named in updateVisibilityIcon.
                ivNew.setOnClickListener(v -> {
                    showNewPassword = !showNewPassword;
                    updateVisibilityIcon(context, showNewPassword, edtNew, ivNew);
                });
                ivConfirm.setOnClickListener(v -> {
                    showConfirmPassword = !showConfirmPassword;
                    updateVisibilityIcon(context, showConfirmPassword, edtConfirm, ivConfirm);
                });
                break;

            // Unreachable for the current enum values, but Java needs this exit because the final
            // locals would otherwise not be definitely assigned before the handler captures them.
            default:
                super.create();
                return this;
        }

        setView(view);
        // Runs on every OK press. Any failed check shows a message and returns before the listener
        // call and dismiss() are reached.
        setPositiveButton(context.getString(R.string.btn_ok), v -> {

            String strOldPassword = edtOld.getText().toString();
            String strNewPassword = edtNew.getText().toString();
            String strConfirmPassword = edtConfirm.getText().toString();

            // Admin types need all three fields, need new to equal confirm, and need the new value
            // to meet the resource minimum length. Reuse of the old value is not rejected here.
            // For example, if the minimum were 8, "abc12" entered twice would pass the first two
            // checks and fail only the length check.
            if (passwordType == PasswordDialogType.ADMIN_DEFAULT || passwordType == PasswordDialogType.ADMIN_JUDGMENT1) {
                if (strOldPassword.length() <= 0 || strNewPassword.length() <= 0 || strConfirmPassword.length() <= 0) {
                    Toast.makeText(context, R.string.toast_all_field_can_not_empty, Toast.LENGTH_SHORT).show();
                    return;
                }

                if(!strNewPassword.equals(strConfirmPassword)) {
                    Toast.makeText(context, R.string.toast_new_and_confirm_psw_not_match, Toast.LENGTH_SHORT).show();
                    return;
                }
                int pswMinLenRuleInt = context.getResources().getInteger(R.integer.rule_password_length_min);
                if (strNewPassword.length() < pswMinLenRuleInt) {
                    Toast.makeText(context, R.string.setting_wizard_password_rule_tips, Toast.LENGTH_SHORT).show();
                    return;
                }
            } else if (passwordType == PasswordDialogType.SECURITY_CODE_DEFAULT || passwordType == PasswordDialogType.SECURITY_CODE_JUDGMENT1) {
                // Security-code types do not require the old field. In order, they reject an empty
                // new or confirm value, a new code equal to the old one, a mismatch, and a short
                // code. Messages go through ToastUtil rather than Toast.
                if (strNewPassword.length() == 0|| strConfirmPassword.length() == 0) {
                    ToastUtil.show(context,context.getString(R.string.tips_all_field_can_not_empty));
                    return;
                }

                // Example: old "abcd" with new and confirm both "abcd" stops here, before the
                // match check is reached.
                if (strNewPassword.equals(strOldPassword)) {
                    ToastUtil.show(context,context.getString(R.string.tips_fail_set_password));
                    return;
                }

                if (!strNewPassword.equals(strConfirmPassword)) {
                    ToastUtil.show(context,context.getString(R.string.tips_new_passwords_do_not_match));
                    return;
                }

                // 密码规则
                int pswMinLenRuleInt = context.getResources().getInteger(R.integer.rule_password_length_min);
                if(strNewPassword.length()<pswMinLenRuleInt){
                    ToastUtil.show(context,context.getString(R.string.setting_wizard_password_rule_tips));
                    return;
                }

            } else {

                // JUDGMENT2 types run the same four checks as the security-code branch but also
                // require a non-empty old field, and they report through Toast.
                if (strOldPassword.length() == 0 || strNewPassword.length() == 0 || strConfirmPassword.length() == 0) {
                    Toast.makeText(context, R.string.tips_all_field_can_not_empty, Toast.LENGTH_SHORT).show();
                    return;
                }

                // 新密码与旧密码相同
                if (strNewPassword.equals(strOldPassword)) {
                    Toast.makeText(context, R.string.tips_new_passwords_the_same_as_old, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!strNewPassword.equals(strConfirmPassword)) {
                    Toast.makeText(context, R.string.toast_new_and_confirm_psw_not_match, Toast.LENGTH_SHORT).show();
                    return;
                }

                int pswMinLenRuleInt = context.getResources().getInteger(R.integer.rule_password_length_min);
                if (strNewPassword.length() < pswMinLenRuleInt) {
                    Toast.makeText(context, R.string.setting_wizard_password_rule_tips, Toast.LENGTH_SHORT).show();
                    return;
                }

            }

            if (passwordChangeListener != null) {       // 加上空判断，避免空指针异常
                passwordChangeListener.onPasswordChanged(strOldPassword, strNewPassword);
            }
            // Reached only when every check for the type has passed. The dismiss listener set
            // below then fires as well, so on success onPasswordChanged comes before onDismiss.
            dismiss();
        }, false);

        setNegativeButton(context.getString(R.string.btn_cancel), null);
        // Fires on every dismissal, whether through OK, cancel or any other route.
        setOnDismissListener((DialogInterface.OnDismissListener) dialog -> {
            if (passwordChangeListener != null) {
                passwordChangeListener.onDismiss();
            }
        });

        super.create();
        return this;
    }


    /**
     * Delegates to the shared helper with this dialog's show and hide drawables; checked is the
     * field's current show state.
     */
    private void updateVisibilityIcon(Context context, boolean checked, EditText editText, ImageView imageView) {
        PasswordVisibilityHelper.applyVisibility(context, checked, editText, imageView, R.drawable.btn_show_wizard, R.drawable.btn_unshow_wizard);
    }


    public AdminPasswordDialog setPasswordChangeListener(PasswordChangeListener passwordChangeListener) {
        this.passwordChangeListener = passwordChangeListener;
        return this;
    }


    public interface PasswordChangeListener {
        /**
         * The old value is whatever the old field held. That can be the default string when
         * defaultOldPassword is set, or empty for the security-code types, which never check the
         * old field for emptiness.
         */
        public abstract void onPasswordChanged(String oldPwd, String newPwd);

        void onDismiss();
    }

}
