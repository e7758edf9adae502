/*
 * Shows a progress dialog with a title, a message and an image whose animation starts in the
 * constructor. The views are looked up once there, so the two setters can change the texts at any
 * time after construction.
 */
package com.common.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannelio.zenano.R;

public class SgsProgressDialog extends Dialog {
	TextView title = null;
	TextView msg = null;
	ImageView image = null;

	public SgsProgressDialog(Context context) {
		super(context, R.style.sgs_dialog);
		setContentView(R.layout.progress_dialog_layout);
		title = (TextView) findViewById(R.id.progress_title);
		msg = (TextView) findViewById(R.id.progress_msg);
		image = (ImageView) findViewById(R.id.progress_image);

		Animation anim = AnimationUtils.loadAnimation(context, R.anim.progress_dialog_anim);
		image.startAnimation(anim);
	}

	public void setDialogTitle(String strTitle) {
		title.setText(strTitle);
	}

	public void setDialogMsg(String strMsg) {
		msg.setText(strMsg);
	}
}
