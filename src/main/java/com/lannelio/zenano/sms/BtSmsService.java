/*
 * Runs an Android service that keeps one Bluetooth RFCOMM serial link to a paired device, pushes
 * JSON text strings to it, and sends as SMS the text frames the device writes back. Requests
 * arrive as startService intents carrying a "request" code, which onStartCommand turns into
 * BtSppHandler messages that end in startSppService, restartSppService, sendSppMessage or
 * refreshMessage. A SendThread connects and then drains queued strings over the socket, retrying
 * and reconnecting as needed. A ServerThread reads the socket, finds frame headers and feeds bytes
 * to SmsMsg, which parses a phone number and text and hands them to SmsManager. The connected
 * flag, streams, socket and thread references are shared between these threads; the flag is read
 * and written under the class lock.
 */
package com.lannelio.zenano.sms;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.util.Log;

import com.common.utils.Utils;
import com.lannelio.zenano.MainActivity;
import com.lannelio.zenano.NotificationApplication;
import com.lannelio.zenano.R;
import com.lannelio.zenano.account.AccountFunc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several fields below are static so that the static helpers at the end can read connection state
 * and cancel the alarm from any Context without holding a service instance.
 */
public class BtSmsService extends Service {
    public static final String TAG = "NSBTS";
	private static final String BLUETOOTH_SPP_NAME = "WiMe SMS Gmail";
	/**
	 * The well-known Serial Port Profile UUID, used by SendThread.startSppService to create the
	 * RFCOMM socket.
	 */
	private static final String BLUETOOTH_SPP_UUID = "00001101-0000-1000-8000-00805f9b34fb";

	private static final String RETURN_CODE = "MTKSPP60v1";
	/**
	 * Written once to the output stream right after each successful connect, before the link is
	 * marked started.
	 */
	private static final String CONNECT_MSG = "MTKSPPForMMI";
	
	private BluetoothAdapter mBtAdapter;
	/**
	 * The socket and both streams are replaced on each connect and set to null by
	 * closeBluetoothSockets; ServerThread compares mInputStream with its own copy to know when its
	 * connection has gone.
	 */
	private BluetoothSocket  mClientSocket;
	private InputStream	mInputStream;
	private OutputStream	mOutputStream;
	private HandlerThread mHandlerThread;
	private BtSppHandler mHandler;
	/**
	 * Outgoing strings waiting to be written, guarded by their own monitor; SendThread.run holds
	 * that lock for a whole sending pass and removes entries once they are written.
	 */
	private List<String> mMessageQueue = new ArrayList<String> ();
	
	/**
	 * Set in onDestroy; SendThread.run checks it on every loop pass and stops.
	 */
	private boolean mIsOnDestroy;
	private SmsObserver mObserver;
	private SmsObserver mmsObserver;
	
	
	private Notification mSppNotification;
	private PendingIntent mPIntent;
	/**
	 * Guarded by the class lock through setServerStateSync and checkServerStartedSync; it means
	 * "streams open and CONNECT_MSG written".
	 */
	private static boolean mSppServerStarted;

	
	private static NotificationApplication mApp = null;
	public static final String SMS_RESULT = "com.weimi.SMS_SEND_RESULT";
	/* Subroutines for native methods */
	private native String getEncodedString(String rawString);
	private native String getSourceString();
	
	/*
	 * For repeated notification 
	 */
	public static final String ALARM_NOTICE = "com.weimi.ALARM_NOTICE";
	public static final String HEIGHT_NOTICE = "com.weimi.HEIGHT_NOTICE";
	static final String ACTION_SMS_DELIVERY_RESULT = "com.lannelio.zenano.sms.delivery";
	static final String ACTION_SMS_SENT_RESULT = "com.lannelio.zenano.sms.sent";
	static final int __LINE__() { 
		    StackTraceElement[] e = new Throwable().getStackTrace(); 
		        return e[1].getLineNumber(); 
		}  
	private static boolean SHOW_NOTIFY_ICON = true;
	private static boolean ENABLE_SYSTEM_TIMETICK = false;
	private static boolean UPDATE_SERVER_SOCKET_EACH_TIME = true;

	/*
	 * Message type
	 * 
	 */
	private static final int MSG_NONE = 1;
	/**
	 * Request codes carried in the intent's "request" extra and reused as BtSppHandler message
	 * what values.
	 */
	private static final int MSG_START_BLUETOOTH = 1;
	private static final int MSG_SEND_BLUETOOTH = 2;
	private static final int MSG_START_SPP_SERVER = 3;
	private static final int MSG_STOP_SPP_SERVER = 4;
	private static final int MSG_REFRESH_REQUEST = 5;
	private static final int MSG_NEW_SMS = 6;
	private static final int MSG_HEIGHT_REQUEST = 7;
	private static final int MSG_SYNC_CALENDARS = 9;
	private static final int MSG_REPORT_REMINDER = 10;
	private static final int MSG_RESTART_SPP_SERVER = 11;
	
	private static final int MSG_IND_NEW_MESSAGE = 1003;
	private static final int MSG_IND_SYSTIME_TICK = 1004;
	private static final int MSG_IND_SMS_SENT = 1005;
	private static final int MSG_IND_SMS_DELIVERY = 1006;
	private static final int MSG_IND_NEW_SMS_COUNT = 1007;
	private static final int MSG_IND_GMAIL_ICON = 1008;
	private static final int MSG_IND_CALENDAR_INFO = 1009;
	private static final int MSG_IND_WEATHER_TODAY_INFO = 1010;
	private static final int MSG_IND_WEATHER_TOMORROW_INFO = 1011;
	private static final int MSG_IND_ALARM = 1012;
	
	public static final String EXTRA_UNREAD_COUNT = "unread_count";
	public static final String EXTRA_CALENDAR_INFO = "calendar_info";
	public static final String EXTRA_WEATHER_TODAY_INFO = "weather_today_info";
	public static final String EXTRA_WEATHER_TOMORROW_INFO = "weather_tomorrow_info";
	
	/*
	 * Intent request type string
	 * 
	 */
	static final String REQUEST_START_SPP_SERVER = "start_spp_server";
	static final String REQUEST_STOP_SPP_SERVER = "stop_spp_server";
	static final String REQUEST_IND_NEW_MESSAGE = "ind_new_message";
	static final String REQUEST_IND_SYSTEM_TIME = "ind_sys_time";
	public static final String REQUEST_IND_GMAIL_ICON = "ind_gmail_icon";
	public static final String REQUEST_IND_CALENDAR = "ind_calendar_event";
	public static final String REQUEST_IND_WEATHER_TODAY = "ind_weather_today";
	public static final String REQUEST_IND_WEATHER_TOMORROW = "ind_weather_tomorrow";
	public static final String REQUEST_IND_ALARM = "ind_alarm";
	
	/*
	 * Intent tag
	 * 
	 */
	public static final String DATA_BT_ADDR = "DATA_BT_ADDR";
	public static final String DATA_BT_MSG = "DATA_BT_MSG";
	/**
	 * Both constants name the same extra key, so onStartCommand reads the same value whichever one
	 * it uses.
	 */
	static final String EXTRA_SPP_REQUEST = "request";
	private static final String EXTRA_REQUEST = "request";
	private static final int SEND_SMS_IND_DELAY = 1000;
	/**
	 * 180,000 ms is three minutes: after a failed send, SendThread reconnects only if its last
	 * connect attempt is older than this.
	 */
	private static final int MIN_CONNECT_TIME = 180 * 1000;
	/**
	 * 600,000 ms is ten minutes, the period of the repeating ALARM_NOTICE broadcast set after each
	 * connect attempt.
	 */
	private static final int ALARM_REPEAT = 10 * 60 * 1000;
	/**
	 * At most one reader and one sender are referenced at a time; starting a new one interrupts
	 * and replaces the old reference.
	 */
	private static Thread mServerThrd = null;
	private static SendThread mSendThrd = null;
	
	/**
	 * The single repeating alarm; setAlarm cancels it before making a new one, and the static
	 * restart and stop helpers cancel it too.
	 */
	private static PendingIntent alarmSender = null;
	static private int mSysApiVer = 0;
	

	/**
	 * Under the class lock, sets the flag and either adds the stored Bluetooth address to the
	 * application's connected list or clears that list.
	 */
	private static  void setServerStateSync(boolean stat) {
		synchronized (BtSmsService.class) {
			mSppServerStarted = stat;
			if (mSppServerStarted) {
				String addr = mApp.getBluetoothConf().getBluetoothAddress();
				mApp.addConnectedBluetoothDevices(addr);
			} else {
				mApp.removeBluetoothDevices();
			}
		}
	}
	/**
	 * Reads the flag under the same lock that setServerStateSync writes it with, so threads see a
	 * consistent value.
	 */
	public static boolean checkServerStartedSync() {
		synchronized (BtSmsService.class) {
			return mSppServerStarted;
		}
	}
	
	/**
	 * Parser for one SMS frame body, driven byte by byte with status running from 3 to 9; status 0
	 * means the frame is over and later bytes do nothing.
	 */
	private class SmsMsg {
		private String mPhoneNumber;
		private String mSms;
		private int status;
		public SmsMsg() {
			// 3 waits for the phone length byte, the first byte after the 0,0,1 header.
			status = 3;
			len = 0;
			mPhoneNumber = null;
			mSms = null;
			buffer = null;
		}
		int len;
		private byte[] buffer;
		// Frame body: phone length, phone bytes, two-byte text length, text bytes, then two zero bytes
		private boolean feedByte(byte b) {
			boolean finished = false;
			if ( 3 == status) {
				// Bytes are signed, so only phone lengths 1 to 127 are accepted; a 0 or any value
				// from 128 up ends the frame without sending.
				if ( b <= 0 ) {
					Utils.writeMsgL("feedByteExit:\t281 " + b);
					finished = true;
					status = 0;
				} else {
					len = b;
					status = 4;
					buffer = new byte[len];
				}
			}else if ( 4 == status) {
				// buffer.length - len writes from index 0 upward: for a length of 3, len goes 3,
				// 2, 1 and fills indices 0, 1, 2.
				buffer[buffer.length - len] = b;
				len--;
				if ( len == 0 ) {
					try {
						mPhoneNumber = new String(buffer, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						Utils.writeMsg("feedByteExit:\t"+e);
						e.printStackTrace();
						finished = true;
						status = 0;
					}
					buffer = null;
					status = 5;
				}
			}else if ( 5 == status) {
				if ( b < 0 ) {
					Utils.writeMsgL("feedByteExit:\t306 " + b);
					finished = true;
					status = 0;
				} else {
					// The high byte must be 0 to 127; it is scaled by 256 before the low byte is
					// added.
					len = b * 256 ;
					buffer = null;
					status = 6;
				}
			} else if ( 6 == status ) {
				// the low byte of the length is unsigned
				len += b & 0xff;
				// For a high byte of 1 and a low byte of 0x2C, len is 256 + 44 = 300 text bytes;
				// the largest possible value is 127 * 256 + 255 = 32767.
				if ( len < 0 ) {
					Utils.writeMsgL("feedByteExit:\t317 " + b);
					finished = true;
					status = 0;
				} else {
					// An empty text skips the body and goes straight to the terminator check.
					if ( len == 0 ){
						buffer = new byte[len];
						mSms = "";
						status = 8;
					} else {
						buffer = new byte[len];
						status = 7;
					}	
				}
			} else if ( 7 == status) {
				buffer[buffer.length - len] = b;
				len--;
				if ( len == 0 ) {
					try {
						mSms = new String(buffer, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						Utils.writeMsg(e);
						finished = true;
						status = 0;
					}
					status = 8;
				}
			} else if ( 8 == status ) {
				// The body must be followed by exactly two zero bytes; any other byte drops the
				// frame unsent.
				if ( b == 0 ) {
					status = 9;
				} else {
					Utils.writeMsgL("feedByteExit:\t346 " + b);
					finished = true;
					status = 0;
				}
			} else if ( 9 == status ) {
				if ( b == 0 ) {
					status = 0;
					finished = true;
					// The SMS goes out only once both terminator zeros are seen, so a truncated
					// frame sends nothing.
					sendMessage();
				} else {
					Utils.writeMsgL("feedByteExit:\t357 " + b);
					finished = true;
					status = 0;
				}
			}

			return finished;
		}
		private void sendMessage() {
			// nowtime becomes the ID extra shared by all parts, and its int truncation becomes the
			// base request code for the PendingIntents.
			long nowtime = SystemClock.elapsedRealtime();
			int fnowtime = (int)nowtime;
			SmsManager smsManager = SmsManager.getDefault();
			Utils.writeMsgL("ServerThread sendMessage:\t"+mSms);
			// Texts over 70 characters are split by divideMessage, and each part gets its own
			// sent-result broadcast with IDX and TOTAL extras.
			if ( mSms.length()>70 ) {
				ArrayList<String> msgs = smsManager.divideMessage(mSms);
				ArrayList<PendingIntent> pis = new ArrayList<PendingIntent> ();
				int idx = 0;
				for ( String s:msgs ) {
					Intent sender = new Intent("com.weimi.SMS_SEND_RESULT");
					sender.putExtra("PHONE", mPhoneNumber);
					sender.putExtra("MSG", mSms);
					sender.putExtra("IDX", idx++);
					sender.putExtra("TOTAL", msgs.size());
					sender.putExtra("ID", nowtime);

					// idx has already been incremented, so the parts use request codes fnowtime+1
					// through fnowtime+n. getBroadcast matches intents without comparing extras,
					// so reusing one code would return the first PendingIntent with its original
					// IDX for every part.
					PendingIntent pi = PendingIntent.getBroadcast(BtSmsService.this, fnowtime + idx , sender, 0);
					pis.add(pi);
				}
				try {
					smsManager.sendMultipartTextMessage(mPhoneNumber, null, msgs, pis, null);
				} catch ( Exception ex) {
					Utils.writeMsg("Exception when send messages");
					Utils.writeMsg(ex);
					for( String s: msgs) {
						Utils.writeMsg(s);
					}
					for(PendingIntent pi : pis) {
						if ( pi == null) {
							Utils.writeMsg("Null pi");
						}
					}
					Utils.writeMsg("PiSz"+pis.size());
					// A send failure is reported back over Bluetooth as an ERROR_OTHER result,
					// routed through the static sendMessage intent path.
					String jRet = createSMSRet("ERROR_OTHER", mPhoneNumber, mSms);
					BtSmsService.sendMessage(BtSmsService.this, jRet);
				}
			} else {
				Intent sender = new Intent("com.weimi.SMS_SEND_RESULT");

				sender.putExtra("PHONE", mPhoneNumber);
				sender.putExtra("MSG", mSms);
				sender.putExtra("ID", nowtime);
				sender.putExtra("IDX", 0);
				sender.putExtra("TOTAL", 1);
				// A single part uses IDX 0, TOTAL 1 and request code fnowtime; no delivery intent
				// is passed here or in the multipart branch.
				PendingIntent pi = PendingIntent.getBroadcast(BtSmsService.this, fnowtime, sender, 0);
				try {
					smsManager.sendTextMessage(mPhoneNumber, null, mSms, pi, null);
				} catch ( Exception ex) {
					Utils.writeMsg("Exception when send message");
					Utils.writeMsg(ex);
					Utils.writeMsg(mSms);
					if ( pi == null) {
						Utils.writeMsg("Null pi");
					}
					String jRet = createSMSRet("ERROR_OTHER", mPhoneNumber, mSms);
					BtSmsService.sendMessage(BtSmsService.this, jRet);
				}

			}
		}
		/**
		 * len is an end index, not a count, so bytes off through len-1 are fed. The method returns
		 * null once the frame ends, whether sent or dropped, so the caller goes back to header
		 * scanning; ServerThread passes exactly one byte per call.
		 */
		public SmsMsg feedBytes(byte[] buffer, int off, int len) {
			SmsMsg ret = this;
			int i;
			boolean finished = false;
			for (i = off; i < len && !finished; i++) {
				finished = feedByte(buffer[i]);
			}
			if ( finished ) {
				ret = null;
			}
			return ret;
		}
	}
	
	/**
	 * Reader for one connection: scans incoming bytes for frame headers and passes frame bodies to
	 * SmsMsg.
	 */
	private class ServerThread extends Thread{
		String mReturnCode;
		public ServerThread(){
			mReturnCode = null;
		}
		public String getReturnCode() {
			return mReturnCode;
		}
		@Override
		public void run() {
			Utils.writeMsgL("ServerThread start success");
			SmsMsg ret = null;
			byte[] buffer = new byte[100];
			int len = 0;
			boolean exceptioned = false;
			// The stream this reader serves; once it is closed or replaced, the reader ends.
			InputStream in = mInputStream;
			while(true) {
				// The loop ends once closeBluetoothSockets sets the stream to null.
				if ( mInputStream == null) {
					break;
				}
				try {
					// Blocks until data arrives; closing the stream from another thread makes it
					// throw, which leads to the check below.
					len = mInputStream.read(buffer);
                    Utils.writeMsgD("msg.txt", buffer, len);
					int i;
					// Byte by byte, so that a frame ending inside the buffer leaves the rest to
					// the next frame.
					for ( i = 0; i < len; i++) {
						// With no frame open, bytes go to the header scanner; once it returns an
						// SmsMsg, each following byte goes to that object until it returns null.
						if ( ret == null ) {
							ret = this.feedByte(buffer[i]);
						} else {
							ret = ret.feedBytes(buffer, i, i + 1);
						}
					}
					exceptioned = false;
				} catch (IOException e) {
				    Utils.writeMsgD("ServerThread exception get\n");
					Utils.writeMsgD(e);
					exceptioned = true;
				} catch (Exception e) {
					Log.e(TAG, "BSS: failed with unknown exception, BtSmsService 742");
					exceptioned = true;
					Utils.writeMsg("Exception when read instructions");
					Utils.writeMsg(e);
				}
				// After a failure the reader waits 10 s. If the stream was closed or replaced in
				// the meantime, a newer connection owns the link and this reader just exits;
				// otherwise it asks for a reconnect.
				if ( exceptioned ) {
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if ( mInputStream != in ) {
						break;
					}
					Utils.writeMsgL("When read failed to cuased restart service");
					restartSppService();
				}
			}
			mServerThrd = null;
            Utils.writeMsgD("ServerThread exited\n");
		}
		
		/**
		 * Header scanner. 0,0,1 starts a frame; 0,0,0,1 does not, because the third zero falls
		 * back to state 1 and the 1 then resets to 0; 0,0,0,0,1 does start one.
		 */
		private SmsMsg feedByte(byte b) {
			SmsMsg ret = null;
			
			if ( status == 0 ) {
				if ( b == 0 ) {
					status = 1;
				} else {
					status = 0;
				}
			} else if (status == 1){
				if ( b == 0 ) {
					status = 2;
				} else {
					status = 0;
				}
			} else if (status == 2){
				if ( b == 1 ) {
					status = 0;
					ret = new SmsMsg();
				} else if ( b == 0 ) {
					status = 1;
				} else {
					status = 0;
				}
			} 

			return ret;
		}
		int status = 0;
		// 0: none
		// 1: one zero byte seen
		// 2: two zero bytes seen, a 1 starts a new message
	}
	private enum NotificationType {
		Start, Fail, Success
	}
	/**
	 * One sender per connect request: it connects, then loops moving queued strings onto the
	 * socket and reconnecting when sends fail.
	 */
	private class SendThread extends Thread {
		String mAddr = null;
		long mLastConnect = 0;
		/**
		 * True while startSppService runs; restart and start requests are refused during that time
		 * so a connect is not torn down halfway.
		 */
		boolean mIsStarting = false;
		/**
		 * Inbox filled by addMessage under its own lock, so producers never wait on mMessageQueue,
		 * which run holds for a whole pass at 2 s per message.
		 */
		Vector<String> mMsgBuf = new Vector<String> ();
		public SendThread(String addr) {
			mAddr = addr;
		}
		public void addMessage(String s) {
			synchronized(mMsgBuf) {
				mMsgBuf.add(s);
			}
		}
		public boolean isStarting() {
			return mIsStarting;
		}
		// Not under mMessageQueue, which run() holds while it sends; an interrupt ends run().
		public void interruptSafely() {
			this.interrupt();
		}
		public void run() {
			// On a successful connect, sends the current time, syncs calendar events and sends the
			// unread count; otherwise waits 10 s before entering the loop.
			this.startSppService(mAddr);
			if ( BtSmsService.checkServerStartedSync()) {
				this.sendAfterConnect();
			} else {
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
					return;
				}		
			}
			Vector<String> msgBuf = new Vector<String>();
			// Each pass moves the inbox into the shared queue, then tries every queued string in
			// order.
			while ( !mIsOnDestroy && !isInterrupted() ) {
				synchronized(mMsgBuf) {
					msgBuf = new Vector<String>(mMsgBuf);
					mMsgBuf.clear();
				}
				synchronized(mMessageQueue) {
					for(String s: msgBuf) {
						mMessageQueue.add(s);
					}
				}
				// With nothing to send, the thread polls every 10 s.
				if ( mMessageQueue.size() == 0 ) {
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						e.printStackTrace();
						return;
					}
					continue;
				}
				
				// Ends up reflecting the last message tried in the pass, because each success
				// clears a failure from an earlier message.
				boolean toRebuild = false;
				
				synchronized(mMessageQueue) {
					List<String> tobeRemoved = new ArrayList<String>();
					Iterator<String> idx = mMessageQueue.iterator();
					while(idx.hasNext() && !isInterrupted()) {
						String msg = idx.next();
						// Written messages are removed. Failed ones stay queued for the next pass,
						// and a message whose JSON cannot be parsed also stays.
						if ( this.sendSppMessage(msg)) {
							idx.remove();
							toRebuild = false;
						} else {
							toRebuild = true;
							try {
								JSONObject o = new JSONObject(msg);
								int type = o.getInt("Type");
								if ( type == NotificationApplication.BT_MSG_HEIGHT || type == NotificationApplication.BT_MSG_TIME) { // unsent messages of these types are dropped
									idx.remove();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

					}
				}
				

				if ( toRebuild && !isInterrupted() ) {
					Date now = new Date();
					long nowTime = now.getTime();
					// For example, with the last attempt at t, a failure at t+60 s sleeps 10 s,
					// while a failure at t+200 s reconnects.
					if ( nowTime - mLastConnect > MIN_CONNECT_TIME ) {
						Utils.writeMsgL("startSppService becuase failed to connect " + mAddr);
						this.startSppService(mAddr);
					} else {

						try {
							Thread.sleep(10000);
						} catch (InterruptedException e) {
							e.printStackTrace();
							return;
						}
					}
				}
			}
		}
		/**
		 * Success and Fail only cancel the notification. Start posts a connecting notice with no
		 * sound, an empty vibration pattern and auto-cancel; tapping it opens the connection
		 * action.
		 */
		private void sendNotification(NotificationType ty) {
			String data = "";
			int notificationIcon = 0;
			if ( ty == NotificationType.Success) {
				mNM.cancel(NOTIFICATION_ID);
			} else if ( ty == NotificationType.Fail) {
				mNM.cancel(NOTIFICATION_ID);
			} else  {
				if ( ty == NotificationType.Start ) {
					notificationIcon = R.drawable.sms_notify_connect;
					data = BtSmsService.this.getString(R.string.buletooth_connect);
				}
				String tickerText = BtSmsService.this.getString(R.string.app_name);
	            Notification notification = new Notification(notificationIcon, tickerText, System.currentTimeMillis());
	            notification.sound = null;
	            notification.vibrate = new long [0];
	            notification.flags = Notification.FLAG_AUTO_CANCEL;
				Intent i = new Intent("com.lannelio.zenano.action.connection");
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				PendingIntent pt = PendingIntent.getActivity(BtSmsService.this, 0 , i, 0);
				notification.setLatestEventInfo(BtSmsService.this, tickerText, data, pt);
				mNM.notify(NOTIFICATION_ID, notification);
			}
		}
		/**
		 * Returns at once if already connected. Otherwise it records the attempt time that run()
		 * uses for MIN_CONNECT_TIME and flags the thread as starting.
		 */
		private void startSppService(String btAddr) {
			if (BtSmsService.checkServerStartedSync()) {
				Utils.writeMsgD("Return start when already connected"+btAddr);
				return;
			}

			mIsStarting = true;
			Date now = new Date();
			mLastConnect = now.getTime();
			// A null address falls back to the stored configuration, and an empty stored address
			// counts as none.
			if (btAddr == null) {
	            btAddr = mApp.getBluetoothConf().getBluetoothAddress();
	            if ("".equals(btAddr)) {
	            	btAddr = null;
	            }
			}
			// A uid of -1 clears the address, so the attempt fails in the same way as when there
			// is no device.
			if ( mApp.getAccountConf().getUid() == -1) {
				btAddr = null;
			}
			if ( btAddr != null )
				this.sendNotification(NotificationType.Start);
			Utils.writeMsgL("startSppService:\t" + btAddr + "\t"+BtSmsService.checkServerStartedSync());
			BluetoothDevice btDev = null;
			if ( btAddr != null ) {
				btDev = mBtAdapter.getRemoteDevice(btAddr);
			}
			if (btDev == null) {
				this.sendNotification(NotificationType.Fail);
				mIsStarting = false;
				Utils.writeMsgL("startSppService failed: null device");
				return;
			}
			
			// The resolved device's address and name are saved before checking that it is
			// currently connected.
			mApp.getBluetoothConf().setBluetoothAddress(btDev.getAddress(), btDev.getName());

			List<BluetoothDevice> devs = mApp.getConnectedDevices();
			// Only devices already in the application's connected list are tried.
			if ( !devs.contains(btDev) ) {
				this.sendNotification(NotificationType.Fail);
				mIsStarting = false;
				Utils.writeMsgL("startSppService failed: not connected device" + btDev.getAddress());
				return ;
			}

			try {
				// Closing first drops any previous socket; it also nulls mInputStream, which makes
				// the old ServerThread exit rather than restart.
				closeBluetoothSockets();
				if ( mClientSocket == null ) {
					UUID uuid = UUID.fromString(BLUETOOTH_SPP_UUID);
					mClientSocket = btDev.createRfcommSocketToServiceRecord(uuid);
				}
				if ( mClientSocket != null ) {
					// Discovery is cancelled before connect because an ongoing scan slows RFCOMM
					// connection.
					mBtAdapter.cancelDiscovery();
					mClientSocket.connect();
					mInputStream  = mClientSocket.getInputStream();
					mOutputStream = mClientSocket.getOutputStream();
				} else {
					Utils.writeMsgL("startSppService failed:\t null client");
				}
				if( mOutputStream != null && mInputStream != null ) {
					 // Handshake string first, then the started flag, then a new reader, so the
					 // reader only runs on a link already marked started.
					 mOutputStream.write(CONNECT_MSG.getBytes());
                     BtSmsService.setServerStateSync(true);
                     if ( mServerThrd != null ) {
                    	 mServerThrd.interrupt();
                    	 mServerThrd = null;
                     }
                     mServerThrd = new ServerThread();
                     mServerThrd.start();
                     Utils.writeMsgL("startSppService success "+String.valueOf(mClientSocket));
                     this.sendNotification(NotificationType.Success);
				} else {
					BtSmsService.this.closeBluetoothSockets();
					Utils.writeMsgL("startSppService failed:\t null stream");
					this.sendNotification(NotificationType.Fail);
				}
			} catch (IOException e) {
				BtSmsService.this.closeBluetoothSockets();
				this.sendNotification(NotificationType.Fail);
				Utils.writeMsgL("startSppService failed:\t IOException");
				Utils.writeMsgD(e);
			} catch (Exception e) {
				BtSmsService.this.closeBluetoothSockets();
				this.sendNotification(NotificationType.Fail);
				Utils.writeMsg("startSppService failed:\t Exception\n");
				Utils.writeMsg(e);
			}
			// The alarm is reset after every attempt that got past the early returns, whether it
			// succeeded or not.
			this.setAlarm(BtSmsService.this);
			mIsStarting = false;
		}
		/**
		 * Runs once right after connecting; an exception in any step skips the remaining steps.
		 */
		private void sendAfterConnect() {
			try {
				String  jRet = BtSmsService.createTime();
				sendSppMessage(jRet);
				mApp.getGmailConf().getCalendarHdl().syncCalendarEvents();
				String unread = mApp.getGmailConf().getGmailHdl().getUnreadGmailCount();
				sendSppMessage(unread);
			} catch (Exception e) {
				e.printStackTrace();
				Utils.writeMsg("send after connect failed:\t Exception\n");
				Utils.writeMsg(e);
			}
		}
	    /**
	     * Replaces the repeating ALARM_NOTICE broadcast, using elapsedRealtime truncated to int as
	     * the request code.
	     */
	    private void setAlarm(Context context) {
	        AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
	        if (alarmSender != null) {
	            am.cancel(alarmSender);
	            alarmSender = null;
	        }
	        Intent i = new Intent(ALARM_NOTICE);
	        long firstime = SystemClock.elapsedRealtime();
	        int ftime = (int)firstime;
	        alarmSender = PendingIntent.getBroadcast(context, ftime, i, 0);
	        // A trigger time of 0 is already past, so the first broadcast fires at once and then
	        // repeats every ALARM_REPEAT.
	        am.setRepeating(AlarmManager.RTC_WAKEUP, 0, BtSmsService.ALARM_REPEAT, alarmSender);
	    }
		/**
		 * Returns true once the bytes are written. It returns false when there is no stream, which
		 * also clears the started flag, or when the flag is already clear.
		 */
		private boolean sendSppMessage(String msg){
			Date now = new Date();
			boolean haveConnect = false;
			if ( mOutputStream == null ) {
				BtSmsService.setServerStateSync(false);
			} else if (BtSmsService.checkServerStartedSync()) {
				try {
					// getBytes uses the platform default charset.
					byte[] bytes = msg.getBytes();
					mOutputStream.write(bytes);
					Utils.writeMsgL("sendSppMessage:\t"+msg);
					// written, so sent even if the pause below is interrupted
					haveConnect = true;
					// The 2 s pause after each write paces messages on the link.
					Thread.sleep(2000);
				} catch (InterruptedException e) {
				    Utils.writeMsgD("Exception when send, 679\n");
					Utils.writeMsgD(e);
					// keeps the interrupt, so run() ends
					interrupt();
				} catch (IOException e) {
				    Utils.writeMsgD("Exception when send, 683\n");
					Utils.writeMsgD(e);
					// Clearing the flag makes the rest of the pass fail without writing, which
					// sets toRebuild and leads run() toward a reconnect.
					BtSmsService.setServerStateSync(false);
				}
			}

			return haveConnect;
		}
	}

	/**
	 * One-shot background refresh. refreshMessage keeps the running instance so only one runs at a
	 * time.
	 */
	private class RefreshMessagesTask extends AsyncTask<String, String, String> {
		Date mStartTime;
		public RefreshMessagesTask() {
			mStartTime = new Date();
		}
		public Date getStartTime() {
			return mStartTime;
		}
		@Override
		protected String doInBackground(String... params) {
			// Runs off the main thread: chooses a URL, uploads the error log, then queues a time
			// message and calls updateHeight.
			AccountFunc.chooseUrl();
			AccountFunc.uploadErrLog(mApp);
			sendMessagesAfterRefresh();
			return null;
		}
		private void sendMessagesAfterRefresh(){
			String jRet = BtSmsService.createTime();
			BtSmsService.sendMessage(mApp, jRet);
			updateHeight();
		}

		@Override
		protected void onPostExecute(String result) {
			// Clearing the reference lets refreshMessage start the next task.
			mRefreshTask = null;
		}

	}
	private void updateHeight() {
		if (!mBtAdapter.isEnabled()) {
			// do nothing, breaking the process
			return;
		}
	}
	/**
	 * Without a SendThread, the string goes straight into mMessageQueue for the next sender to
	 * pick up; otherwise it goes into that thread's inbox.
	 */
	private void sendSppMessage(String message) {
	    if ( mSendThrd == null) {
	    	synchronized(mMessageQueue) {
	    		mMessageQueue.add(message);
	    	}
	    } else {
	    	mSendThrd.addMessage(message);
	    }
	}
	private RefreshMessagesTask mRefreshTask = null;
	/**
	 * A task running for more than 2*10*60*1000 = 1,200,000 ms, or 20 minutes, is cancelled and
	 * replaced; a younger one makes this request a no-op.
	 */
	private void refreshMessage() {
		if (!mBtAdapter.isEnabled()) {
			// do nothing, breaking the process
			return;
		}
		if (mRefreshTask != null) {
			Date preTime = mRefreshTask.getStartTime();
			Date nowTime = new Date();
			if ( nowTime.getTime() - preTime.getTime() > 2*10*60*1000) {
				if ( mRefreshTask != null) {
					mRefreshTask.cancel(true);
					// onPostExecute does not run for a cancelled task
					mRefreshTask = null;
				}
			}
		}
		if (mRefreshTask == null) {
			Utils.writeMsgL("RefreshMessage start");
			mRefreshTask = new RefreshMessagesTask();
			mRefreshTask.execute("");
		} else {
			Utils.writeMsgL("RefreshMessage ignored");
		}
	}

	/**
	 * Unlike startSppService, this closes the sockets before replacing the sender, and the new
	 * sender uses the stored address.
	 */
	private void restartSppService() {

		if ( mSendThrd != null && mSendThrd.isStarting()) {
			Utils.writeMsgL("restartSppService refused because in starting 239");
			return;
		}
		Thread.yield();
		closeBluetoothSockets();
		if ( mSendThrd != null ) {
			mSendThrd.interruptSafely();
			mSendThrd = null;
		}
	    mSendThrd = new SendThread(null);
		Utils.writeMsgL("startSppService because restartSppService is called 231");
	    mSendThrd.start();
	}
	/**
	 * Interrupts any existing sender and starts a new one for btAddr, where null means the stored
	 * address; it is refused while a connect is in progress.
	 */
	private void startSppService(String btAddr) {
		
		if ( mSendThrd != null && mSendThrd.isStarting()) {
			Utils.writeMsgL("startSppService refused because in starting 253");
			return;
		}	
		if ( mSendThrd != null ) {
			mSendThrd.interruptSafely();
			mSendThrd = null;
		}	
		Utils.writeMsgL("startSppService because startSppService is called 240");
	    mSendThrd = new SendThread(btAddr);
	    mSendThrd.start();
	}

	/**
	 * Two lowercase hex digits per byte, each preceded by a space; the masks handle negative
	 * bytes, so {0x0A, (byte)0xFF} gives " 0a ff".
	 */
	static String getReadableHexString(byte[] bytes) {
		StringBuilder builder = new StringBuilder();
		for (byte b : bytes) {
			builder.append(' ').append(Integer.toHexString((b >> 4) & 0xf)).append(Integer.toHexString(b & 0xf));
		}
		return builder.toString();
	}

	/**
	 * Shared by the connecting notification that SendThread posts and cancels.
	 */
	private final int NOTIFICATION_ID = 1;
	private NotificationManager mNM;

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	/**
	 * Sets up the adapter, handler and notification, starts a connect unless the static flag says
	 * one is already up, and registers the SMS and MMS observers.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "BSS: creating service ...");
		mApp = (NotificationApplication)this.getApplicationContext();
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        mHandlerThread = new HandlerThread("bt_handler_thread");
        mHandlerThread.start();
        // BtSppHandler is built without a Looper argument, so it binds to the looper of the thread
        // running onCreate.
        mHandler = new BtSppHandler(this);

		mNM = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is ongoing and cannot be cleared; it opens MainActivity, and
		// FLAG_UPDATE_CURRENT refreshes an existing PendingIntent's extras.
		if (SHOW_NOTIFY_ICON) {
			Notification notification = new Notification();
			notification.icon = R.drawable.sms_notify;
			notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
			Intent intent = new Intent( this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mPIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			Resources res       = this.getResources();
			notification.setLatestEventInfo(this,
					res.getText(R.string.app_name), res.getText(R.string.bt_sms_running),
					mPIntent);
			mSppNotification = notification;
		}

		if (!BtSmsService.checkServerStartedSync()) {
			Utils.writeMsgL("On create to caused spp service start");
			this.startSppService(null);
		}
		// Both observers post MSG_NEW_SMS to the handler when SMS or MMS conversation content
		// changes.
		Uri SMS_INBOX = Uri.parse("content://sms");  
		ContentResolver cr = getContentResolver();  
		mObserver = new  SmsObserver(mHandler, MSG_NEW_SMS, SMS_INBOX,"SMSChanged");  
		cr.registerContentObserver(SMS_INBOX, true,mObserver);    
		Uri MMS_INBOX = Uri.parse("content://mms-sms/conversations?simple=true");  
		mmsObserver = new  SmsObserver(mHandler, MSG_NEW_SMS, MMS_INBOX,"MMSChanged");  
		cr.registerContentObserver(MMS_INBOX, true,mmsObserver);
		mSysApiVer = Build.VERSION.SDK_INT;
		Log.i(TAG, "BSS: system api level = " + mSysApiVer);
	}
	/**
	 * Maps the intent's request code to a handler message. It returns START_STICKY, so after a
	 * kill the system may restart the service with a null intent, which dispatches nothing.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		int ret = START_STICKY;
		super.onStartCommand(intent, flags, startId);
		if (intent != null){
            // With Bluetooth off or absent, only a stop request is acted on, and only while the
            // link is marked started.
            if (mBtAdapter == null || !mBtAdapter.isEnabled() ) {
                if (checkServerStartedSync()) {
                    int request = MSG_NONE;
                    if (intent != null) {
                        request = intent.getIntExtra(EXTRA_REQUEST, MSG_START_BLUETOOTH);
                    }
                    if (MSG_STOP_SPP_SERVER == request) {
                        mHandler.sendEmptyMessage(MSG_STOP_SPP_SERVER);
                    }
                }
            } else {
				int request = intent.getIntExtra(EXTRA_SPP_REQUEST, -1);
				Message msg = new Message();
				switch (request) {
				case MSG_START_BLUETOOTH:
					msg.what = MSG_START_SPP_SERVER;
					// Only this case passes an address; MSG_START_SPP_SERVER sends a null obj, so
					// the stored address is used.
					msg.obj	 = intent.getStringExtra(DATA_BT_ADDR);
					mHandler.sendMessage(msg);
					break;
				case MSG_START_SPP_SERVER:
					Utils.writeMsgL("BtSmsService 958, Message caused start");
					msg.what = MSG_START_SPP_SERVER;
					mHandler.sendMessage(msg);
					break;
				case MSG_STOP_SPP_SERVER:
					msg.what = MSG_STOP_SPP_SERVER;
					mHandler.sendMessage(msg);
					break;
				case MSG_SEND_BLUETOOTH:
					msg.what = MSG_SEND_BLUETOOTH;
					msg.obj  = intent.getStringExtra(DATA_BT_MSG);
					mHandler.sendMessage(msg);
					break;
				case MSG_RESTART_SPP_SERVER:
					Utils.writeMsgL("BtSmsService 948, Message caused restart");
					msg.what = MSG_RESTART_SPP_SERVER;
					mHandler.sendMessage(msg);
					break;
				case MSG_REFRESH_REQUEST:
					msg.what = MSG_REFRESH_REQUEST;
					mHandler.sendMessage(msg);
					break;
				case MSG_HEIGHT_REQUEST:
					msg.what = MSG_HEIGHT_REQUEST;
					mHandler.sendMessage(msg);
					break;
				default:
					break;
				}
            }
            if (mSysApiVer < 0 && mSysApiVer >= 7) {
	    	    ret = START_REDELIVER_INTENT;
            }
        }
		return ret;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	/**
	 * Clears the started flag first so that sendSppMessage stops writing, then closes the input,
	 * output and socket, each in its own try so one failure does not skip the rest.
	 */
	private void closeBluetoothSockets() {
		setServerStateSync(false);
		if( mBtAdapter != null && mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
		}
		try {
			if ( mInputStream != null) {
				mInputStream.close();
			}
			mInputStream = null;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			Utils.writeMsg(e);
		}
		try {
			if ( mOutputStream != null ) {
				mOutputStream.close();
			}
			mOutputStream = null;

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			Utils.writeMsg(e);
		}
		try {
			if ( mClientSocket != null ) {
				Utils.writeMsgL("Bluetooth Closed "+mClientSocket);
				mClientSocket.close();
			}
			mClientSocket = null;
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			Utils.writeMsg(e);
		}
		Utils.writeMsgL("Bluetooth Closed");
		Thread.yield();
	}

	/**
	 * Order matters: the destroy flag and interrupt stop the sender loop first, then the observers
	 * and handler thread go, and the link is closed last.
	 */
	@Override
	public void onDestroy() {
	    Log.i(TAG, "BSS: calling onDestroy ...");
		mIsOnDestroy = true;
		if ( mSendThrd != null ) {
			mSendThrd.interruptSafely();
			mSendThrd = null;
		}
		getContentResolver().unregisterContentObserver(mObserver);
		getContentResolver().unregisterContentObserver(mmsObserver);
		mHandlerThread.quit();
		setServerStateSync(false);
		Thread.yield();
		if (SHOW_NOTIFY_ICON) {
			stopForeground(true);
		}
		closeBluetoothSockets();
		super.onDestroy();
        Log.i(TAG, "BSS: service destroyed");
	}

	/**
	 * Static nested handler holding an explicit service reference; every case calls back into that
	 * service instance.
	 */
	private static class BtSppHandler extends Handler {
		private String mLocalRandom;
		private boolean CHECK_DEVICE_WITH_SEC_CODE = false;
		private boolean mClientDeviceValid = false;
		private BtSmsService service;
		public BtSppHandler(BtSmsService s) {
			this.service = s;
		}
		@Override
		public void handleMessage(Message msg) {
		    if ( service != null ) {
	            switch(msg.what) {
	            case MSG_START_SPP_SERVER:
	                service.startSppService((String)msg.obj);
	                break;
	            case MSG_STOP_SPP_SERVER:
	                Log.i(TAG, "BSS: recv MSG_STOP_SPP_SERVER");
	                // stopSelf leads to onDestroy, which closes the link.
	                service.stopSelf();
	                break;
	            case MSG_RESTART_SPP_SERVER:
	            	service.restartSppService();
	            	break;
	            case MSG_REFRESH_REQUEST:
	            	service.refreshMessage();
	            	break;
	            case MSG_SEND_BLUETOOTH:
	                service.sendSppMessage((String)msg.obj);
	                break;
	            case MSG_NEW_SMS:
	                // Only when the SMS feature is on: each string returned by refreshUnreadSms is
	                // sent over Bluetooth through the intent path.
	                if (mApp.getSmsConf().isStatusOn()) {
	                    List<String> messages = SmsConf.refreshUnreadSms(service);
	                    if (messages != null) {
	                        for(String msg_sms: messages) {
	                            // indication for new sms
	                            BtSmsService.sendMessage(service, msg_sms);
	                        }
	                    }
	                }
	                break;
	            case MSG_HEIGHT_REQUEST:
	                service.updateHeight();
	                break;
	
	            default:
	                break;
	            }
		    }
		}
	}
	/**
	 * Refused while a sender is mid-connect. Otherwise it cancels the alarm and asks the running
	 * service, or a newly started one, to restart the link.
	 */
	public static void restartSppServer(Context ctx) {
		Utils.writeMsgL("BSS: request restarting server ...");

		if ( mSendThrd != null && mSendThrd.isStarting()) {
			Utils.writeMsgL("Abort stop for it is in progress");
			return;
		}
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		if( alarmSender != null) {
			am.cancel(alarmSender);
			alarmSender = null;
		}
		Intent intent = new Intent(ctx, BtSmsService.class);
		intent.putExtra(EXTRA_SPP_REQUEST, MSG_RESTART_SPP_SERVER);
		ctx.startService(intent);
	}
	/**
	 * The stop request is sent only while the link is marked started, but the alarm is cancelled
	 * in every case.
	 */
	public static void stopSppServer(Context ctx) {
        Log.v(TAG, "BSS: request stopping server ...");

		if (checkServerStartedSync()) {
			// send message telling Bluetooth Service to stop this service
			Intent intent = new Intent(ctx, BtSmsService.class);
			intent.putExtra(EXTRA_SPP_REQUEST, MSG_STOP_SPP_SERVER);
			ctx.startService(intent);
		}
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		if( alarmSender != null) {
			am.cancel(alarmSender);
			alarmSender = null;
		}
	}

	/**
	 * Entry point usable from any Context or thread: the string travels by intent to
	 * onStartCommand, then to the handler, then to sendSppMessage.
	 */
	public static void sendMessage(Context ctx, String message) {
		Intent intent = new Intent(ctx, BtSmsService.class);
		intent.putExtra(EXTRA_SPP_REQUEST, MSG_SEND_BLUETOOTH);
		intent.putExtra(DATA_BT_MSG, message);
		ctx.startService(intent);
	}
	public static void sendHeightMessage(Context ctx) {
		Intent intent = new Intent(ctx, BtSmsService.class);
		intent.putExtra(EXTRA_SPP_REQUEST, MSG_HEIGHT_REQUEST);
		ctx.startService(intent);
	}
	public static void refreshMessage(Context ctx) {
		Intent intent = new Intent(ctx, BtSmsService.class);
		intent.putExtra(EXTRA_SPP_REQUEST, MSG_REFRESH_REQUEST);
		ctx.startService(intent);
	}
	/**
	 * Sends request code MSG_REPORT_REMINDER, and only while the link is marked started.
	 */
	public static void reportCalendarReminder(Context ctx) {
		if (checkServerStartedSync()) {
			Intent intent = new Intent(ctx, BtSmsService.class);
			intent.putExtra(EXTRA_SPP_REQUEST, MSG_REPORT_REMINDER);
			ctx.startService(intent);
		}
	}
	/**
	 * Builds {"Type": BT_MSG_TIME, "T": current time string}. A JSONException is only printed, so
	 * the result may lack fields.
	 */
	public static String createTime() {
		Date now = new Date();
		JSONObject jo = new JSONObject();
		try {
			jo.put("Type", NotificationApplication.BT_MSG_TIME);
			jo.put("T", Utils.getTimeString(now));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo.toString();
	}
	/**
	 * Builds the SMS result JSON with P as the number, M as the text and R as the status, for
	 * example ERROR_OTHER.
	 */
	public static String createSMSRet(String status, String number, String msg) {

		JSONObject jo = new JSONObject();
		try {
			jo.put("Type", NotificationApplication.BT_MSG_SMSRET);
			jo.put("P", number);
			jo.put("M", msg);
			jo.put("R", status);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo.toString();
	}
}
