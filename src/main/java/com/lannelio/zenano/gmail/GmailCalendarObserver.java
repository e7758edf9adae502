/*
 * Turns content change notifications into one delayed handler message carrying the code and the
 * observed URI.
 */
package com.lannelio.zenano.gmail;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.common.utils.Utils;

public class GmailCalendarObserver extends ContentObserver {
	
	private static final int SEND_MSG_DELAY_TIME = 500;
	private Handler mHdl;
	private int mCode;
	private Uri mUri;
	public GmailCalendarObserver(Handler handler, int code, Uri uri) {
		super(handler);
		mHdl = handler;
		mCode = code;
		mUri = uri;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		Message msg = new Message();
		msg.what = mCode;
		msg.obj = mUri;
		// Removing pending messages with the same code before re-posting after 500 ms means a
		// burst of changes triggers a single sync. It also removes any other messages on the
		// handler that use that code.
		mHdl.removeMessages(mCode);
		Utils.writeMsgL("onChange:\t" + mUri + ", " + mCode);
		mHdl.sendMessageDelayed(msg, SEND_MSG_DELAY_TIME);
	}
}
