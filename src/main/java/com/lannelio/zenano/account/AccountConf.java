/*
 * Holds the account state in memory and persists it to the private ACCOUNT_CONFIG shared
 * preferences: name, password, uid, downloaded file name and last push time. load fills the fields
 * and creates the push message list, so it must run before addPushMsg; save writes the fields
 * back. As a ConfIntf entry it appears as a log-out item. startActivity shows a confirmation alert
 * that carries a message for AccountHandler, which calls logout. logout clears the stored
 * preferences, resets the fields, stops the SPP server and opens AccountMainActivity. A uid of -1
 * means signed out.
 */
package com.lannelio.zenano.account;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.common.utils.Utils;
import com.lannelio.zenano.ModeActivity;
import com.lannelio.zenano.NotificationApplication;
import com.lannelio.zenano.R;
import com.lannelio.zenano.sms.BtSmsService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AccountConf extends NotificationApplication.ConfIntf {
	private static final String ACCOUNT_CONFIG = "ACCOUNT_CONFIG";
	private static final String USER_NAME = "USER_NAME";
	private static final String PASSWORD = "PASSWORD";
	private static final String UID = "UID";
	private static final String LAST_PUSH = "LAST_PUSh";
	private String mUserName;
	private String mPassword;
	/**
	 * -1 means not signed in; getSummary and the account screens test for it.
	 */
	private int mUid = -1;
	/**
	 * Held only in memory; save and load do not touch it.
	 */
	private String mUpdateLink = null;
	private static final String FILENAME = "FILENAME";
	private String mDownloadedFile;
	/**
	 * Epoch milliseconds of the last push; needPush measures from it.
	 */
	private long mLastPush;
	private List<PushMsg> mPushMsg;
	Context mContext;

	private static final int MSG_LOG_OUT = 1;

	private Handler mHdl;

	public AccountConf(Context c) {
		mContext = c;
		// The no-argument Handler constructor binds to the looper of the thread that builds this
		// object, so logout runs on that thread.
		mHdl = new AccountHandler(this);
	}

	@Override
	public boolean save(Context c) {
		// Each value is written with its own editor and a synchronous commit, using mContext
		// rather than c. The method returns true whatever the commits return.
		SharedPreferences.Editor edit = mContext
				.getSharedPreferences(ACCOUNT_CONFIG, Context.MODE_PRIVATE)
				.edit();
		edit.putString(USER_NAME, mUserName).commit();
		edit = mContext.getSharedPreferences(ACCOUNT_CONFIG,
				Context.MODE_PRIVATE).edit();
		edit.putString(PASSWORD, mPassword).commit();
		edit = mContext.getSharedPreferences(ACCOUNT_CONFIG,
				Context.MODE_PRIVATE).edit();
		edit.putString(FILENAME, mDownloadedFile).commit();

		edit = mContext.getSharedPreferences(ACCOUNT_CONFIG,
				Context.MODE_PRIVATE).edit();
		edit.putInt(UID, mUid).commit();

		edit = mContext.getSharedPreferences(ACCOUNT_CONFIG,
				Context.MODE_PRIVATE).edit();
		edit.putLong(LAST_PUSH, mLastPush).commit();
		return true;
	}

	@Override
	public boolean load(Context c) {
		// Missing keys give a null name and password, an empty file name, uid -1 and a last push
		// of -1.
		mUserName = mContext.getSharedPreferences(ACCOUNT_CONFIG,
				Context.MODE_PRIVATE).getString(USER_NAME, null);
		mPassword = mContext.getSharedPreferences(ACCOUNT_CONFIG,
				Context.MODE_PRIVATE).getString(PASSWORD, null);
		mDownloadedFile = mContext.getSharedPreferences(ACCOUNT_CONFIG,
				Context.MODE_PRIVATE).getString(FILENAME, "");
		mUid = mContext.getSharedPreferences(ACCOUNT_CONFIG,
				Context.MODE_PRIVATE).getInt(UID, -1);
		mLastPush = mContext.getSharedPreferences(ACCOUNT_CONFIG,
				Context.MODE_PRIVATE).getLong(LAST_PUSH, -1);
		// With no stored time, the last push becomes now, so needPush stays false for the next 24
		// hours.
		if (mLastPush < 0) {
			mLastPush = new Date().getTime();
		}
		// The list starts empty on each load and is never persisted.
		mPushMsg = new ArrayList<PushMsg>();
		return true;
	}

	private void logout(ModeActivity act) {
		SharedPreferences sp = mContext.getSharedPreferences(ACCOUNT_CONFIG,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.clear();
		// The fields are reset and navigation happens only if the clear commits; otherwise an
		// alert is shown and the state is left as it was.
		if (edit.commit()) {
			mUserName = null;
			mPassword = null;
			mDownloadedFile = "";
			mUid = -1;
			mLastPush = new Date().getTime();
			BtSmsService.stopSppServer(act);
			final Intent intent = new Intent(act, AccountMainActivity.class);
			act.startActivity(intent);
			act.finish();
		} else {
			Utils.showAlert(act, R.string.app_name,
					R.string.account_log_out_fail);
		}
	}

	@Override
	public boolean isStatusOn() {
		return true;
	}

	@Override
	public String getName() {
		return mContext.getString(R.string.account_log_out);
	}

	@Override
	public int getIcon() {
		return R.drawable.icon;
	}

	@Override
	public boolean hasConf() {
		return true;
	}

	@Override
	public boolean needOnOff() {
		return false;
	}

	public String getLink() {
		return mUpdateLink;
	}

	public void setLink(String dl) {
		mUpdateLink = dl;
	}

	public String getDownloadedFile() {
		return mDownloadedFile;
	}

	public void setDownloadedFile(String dl) {
		mDownloadedFile = dl;
	}

	public void setUserInfo(String userName, String password, int uid) {
		mUserName = userName;
		mPassword = password;
		mUid = uid;
	}

	@Override
	public String getSummary() {
		String ret = null;
		// Shows the not-logged-in text when uid is -1; otherwise the user name is put into the
		// login format string.
		if (-1 == mUid) {
			ret = mContext.getString(R.string.account_summary_no_login);
		} else {
			String format = mContext
					.getString(R.string.account_summary_login_format);
			ret = String.format(format, mUserName);
		}
		return ret;
	}

	public String getUserName() {
		return mUserName;
	}

	public String getPassword() {
		return mPassword;
	}

	public int getUid() {
		return mUid;
	}

	public boolean needPush() {
		long now = new Date().getTime();
		// 24*60*60*1000 = 86,400,000 ms. The result is true only when more than a full day has
		// passed: exactly 86,400,000 ms gives false, and one more millisecond gives true.
		return (now - mLastPush) > (24 * 60 * 60 * 1000);
	}

	public void addPushMsg(PushMsg pm) {
		mPushMsg.add(pm);
	}

	/**
	 * Static, with an explicit reference to the conf, so the handler holds no hidden reference to
	 * an outer instance.
	 */
	private static class AccountHandler extends Handler {
		AccountConf mAc = null;

		public AccountHandler(AccountConf ac) {
			mAc = ac;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOG_OUT: {
				// obj is the context that startActivity put in, cast back to an activity.
				ModeActivity act = (ModeActivity) msg.obj;
				mAc.logout(act);
				break;
			}
			}
		}

	}

	@Override
	public void startActivity(Context c) {
		// The message targets mHdl and is handed to the alert; once it is delivered,
		// AccountHandler logs out using c, which must be a ModeActivity.
		Message sureMsg = new Message();
		sureMsg.what = MSG_LOG_OUT;
		sureMsg.setTarget(mHdl);
		sureMsg.obj = c;
		Utils.showAlert((ModeActivity) c, R.string.app_name,
				R.string.account_log_out_ensure, sureMsg);
	}
}
