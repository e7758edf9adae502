/*
 * Takes a Gmail user name and password and checks them on a background task by calling the
 * GmailConf handler's getNewMail with a GmailAuthenticator. It saves them and moves on only if a
 * non-null mail list comes back. A progress dialog stays up meanwhile and is given a
 * GMAIL_USR_CANCEL message. ComHandler turns that message, or the authenticator's GMAIL_PWD_WRONG
 * message, into cancelling the task and showing an alert. Cancelling clears the failure message's
 * target, so the authenticator no longer sends it.
 */
package com.lannelio.zenano.gmail;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import com.common.utils.Utils;
import com.lannelio.zenano.ModeActivity;
import com.lannelio.zenano.R;

import java.util.List;

 public class GmailActivity extends ModeActivity implements View.OnClickListener {

	EditText mEditTextUserName;

	EditText mEditTextPassword;
	private static final int GMAIL_PWD_WRONG = 1;
	private static final int GMAIL_USR_CANCEL = 2;
	private Handler mHdl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gmail_layout);
		mHdl = new ComHandler(this);
		initTitle(R.string.title_activity_gmail);
		mEditTextUserName = (EditText) findViewById(R.id.editTextMailUserName);
		mEditTextPassword = (EditText) findViewById(R.id.editTextPassword);
		findViewById(R.id.buttonAuthorize).setOnClickListener(this);

		initBottom();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The fields are refilled from the stored configuration on every resume, which replaces
		// any unsaved edits.
		mEditTextUserName.setText(mApp.getGmailConf().getUserName());
		mEditTextPassword.setText(mApp.getGmailConf().getPassword());
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	@Override
	public void onClick(View v) {
		final int id = v.getId();
		switch (id) {
		case R.id.buttonAuthorize:
			String userName = mEditTextUserName.getEditableText().toString();
			String password = mEditTextPassword.getEditableText().toString();
			CheckPwdTask cpTask = new CheckPwdTask();
			Message msg = new Message();
			msg.setTarget(mHdl);
			msg.what = GMAIL_USR_CANCEL;
			// The message carries this exact task, and ComHandler handles it as a user cancel of
			// that task.
			msg.obj = cpTask;
			
			Utils.showProgressDialog(R.string.app_name, R.string.gmail_checking_password, this, msg);
			// The order of the parameters, user name then password, matches how doInBackground
			// reads them.
			cpTask.execute(new String[]{userName, password});
			break; 
		}
		
		
	}
	
	private class CheckPwdTask extends AsyncTask<String, String, List<String>>
	{
		String mUserName;
		String mPassword;
		Message mMsg;
		@Override
		protected List<String> doInBackground(String... params) {
			mUserName = params[0];
			mPassword = params[1];
			// The authenticator sends this message if credentials are requested a second time, and
			// ComHandler handles it as a wrong password. Made under the lock that cancleTask holds,
			// so a cancel either sees the message or has already cancelled the task.
			synchronized (this) {
				mMsg = new Message();
				mMsg.setTarget(isCancelled() ? null : mHdl);
				mMsg.obj = this;
				mMsg.what = GMAIL_PWD_WRONG;
			}
			GmailAuthenticator ga = new GmailAuthenticator(mUserName, mPassword, mMsg);
			// This runs on the background thread, and a null result means the check failed.
			return mApp.getGmailConf().getGmailHdl().getNewMail(ga);
		}

		@Override
		protected void onPostExecute (List<String> mails) {
			Utils.dismissProgressDialog();
			 // On a null result the dialog closes and nothing is saved. The wrong-password alert
			 // comes only from the authenticator's message.
			 if (mails != null) {
				 mApp.getGmailConf().setUserName(mUserName);
				 mApp.getGmailConf().setPassword(mPassword);
				 mApp.getGmailConf().save(mApp);
				 startMainActvity(-1);
			 }
		}
		public synchronized void cancleTask() {
			// the task may be cancelled before doInBackground has created the message
			if (mMsg != null) {
				// With no target, GmailAuthenticator skips sending the message, so no
				// wrong-password alert follows a cancel.
				mMsg.setTarget(null);
			}
			cancel(true);
		}
	}
	/**
	 * A static class with an explicit activity reference, dispatching both failure messages onto
	 * the UI thread.
	 */
	private static class ComHandler extends Handler {
		
		GmailActivity mAct;
		public ComHandler (GmailActivity act) {
			mAct = act;
		}
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GMAIL_PWD_WRONG:
				mAct.cancelTask(msg.obj);
				
				break;
			case GMAIL_USR_CANCEL:
				mAct.userCancelTask(msg.obj);
				break;
			}
		}
	}
	
	/**
	 * Same steps as cancelTask except for the alert text, which reports a user cancel.
	 */
	private void userCancelTask(Object obj) {
		Utils.dismissProgressDialog();
		CheckPwdTask task = (CheckPwdTask)obj;
		task.cancleTask();
		Utils.showAlert(this, R.string.app_name, R.string.alert_operation_cancel_by_user);
	}
	private void cancelTask(Object obj) {
		Utils.dismissProgressDialog();
		CheckPwdTask task = (CheckPwdTask)obj;
		task.cancleTask();
		Utils.showAlert(this, R.string.app_name, R.string.gmail_password_wrong);
	}
}
