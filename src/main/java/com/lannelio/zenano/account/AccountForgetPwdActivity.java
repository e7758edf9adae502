/*
 * Resets a forgotten password. The user types an email in the name field and presses the button;
 * ResetPwdTask then calls AccountFunc.resetPwd off the UI thread. A result of 1 shows a success
 * toast, opens MainActivity and finishes this screen. 2 shows a wrong-mail toast, and any other
 * value shows a retry toast. The progress dialog is dismissed in every case, and the two image
 * views open the login and learn-more screens.
 */
package com.lannelio.zenano.account;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.common.utils.Utils;
import com.lannelio.zenano.LearnMoreActivity;
import com.lannelio.zenano.MainActivity;
import com.lannelio.zenano.ModeActivity;
import com.lannelio.zenano.R;

public class AccountForgetPwdActivity extends ModeActivity implements
		View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_forgetpwd_layout);

		TextView title = (TextView) AccountForgetPwdActivity.this
				.findViewById(R.id.textViewTitle);
		title.setText(R.string.app_name);

		AccountForgetPwdActivity.this.findViewById(R.id.buttonLogin)
				.setOnClickListener(AccountForgetPwdActivity.this);
		AccountForgetPwdActivity.this.findViewById(R.id.imageViewLeft)
				.setOnClickListener(AccountForgetPwdActivity.this);
		AccountForgetPwdActivity.this.findViewById(R.id.imageViewRight)
				.setOnClickListener(AccountForgetPwdActivity.this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.buttonLogin: {
			resetPassword();
			break;
		}
		case R.id.imageViewLeft: {
			Intent intent = new Intent(AccountForgetPwdActivity.this,
					AccountLoginActivity.class);
			AccountForgetPwdActivity.this.startActivity(intent);
			break;
		}
		case R.id.imageViewRight: {
			Intent intent = new Intent(AccountForgetPwdActivity.this,
					LearnMoreActivity.class);
			AccountForgetPwdActivity.this.startActivity(intent);
			break;
		}
		}
	}

	private void resetPassword() {
		EditText editTextMail = (EditText) this
				.findViewById(R.id.editTextUserName);
		// Sent as typed, with no trimming or format check before the request.
		String email = editTextMail.getEditableText().toString();
		Utils.showProgressDialog(R.string.app_name, R.string.loading, this,
				null);
		// The dialog shown just before this is dismissed in onPostExecute whatever the result.
		new ResetPwdTask().execute(new String[] { email });
	}

	class ResetPwdTask extends AsyncTask<String, String, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			String email = params[0];
			return AccountFunc.resetPwd(email, mApp);
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result == 1) {
				Toast.makeText(AccountForgetPwdActivity.this,
						R.string.account_reset_success, Toast.LENGTH_SHORT)
						.show();
				final Intent intent = new Intent(AccountForgetPwdActivity.this,
						MainActivity.class);
				AccountForgetPwdActivity.this.startActivity(intent);
				// Finishing removes this screen, so Back from MainActivity does not return to the
				// reset form.
				AccountForgetPwdActivity.this.finish();
			} else if (result == 2) {
				Toast.makeText(AccountForgetPwdActivity.this,
						R.string.account_reset_wrong_mail, Toast.LENGTH_SHORT)
						.show();
			} else {
				Toast.makeText(AccountForgetPwdActivity.this,
						R.string.account_reset_fail_retry, Toast.LENGTH_SHORT)
						.show();
			}
			Utils.dismissProgressDialog();
		}

	}

}
