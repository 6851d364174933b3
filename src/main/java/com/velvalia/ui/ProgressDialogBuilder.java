/*
 * Wraps an AlertDialog around a rounded-corner progress layout and fills it through chainable
 * setters. The setters write into the inflated view right away, while show decides at the end
 * whether to hide the title area and the button row based on the text they hold, then attaches the
 * view and displays it. Setters should therefore be called before show, and dismiss closes that
 * same dialog.
 */
package com.velvalia.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.luda.farmcam.R;

public class ProgressDialogBuilder
{
	private AlertDialog dialog;
	private View view;
	private View.OnClickListener cancelListener;
	
	public ProgressDialogBuilder(Context context)
	{
		dialog = new AlertDialog.Builder(context,AlertDialog.THEME_HOLO_LIGHT).create();
		view = dialog.getLayoutInflater().inflate(R.layout.round_corner_progress_dialog, null);
	}
	
	private boolean isCancelTextEmpty()
	{
		Button cancelBtn = (Button)view.findViewById(R.id.btnCancel);
		// Cancel text counts as empty at length zero, so the button row stays hidden unless
		// setCancelButton gave the button some text.
		return cancelBtn.getText().length() == 0;
	}
	
	private boolean isTitleEmpty()
	{
		TextView dialogTitle = (TextView)view.findViewById(R.id.textViewTitle);
		return dialogTitle.getText().equals("");
	}
	
	private void hideButtonsIfEmpty()
	{
		if(isCancelTextEmpty())
		{
			LinearLayout buttonLayout = (LinearLayout)view.findViewById(R.id.buttonLayout);
			buttonLayout.setVisibility(View.GONE);
		}
	}
	
	private void hideTitleIfEmpty()
	{
		if(isTitleEmpty())
		{
			LinearLayout titleLayout = (LinearLayout)view.findViewById(R.id.titleLayout);
			titleLayout.setVisibility(View.GONE);
		}
	}
	
	public ProgressDialogBuilder setContent(CharSequence content)
	{
		TextView dialogContent = (TextView) view.findViewById(R.id.textViewContent);
		if(dialogContent != null)
		{
			dialogContent.setText(content);
		}
	
		return this;
	}

	public ProgressDialogBuilder setTitle(CharSequence title)
	{
		TextView dialogTitle = (TextView)view.findViewById(R.id.textViewTitle);
		dialogTitle.setText(title);
		return this;
	}

	public ProgressDialogBuilder setCancelButton(CharSequence text, View.OnClickListener listener)
	{
		Button cancelBtn = (Button)view.findViewById(R.id.btnCancel);
		cancelBtn.setText(text);
		// The click handler runs the caller's listener first, when one is set, and then always
		// dismisses the dialog.
		this.cancelListener = listener;
		cancelBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(ProgressDialogBuilder.this.cancelListener != null)
				{
					ProgressDialogBuilder.this.cancelListener.onClick(v);
				}
					
				dialog.dismiss();
			}
		});
		return this;
	}
	
	/**
	 * Hiding runs before setView, so a dialog with no title or no cancel text shows without those
	 * sections.
	 */
	public ProgressDialogBuilder show()
	{
		hideTitleIfEmpty();
		hideButtonsIfEmpty();
		dialog.setView(view);
		dialog.show();
		return this;
	}
	
	public void dismiss()
	{
		dialog.dismiss();
	}
}
