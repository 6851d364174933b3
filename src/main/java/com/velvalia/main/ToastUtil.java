/*
 * Shows LENGTH_SHORT toasts; showToast only delegates to show.
 */
package com.velvalia.main;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts for the screens.
 */
public class ToastUtil {

    public static void show(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String message) {
        show(context, message);
    }
}
