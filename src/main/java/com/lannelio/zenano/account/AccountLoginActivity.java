/*
 * Provides a login screen. It requires a non-empty user name that contains "@", saves the
 * credentials with uid -1, shows a progress dialog and runs AccountFunc.login on a background
 * task. When the result is a positive uid, the task saves the credentials with that uid, opens the
 * main screen and closes this one. Otherwise it shows a toast when the task was created to show
 * one. Other taps open the forgotten-password screen or the learn-more screen, or call
 * startMainActvity with -1.
 */
package com.lannelio.zenano.account;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.common.utils.Utils;
import com.lannelio.zenano.LearnMoreActivity;
import com.lannelio.zenano.MainActivity;
import com.lannelio.zenano.ModeActivity;
import com.lannelio.zenano.NotificationApplication;
import com.lannelio.zenano.R;

public class AccountLoginActivity extends ModeActivity implements View.OnClickListener {

	LayoutInflater mInflater;
	PasswordTextWatcher mDialogListener;
	NotificationApplication mApp;

	/**
	 * Attached to the user name field; all three callbacks do nothing.
	 */
	class PasswordTextWatcher implements TextWatcher {

		public PasswordTextWatcher() {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}

	/**
	 * Expects the user name in params[0] and the password in params[1], and yields the int code
	 * from AccountFunc.login.
	 */
	class LoginTask extends AsyncTask<String, String, Integer> {

		boolean mShowDialog;
		String mUserName;
		String mPassword;

		LoginTask(boolean show) {
			mShowDialog = show;
		}

		@Override
		protected Integer doInBackground(String... params) {
			mUserName = params[0];
			mPassword = params[1];
			// Runs off the UI thread and passes the application context.
			return AccountFunc.login(mUserName, mPassword, mApp);
		}

		@Override
		protected void onPostExecute(Integer result) {

			// Only positive values are uids, so 0, -1 and -2 all count as failure.
			if (result.intValue() > 0) {
				mApp.getAccountConf().setUserInfo(mUserName, mPassword, result.intValue());
				mApp.getAccountConf().save( mApp );
				Intent intent = new Intent(AccountLoginActivity.this, MainActivity.class);
				startActivity( intent );
				finish();
			} 
			else if (mShowDialog) {
				Toast.makeText(AccountLoginActivity.this, R.string.account_login_fail_check_password, Toast.LENGTH_SHORT).show();
			}
			
			// Runs on both paths, including after finish() on success.
			Utils.dismissProgressDialog();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_login_dialog);

		mDialogListener = new PasswordTextWatcher();
		mApp = (NotificationApplication) this.getApplicationContext();

		((TextView) findViewById(R.id.textViewTitle)).setText(R.string.app_name);

		findViewById(R.id.textViewForgetPassword).setOnClickListener(this);

		EditText t = (EditText) findViewById(R.id.editTextUserName);
		t.addTextChangedListener(mDialogListener);
		
		findViewById(R.id.buttonLogin).setOnClickListener(this);
		
		findViewById(R.id.imageViewLeft).setOnClickListener(this);
		findViewById(R.id.imageViewRight).setOnClickListener(this);
	}


	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id){
		case R.id.textViewForgetPassword:
			forgetPassword();
			break;
		case R.id.buttonLogin:
			login();
			break;
		case R.id.imageViewRight:
			Intent intent = new Intent(this, LearnMoreActivity.class);
			startActivity(intent );
			break;
		case R.id.imageViewLeft:
			startMainActvity( -1 );
			break;
		}
	}
	private void forgetPassword() {
		Intent intent = new Intent(this, AccountForgetPwdActivity.class);
		startActivity(intent );
		
	}


	private void login(){
		
		EditText t = (EditText)findViewById(R.id.editTextUserName);
		EditText p = (EditText)findViewById(R.id.editTextPassword);
		
		String userName = t.getText().toString();
		String password = p.getText().toString();
		if( userName.length() == 0 ){
			Toast.makeText(this, R.string.account_username_create_hint, Toast.LENGTH_SHORT).show();
			return;
		}
		else{
			if( userName.indexOf("@") == -1){
				Toast.makeText(this, R.string.account_email_is_needed, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		
		// The credentials are stored with uid -1 before the request, so they persist even if login
		// fails. onPostExecute replaces the uid on success.
		mApp.getAccountConf().setUserInfo(userName, password, -1);
		mApp.getAccountConf().save( mApp );
		Utils.showProgressDialog(R.string.app_name, R.string.loading, this, null );
		new LoginTask(true).execute(userName, password);
	}
}
