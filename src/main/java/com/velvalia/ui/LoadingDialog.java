/*
 * Builds a waiting dialog from the loading_dlgwait layout, with an optional title and message
 * given either as text or as resource ids. Both constructors funnel into one setup method that
 * picks the matching setter by the argument's runtime type.
 */
package com.velvalia.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.luda.farmcam.R;

/**
 * 加载数据弹出框
 */
public class LoadingDialog extends AlertDialog {
	public LoadingDialog(Context context, String title, String message) {
		super(context);
		initView(title, message);
	}

	public LoadingDialog(Context context, Integer title, Integer message) {
		super(context);
		initView(title, message);
	}

	/**
	 * Parameters are Object so both constructors can share this method; a null skips that part,
	 * and an Integer is passed on as a resource id.
	 */
	private void initView(Object title, Object message) {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.loading_dlgwait, null);

		if (title != null) {
			if (title instanceof String) {
				setTitle((String) title);
			} else if (title instanceof Integer) {
				setTitle((Integer) title);
			}
		}

		setView(view);

		if (message != null) {
			TextView tv = (TextView) view.findViewById(R.id.text_tip);
			if (message instanceof String)
				tv.setText((String) message);
			else if (message instanceof Integer)
				tv.setText((Integer) message);
		}
	}
}
