/*
 * Serves as the welcome screen for a user without an account id. The activity handles both
 * buttons' clicks itself and starts either the login or the sign-up screen, staying underneath
 * them on the back stack.
 */
package com.lannelio.zenano.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lannelio.zenano.ModeActivity;
import com.lannelio.zenano.R;

/**
 * Welcome screen for a user who is not logged in: Login or Sign up.
 */
public class AccountMainActivity extends ModeActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_main_layout);
		findViewById(R.id.buttonLogin).setOnClickListener(this);
		findViewById(R.id.buttonSignUp).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Clicks on any other view are ignored.
		switch (v.getId()) {
		case R.id.buttonLogin:
			startActivity(new Intent(this, AccountLoginActivity.class));
			break;
		case R.id.buttonSignUp:
			startActivity(new Intent(this, AccountRegisterActivity.class));
			break;
		}
	}
}
