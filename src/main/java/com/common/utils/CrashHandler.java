package com.common.utils;

import android.content.Context;

import java.util.Date;

/**
 * Writes an uncaught exception, with the time and the memo, to the message log, then hands it on
 * to the handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final CrashHandler INSTANCE = new CrashHandler();
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private String mMemo = "";

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		Utils.setMsgContext(context);
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	public void setMemo(String memo) {
		mMemo = memo;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Utils.writeMsg("Crash time:\t" + Utils.getTimeString(new Date()));
		Utils.writeMsg("Memo:\t" + mMemo);
		Utils.writeMsg(ex);
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
