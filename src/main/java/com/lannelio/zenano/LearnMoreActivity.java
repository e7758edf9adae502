/*
 * Fills learn_more_layout with the app name followed by the "appName" entry of
 * AccountFunc.getAppVersion, and with the fixed company text.
 */
package com.lannelio.zenano;

import android.os.Bundle;
import android.widget.TextView;

import com.lannelio.zenano.account.AccountFunc;

/**
 * Shows the app's version and the company text.
 */
public class LearnMoreActivity extends ModeActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.learn_more_layout);
		((TextView) findViewById(R.id.textViewVersion)).setText(
				getString(R.string.app_name) + " " + AccountFunc.getAppVersion(this).get("appName"));
		((TextView) findViewById(R.id.textViewCompany)).setText(R.string.company_info_text);
	}
}
