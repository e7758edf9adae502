/*
 * Collects static helpers used across the app. writeMsg logs to logcat and appends the same text
 * to msg.txt in the files directory of the context passed to setMsgContext; until that is set,
 * only logcat gets it. The alert helpers subclass SgsDialog so that its done callback fires a
 * Message or a click listener. A single progress dialog is kept in a static field, and each new
 * one replaces the old. The rest reads HTTP bodies into UTF-8 strings, formats dates with fixed
 * patterns, truncates strings and downloads downsampled bitmaps.
 */
package com.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers: the message log (msg.txt in the files dir, which AccountFunc.uploadErrLog
 * sends), the app's alert and progress dialogs, HTTP and date formatting.
 */
public class Utils {
	private static final String TAG = "WIME";
	public static final String MSG_FILE = "msg.txt";
	/**
	 * getTimeString and getStringTime both use this pattern, so text written by one can be parsed
	 * by the other.
	 */
	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final int MAX_SMS_LEN = 140;

	private static Context sMsgContext;
	/**
	 * showProgressDialog dismisses this dialog before creating another, so at most one is tracked.
	 */
	private static SgsProgressDialog sProgressDialog;

	public static void setMsgContext(Context c) {
		sMsgContext = c;
	}

	public static void writeMsg(String msg) {
		Log.i(TAG, msg);
		// A newline is appended to each message, but a stack trace still spans many lines in the
		// file.
		byte[] line = (msg + "\n").getBytes(StandardCharsets.UTF_8);
		writeMsgD(MSG_FILE, line, line.length);
	}

	public static void writeMsg(Throwable e) {
		writeMsg(getStackTrace(e));
	}

	/**
	 * writeMsgL and the writeMsgD overloads reach only logcat, at info and debug level
	 * respectively.
	 */
	public static void writeMsgL(String msg) {
		Log.i(TAG, msg);
	}

	public static void writeMsgD(String msg) {
		Log.d(TAG, msg);
	}

	public static void writeMsgD(Throwable e) {
		Log.d(TAG, getStackTrace(e));
	}

	/** Appends the first len bytes of buf to the given file in the files dir. */
	public static synchronized void writeMsgD(String file, byte[] buf, int len) {
		// Nothing is written before setMsgContext or when len is zero or negative. Because the
		// method is synchronized, appends from different threads do not interleave within it.
		if (sMsgContext == null || len <= 0) {
			return;
		}
		try {
			// Opening with append set to true makes msg.txt keep growing until something else
			// deletes it.
			OutputStream os = new FileOutputStream(new File(sMsgContext.getFilesDir(), file), true);
			os.write(buf, 0, len);
			os.close();
		} catch (IOException e) {
			Log.e(TAG, "Fail to write " + file, e);
		}
	}

	public static String getStackTrace(Throwable e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		pw.close();
		return sw.toString();
	}

	public static void showAlert(Activity act, int title, int msg) {
		// The cast selects the listener overload, because a bare null would match both this
		// overload and the Message one.
		showAlert(act, title, msg, (DialogInterface.OnClickListener) null);
	}

	/** OK sends okMsg to the target it carries. */
	public static void showAlert(Activity act, int title, int msg, final Message okMsg) {
		// SgsDialog calls done() on OK, which runs onOk and then dismisses. A null okMsg just
		// closes the dialog.
		new AlertDialog(act, title, msg) {
			@Override
			void onOk() {
				if (okMsg != null) {
					okMsg.sendToTarget();
				}
			}
		}.show();
	}

	/** OK calls okListener with DialogInterface.BUTTON_POSITIVE. */
	public static void showAlert(Activity act, int title, int msg,
			final DialogInterface.OnClickListener okListener) {
		new AlertDialog(act, title, msg) {
			@Override
			void onOk() {
				if (okListener != null) {
					okListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
				}
			}
		}.show();
	}

	private abstract static class AlertDialog extends SgsDialog {
		AlertDialog(Activity act, int title, int msg) {
			// The message id is resolved to text here, while the title is passed to SgsDialog as a
			// resource id.
			super(act, title, SgsDialog.MESSAGE_DIALOG, act.getString(msg));
		}

		abstract void onOk();

		@Override
		public void done() {
			onOk();
			dismiss();
		}
	}

	/** Cancelling the dialog (back) sends cancelMsg when there is one. */
	public static void showProgressDialog(int title, int msg, Context c, final Message cancelMsg) {
		// Dismissing first keeps the earlier dialog from staying on screen untracked.
		dismissProgressDialog();
		sProgressDialog = new SgsProgressDialog(c);
		sProgressDialog.setDialogTitle(c.getString(title));
		sProgressDialog.setDialogMsg(c.getString(msg));
		sProgressDialog.setCancelable(true);
		sProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// A message with no handler to deliver to is skipped.
				if (cancelMsg != null && cancelMsg.getTarget() != null) {
					cancelMsg.sendToTarget();
				}
			}
		});
		sProgressDialog.show();
	}

	public static void dismissProgressDialog() {
		if (sProgressDialog != null) {
			if (sProgressDialog.isShowing()) {
				sProgressDialog.dismiss();
			}
			// The field is cleared even when the dialog was already hidden, so a second call does
			// nothing.
			sProgressDialog = null;
		}
	}

	/** HTTP GET; a server that can't be reached is reported as UnknownHostException. */
	public static String connServerForResult(String url) throws UnknownHostException {
		// Any IOException other than UnknownHostException is rethrown as an UnknownHostException
		// carrying the url as its message and the original as its cause. Callers therefore handle
		// one type for both unreachable hosts and HTTP errors.
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			try {
				return readAll(conn.getInputStream());
			} finally {
				conn.disconnect();
			}
		} catch (UnknownHostException e) {
			throw e;
		} catch (IOException e) {
			UnknownHostException u = new UnknownHostException(url);
			u.initCause(e);
			throw u;
		}
	}

	/**
	 * Package-private so HttpRequest can read response bodies with it.
	 */
	static String readAll(InputStream is) throws IOException {
		return new String(readBytes(is), StandardCharsets.UTF_8);
	}

	private static byte[] readBytes(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		CopyStream(is, bos);
		// The stream passed in is closed once it has been drained.
		is.close();
		return bos.toByteArray();
	}

	public static String getImei(Context c) {
		String imei = null;
		try {
			imei = ((TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (SecurityException e) {
			writeMsgD(e);
		}
		// When the telephony call throws SecurityException or returns null, the ANDROID_ID setting
		// is used instead.
		if (imei == null) {
			imei = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return imei;
	}

	public static String parseDateForServer(Date d) {
		return parseDateToString(d, "yyyy-MM-dd");
	}

	public static String parseDateToString(Date d, String format) {
		// A new formatter is created on every call, so no formatter is shared between threads.
		return new SimpleDateFormat(format, Locale.US).format(d);
	}

	public static String getTimeString(Date d) {
		return parseDateToString(d, TIME_FORMAT);
	}

	/** The inverse of getTimeString; 0 when the text is no such time. */
	public static long getStringTime(String time) {
		try {
			return new SimpleDateFormat(TIME_FORMAT, Locale.US).parse(time).getTime();
		} catch (ParseException e) {
			writeMsgD(e);
			// 0 is the epoch, so callers cannot tell a failed parse from that instant.
			return 0;
		}
	}

	public static String limitStrLen(String s, int len) {
		// For example, limitSms on a 150-character string returns its first 140 characters, while
		// null and shorter strings come back unchanged.
		if (s != null && s.length() > len) {
			return s.substring(0, len);
		}
		return s;
	}

	public static String limitSms(String s) {
		return limitStrLen(s, MAX_SMS_LEN);
	}

	public static void CopyStream(InputStream is, OutputStream os) throws IOException {
		byte[] buf = new byte[4096];
		int n;
		// Copying stops at the first read that returns 0 or -1, and neither stream is closed here.
		while ((n = is.read(buf)) > 0) {
			os.write(buf, 0, n);
		}
	}

	/** Downloads an image and decodes it scaled down by powers of two to fit width x height. */
	public static Bitmap GetHttpBitmap(String url, int width, int height) {
		try {
			byte[] data = readBytes(new URL(url).openStream());
			BitmapFactory.Options o = new BitmapFactory.Options();
			// The first pass reads only outWidth and outHeight, without allocating pixels.
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, o);
			int s = 1;
			// s doubles until both sides fit. For 1000x800 into 480x800, s goes from 1 to 2 (500 >
			// 480) to 4, and the decode is 250x200.
			while (o.outWidth / s > width || o.outHeight / s > height) {
				s *= 2;
			}
			// Fresh options reset inJustDecodeBounds, so the second pass returns pixels.
			o = new BitmapFactory.Options();
			o.inSampleSize = s;
			return BitmapFactory.decodeByteArray(data, 0, data.length, o);
		} catch (IOException e) {
			writeMsgD(e);
			return null;
		}
	}
}
