/*
 * Shows whether the shared account record is signed in, and lets the user sign in, sign out or
 * open the password change screen. onCreate binds the views and takes the AccountConf from the
 * application. onResume, sign-out and a successful sign-in all call update, which makes the fields
 * read-only when the uid is not -1 and editable when it is. Sign-in checks the fields, shows a
 * progress dialog and runs LoginTask off the UI thread. Its onPostExecute stores the returned uid
 * and saves it, or shows the alert that matches the error code.
 */
package com.lannelio.zenano.account;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.common.utils.Utils;
import com.lannelio.zenano.ModeActivity;
import com.lannelio.zenano.R;

public class AccountActivity extends ModeActivity implements View.OnClickListener {
	EditText mEditTextUserName;
	EditText mEditTextPassword;
	TextView mTextViewHint;
	LayoutInflater mInflater;

	/**
	 * Account record held by the application; a uid of -1 means signed out everywhere in this
	 * class.
	 */
	AccountConf mDoc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_layout);
		initTitle(R.string.title_activity_account);
		this.findViewById(R.id.buttonAuthorize).setOnClickListener(this);
		this.findViewById(R.id.buttonExit).setOnClickListener(this);
		this.findViewById(R.id.buttonChangePassword).setOnClickListener(this);
		mEditTextUserName = (EditText) this.findViewById(R.id.editTextUserName);
		mEditTextPassword = (EditText) this.findViewById(R.id.editTextPassword);
		mTextViewHint = (TextView) this.findViewById(R.id.textViewHint);

		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mDoc = mApp.getAccountConf();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing here picks up changes made while another screen was on top, such as the saved
		// password after AccountChangePasswordActivity finishes.
		update();
	}

	public void update() {
		if (mDoc.getUid() != -1) {
			mEditTextUserName.setText(mDoc.getUserName());
			mEditTextUserName.setEnabled(false);
			// A fixed mask is shown instead of the stored password, so the password itself is not
			// put into the view.
			mEditTextPassword.setText("********************");
			mEditTextPassword.setEnabled(false);

			mTextViewHint.setText(R.string.account_already_login);
		} else {
			mEditTextUserName.setText("");
			mEditTextUserName.setEnabled(true);
			mEditTextPassword.setText("");
			mEditTextPassword.setEnabled(true);

			mTextViewHint.setText(R.string.account_already_logout);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.buttonAuthorize: {
			login();
			break;
		}
		case R.id.buttonExit: {
			// An empty name and password with uid -1 return the record to the signed-out state
			// that update and login test for.
			mDoc.setUserInfo("", "", -1);
			mDoc.save(mApp);
			update();
			break;
		}
        case R.id.buttonChangePassword:{
            //change password
            Intent intentChangePassword = new Intent(AccountActivity.this,AccountChangePasswordActivity.class);
            // Passes the current name so the change screen can prefill it.
            intentChangePassword.putExtra( AccountChangePasswordActivity.ACCOUNT_NAME, mDoc.getUserName());
            startActivity(intentChangePassword);
            break;
        }
		}
	}

	private void login() {
		// Already signed in: only an alert is shown and no request is made.
		if (mDoc.getUid() != -1) {
			Utils.showAlert(this, R.string.app_name,
					R.string.account_login_already_alert);
		} else {
			String userName = mEditTextUserName.getEditableText().toString();
			String password = mEditTextPassword.getEditableText().toString();
			// Only the name is trimmed; the password is sent exactly as typed.
			userName = userName.trim();
			if (userName.length() == 0) {
				Utils.showAlert(this, R.string.app_name,
						R.string.account_login_emtpy_username);
			} else if (password.length() == 0) {
				Utils.showAlert(this, R.string.app_name,
						R.string.account_login_emtpy_password);
			} else {
				// The dialog is dismissed in LoginTask.onPostExecute on every outcome.
				Utils.showProgressDialog(R.string.app_name,
						R.string.account_login_processing_label, this, null);
				new LoginTask().execute(new String[] { userName, password });
			}
		}
	}

	/**
	 * Takes [0] name and [1] password. A result above 0 is the new uid, 0 means the password was
	 * rejected, -1 a network failure, -2 an internal failure, and anything else is unknown.
	 */
	class LoginTask extends AsyncTask<String, String, Integer> {
		String mUserName;
		String mPassword;

		@Override
		protected Integer doInBackground(String... params) {
			// Kept in fields so onPostExecute, on the UI thread, can store them after a success.
			mUserName = params[0];
			mPassword = params[1];

			return AccountFunc.login(mUserName, mPassword, mApp);
		}

		@Override
		protected void onPostExecute(Integer result) {
			// For example, a result of 42 saves uid 42 with the typed name and password, and
			// update then locks the fields.
			if (result > 0) {
				// login ok
				mDoc.setUserInfo(mUserName, mPassword, result);
				mDoc.save(mApp);
				update();
				Utils.showAlert(AccountActivity.this, R.string.app_name,
						R.string.account_login_success);
			} else if (result == 0) {
				Utils.showAlert(AccountActivity.this, R.string.app_name,
						R.string.account_login_fail_check_password);
			} else if (result == -1) {
				Utils.showAlert(AccountActivity.this, R.string.app_name,
						R.string.account_login_fail_internet);
			} else if (result == -2) {
				Utils.showAlert(AccountActivity.this, R.string.app_name,
						R.string.account_login_fail_internal);
			} else {
				Utils.showAlert(AccountActivity.this, R.string.app_name,
						R.string.account_login_fail_unknown);
			}
			Utils.dismissProgressDialog();
		}

	}

}
