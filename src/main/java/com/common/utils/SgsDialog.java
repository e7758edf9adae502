/*
 * Builds a styled dialog from the alertdialog layout that shows a text and, for EDIT_DIALOG, an
 * input field. Cancel dismisses it and OK calls done, which is empty here, so a subclass overrides
 * done to read getEditText and act.
 */
package com.common.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lannelio.zenano.R;

public class SgsDialog extends Dialog {

	/**
	 * Any style value other than EDIT_DIALOG hides the edit field.
	 */
	public static int MESSAGE_DIALOG = 1;
	public static int EDIT_DIALOG = 2;

	Context context;
	
	protected Button btnCancel;
	protected Button btnOK;
	private TextView textView;
	protected EditText editText;
	private int mStyle;
	
	private class DoneListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			done();
		}
	}
	
	/**
	 * Called on OK; OK does not dismiss the dialog, so an override must call dismiss if the dialog
	 * should close.
	 */
	public void done() {
		
	}
	
	public SgsDialog(Context context, int title, int style, String text) {
		super(context, R.style.sgs_dialog);
		this.context = context;
		setContentView(R.layout.alertdialog);
		mStyle = style;
		setTitle(title);
		textView = (TextView) findViewById(R.id.textViewTitle);
		textView.setText(text);

		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				SgsDialog.this.dismiss();
			}
			
		});
		
		btnOK = (Button) findViewById(R.id.btnOK);
		btnOK.setOnClickListener(new DoneListener());

		editText = (EditText)findViewById(R.id.editText);
		if (mStyle == EDIT_DIALOG) {
			editText.setVisibility(EditText.VISIBLE);
		} else {
			editText.setVisibility(EditText.GONE);
		}
	}
	
	public EditText getEditText() {
		return editText;
	}

	public void setMessageStyle(String message) {
	}
	
	public void setEditStyle(String text) {}
}
