package com.lannelio.zenano;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Base of the app's screens: the head bar (head_layout) and the bottom bar (bottom_buttons) that
 * switches MainActivity between its modes.
 */
public class ModeActivity extends Activity {
	protected NotificationApplication mApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (NotificationApplication) getApplication();
	}

	protected void initTitle(int title) {
		((TextView) findViewById(R.id.textViewTitle)).setText(title);
	}

	protected void initBottom() {
		findViewById(R.id.textViewNotification).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startMainActvity(MainActivity.MODE_NOTIFICATION);
			}
		});
		findViewById(R.id.textViewSetting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startMainActvity(MainActivity.MODE_SETTING);
			}
		});
	}

	/** Opens MainActivity on the given mode; -1 keeps the mode it showed last. */
	protected void startMainActvity(int mode) {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra(MainActivity.MODE, mode);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}
}
