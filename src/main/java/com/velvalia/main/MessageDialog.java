/*
 * A dialog whose layout is inflated once in the constructor, with all its parts looked up then;
 * callers fill it through setters, and each setter also makes its part visible. Three flags are
 * kept beside the wrapped Dialog: cancelable and closeButtonVisible are read only when create()
 * runs, and autoDismiss is read when a button is clicked. So cancelable and the close mark must be
 * set before show(), while setAutoDismiss still affects buttons after the dialog is up. Several
 * members are aliases that delegate to one implementation.
 */
package com.velvalia.main;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.luda.farmcam.R;

/**
 * The app's dialog. It wraps an android Dialog that exists from the constructor on, so the
 * window and inflater can be used while a subclass builds its view. create() shows the dialog and
 * show() calls the (overridable) create(). A button dismisses the dialog after its listener runs,
 * unless auto-dismiss is off for the dialog or false was given for that button.
 */
public class MessageDialog {

    /**
     * Protected so subclasses can build strings and toasts while they assemble their view, as
     * AuthAdminPasswordDialog does.
     */
    protected Context context;

    private final Dialog dialog;
    private final ImageView iconView;
    private final TextView titleView;
    private final TextView closeView;
    private final TextView messageView;
    private final ProgressBar progressBar;
    private final FrameLayout contentFrame;
    private final Button positiveButton;
    private final Button negativeButton;
    private final Button neutralButton;

    /**
     * Only buttons set with a null autoDismiss read this flag, and they read it at click time.
     */
    private boolean autoDismiss = true;
    /**
     * Mirrors what was passed to dialog.setCancelable, because the Dialog does not expose it for
     * create() to read.
     */
    private boolean cancelable = true;
    private boolean closeButtonVisible = true;

    public MessageDialog(Context context) {
        this.context = context;
        dialog = new Dialog(context);
        // The title feature has to be requested before setContentView, or the platform throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.message_dialog);
        iconView = (ImageView) dialog.findViewById(R.id.message_dialog_icon);
        titleView = (TextView) dialog.findViewById(R.id.message_dialog_title);
        closeView = (TextView) dialog.findViewById(R.id.message_dialog_close);
        messageView = (TextView) dialog.findViewById(R.id.message_dialog_message);
        progressBar = (ProgressBar) dialog.findViewById(R.id.message_dialog_progress);
        contentFrame = (FrameLayout) dialog.findViewById(R.id.message_dialog_content);
        positiveButton = (Button) dialog.findViewById(R.id.message_dialog_positive);
        negativeButton = (Button) dialog.findViewById(R.id.message_dialog_negative);
        neutralButton = (Button) dialog.findViewById(R.id.message_dialog_neutral);
        // cancel() rather than dismiss(), so an OnCancelListener set through setOnCancelListener
        // also runs before the dialog closes.
        closeView.setOnClickListener(v -> dialog.cancel());
    }

    /**
     * Calling this again on a showing dialog only recomputes the close mark from the current
     * flags.
     */
    public MessageDialog create() {
        // The close mark shows only on a dialog that may be cancelled.
        closeView.setVisibility(closeButtonVisible && cancelable ? View.VISIBLE : View.GONE);
        dialog.show();
        return this;
    }

    public MessageDialog show() {
        return create();
    }

    public MessageDialog showDialog() {
        return show();
    }

    public void showView(View view) {
        setView(view);
        show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void dismissDialog() {
        dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
    }

    public void setDialogTitle(CharSequence title) {
        setTitle(title);
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
    }

    public void setDialogMessage(CharSequence message) {
        setMessage(message);
    }

    public void setIcon(int resId) {
        iconView.setImageResource(resId);
        iconView.setVisibility(View.VISIBLE);
    }

    public void setView(View view) {
        // Any earlier custom view is removed first, so the content frame holds at most one view.
        contentFrame.removeAllViews();
        contentFrame.addView(view);
    }

    public void setPositiveButton(CharSequence text, View.OnClickListener listener) {
        setButton(positiveButton, text, listener, null);
    }

    public void setPositiveButton(CharSequence text, View.OnClickListener listener, boolean autoDismiss) {
        setButton(positiveButton, text, listener, autoDismiss);
    }

    /**
     * Never auto-dismisses, so the listener must call dismiss() itself, for example after it has
     * validated input.
     */
    public void addPositiveButton(CharSequence text, View.OnClickListener listener) {
        setPositiveButton(text, listener, false);
    }

    public void setNegativeButton(CharSequence text, View.OnClickListener listener) {
        setButton(negativeButton, text, listener, null);
    }

    public void setNegativeButton(CharSequence text, View.OnClickListener listener, boolean autoDismiss) {
        setButton(negativeButton, text, listener, autoDismiss);
    }

    /**
     * Uses the negative slot and never auto-dismisses, so it replaces any earlier negative button.
     */
    public void addButton(CharSequence text, View.OnClickListener listener) {
        setNegativeButton(text, listener, false);
    }

    public void setNeutralButton(CharSequence text, View.OnClickListener listener, boolean autoDismiss) {
        setButton(neutralButton, text, listener, autoDismiss);
    }

    /**
     * A null autoDismiss follows the dialog's setAutoDismiss at the time of the click.
     */
    private void setButton(Button button, CharSequence text, View.OnClickListener listener, Boolean autoDismiss) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        // The listener runs before any dismiss, so it can still read the dialog's views; if it
        // throws, the dialog stays open.
        button.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(v);
            }
            // For example, after setAutoDismiss(false), a button added with
            // setPositiveButton(text, listener) stays open, but one added with autoDismiss true
            // still closes.
            if (autoDismiss != null ? autoDismiss : this.autoDismiss) {
                dismiss();
            }
        });
    }

    public void setPositiveButtonEnabled(boolean enabled) {
        positiveButton.setEnabled(enabled);
    }

    public void setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
    }

    public void setCloseButtonVisible(boolean visible) {
        closeButtonVisible = visible;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        dialog.setCancelable(cancelable);
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dialog.setOnDismissListener(listener);
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        dialog.setOnCancelListener(listener);
    }

    /**
     * The maximum is set first because ProgressBar clamps progress to its current maximum. With an
     * old max of 100, (200, 150) keeps 150, whereas setting progress first would clamp it to 100.
     */
    public void setMaxAndProgress(int max, int progress) {
        progressBar.setMax(max);
        setProgress(progress);
    }

    /**
     * Same as setMaxAndProgress, only with the two arguments in the opposite order.
     */
    public void setProgressAndMax(int progress, int max) {
        setMaxAndProgress(max, progress);
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
        progressBar.setVisibility(View.VISIBLE);
    }

    public LayoutInflater getLayoutInflater() {
        return dialog.getLayoutInflater();
    }

    public Window getWindow() {
        return dialog.getWindow();
    }

    public Context getContext() {
        return dialog.getContext();
    }
}
