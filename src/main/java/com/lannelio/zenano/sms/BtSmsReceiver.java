/*
 * Dispatches system and app broadcasts to the Bluetooth message service. A link to the configured
 * device restarts the SPP server and marks it connected, and a disconnect marks it disconnected.
 * Time and date changes send the current time, boot restarts the server, and custom notices
 * trigger height, alarm and calendar messages. SMS send results become one report per message,
 * even for messages sent in several parts, using state kept in static fields.
 */
package com.lannelio.zenano.sms;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import com.common.utils.Utils;
import com.lannelio.zenano.NotificationApplication;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BtSmsReceiver extends BroadcastReceiver {
	/**
	 * Remaining part count per multipart message ID, and the IDs whose failure has already been
	 * reported; static so they persist between onReceive calls on separate receiver instances.
	 */
	static Map<Long, Integer> mLongMsgIds = new HashMap<Long, Integer>();
	static Set<Long> mFailedMsg = new HashSet<Long>();
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		Utils.writeMsgL("onReceive:\t" + action);
		NotificationApplication app = (NotificationApplication) context.getApplicationContext();
		if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
        	BluetoothDevice btd = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        	
        	String connectAddr = btd.getAddress();
        	String defaultAddr = app.getBluetoothConf().getBluetoothAddress();
        	Utils.writeMsgL("Connect:\t" + connectAddr + ", " + defaultAddr);
        	// Only the device address saved in the Bluetooth configuration counts; other devices
        	// are logged and ignored.
        	if (connectAddr.equals(defaultAddr)) {
        		long now = new Date().getTime();
        		
        		// Connect events within 5000 ms of the last handled one are dropped, so a burst of
        		// ACL broadcasts restarts the server once.
        		if (now - lastConnect > 5000) {
        			Utils.writeMsgL("Connect ACL succ to restart SppService, BtSmsReceiver.java, 42");
        			BtSmsService.restartSppServer(context);
        			app.getBluetoothConf().setConnected(true);
        			lastConnect = now;
        		}
        	}
        } else if (action.equals(Intent.ACTION_TIMEZONE_CHANGED) || 
        		action.equals(Intent.ACTION_DATE_CHANGED) ||
        		action.equals(Intent.ACTION_TIME_CHANGED)) {
        	String msg = BtSmsService.createTime();
        	
        	BtSmsService.sendMessage(context, msg);
        } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
        	BtSmsService.restartSppServer(context);
		// send height information to device
        } else if (action.equals("com.weimi.HEIGHT_NOTICE")) {
        	heightUpdate(context);
    	} else if (action.equals("com.weimi.ALARM_NOTICE")){
    		timeTrigger(context);
    	}  else if (action.equals("com.weimi.SMS_SEND_RESULT")){
    		smsResult(context, intent);
    	} else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
    		BluetoothDevice btd = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        	
        	String connectAddr = btd.getAddress();
        	String defaultAddr = app.getBluetoothConf().getBluetoothAddress();
        	Utils.writeMsgL("Disconnect:\t" + connectAddr + ", " + defaultAddr);
        	if (connectAddr.equals(defaultAddr)) {
        		long now = new Date().getTime();
        		// Same 5000 ms debounce as for connect, tracked separately in lastDisconnect.
        		if (now - lastDisconnect > 5000) {
        			app.getBluetoothConf().setConnected(false);
        			lastDisconnect = now;
        		}
        	}
        } else if ("com.lannelio.zenano.calendar.EVENT_SYNC".equals(action)) {
    		String jsonStr = intent.getStringExtra("CALJSON");
    		Utils.writeMsgL("Calendar event:\t:" + jsonStr);
    		// The calendar JSON from the CALJSON extra is forwarded unchanged.
    		BtSmsService.sendMessage(context, jsonStr);
    		
    	}
	}

	static long lastConnect = 0;
	static long lastDisconnect = 0;
	
	private void smsResult(Context context, Intent intent) {
		String code;
        switch (getResultCode()) {
        case Activity.RESULT_OK:
                code = "OK";
                break;
        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                code = "ERROR_GENERIC_FAILURE";
                break;
        case SmsManager.RESULT_ERROR_RADIO_OFF:
                code = "ERROR_RADIO_OFF";
                break;
        case SmsManager.RESULT_ERROR_NULL_PDU:
                code = "ERROR_NULL_PDU";
                break;
        case SmsManager.RESULT_ERROR_NO_SERVICE:
                code = "ERROR_NO_SERVICE";
                break;
        default:
                code = "ERROR_OTHER";
        }
        
        String phone = intent.getStringExtra("PHONE");
        String msg = intent.getStringExtra("MSG");
        Long id = intent.getLongExtra("ID", -1);
        int total = intent.getIntExtra("TOTAL", -1);
        int idx = intent.getIntExtra("IDX", -1);
        
        Utils.writeMsgD("SendMessage result get:\t" + phone + ", " + msg + "\n");
        // A single-part message is reported at once with whatever code came back.
        if (total == 1) {
        	String jRet = BtSmsService.createSMSRet(code, phone, msg);
        	Utils.writeMsgD("SendMessage result:\t" + jRet);
        	BtSmsService.sendMessage(context, jRet);
        } else {
        	// The first result for an ID seeds the counter with TOTAL; each result then counts one
        	// part down.
        	if (mLongMsgIds.get(id) == null) {
        		mLongMsgIds.put(id, total);
        	}
        	int left = mLongMsgIds.get(id);
        	left = left - 1;
        	
        	// First failed
        	if (!code.equals("OK")) {
        		// Only the first failure for an ID is reported; later failures for the same ID
        		// stay silent.
        		if (!mFailedMsg.contains(id)) {
        			mFailedMsg.add(id);
        			String jRet = BtSmsService.createSMSRet(code, phone, msg);
            		Utils.writeMsgD("SendMessage result:\t" + jRet + "\n");
            		BtSmsService.sendMessage(context, jRet);
        		}
        	} else if (left == 0) {
        		// Success is reported only once every part has answered and none failed. Example:
        		// TOTAL 3 with results OK, fail, OK counts 2, 1, 0; the failure is sent on the
        		// second result and the third sends nothing.
        		if (!mFailedMsg.contains(id)) {
        			String jRet = BtSmsService.createSMSRet(code, phone, msg);
        			Utils.writeMsgD("SendMessage result:\t" + jRet + "\n");
        			BtSmsService.sendMessage(context, jRet);
        		}
        	}
        	
        	// After the last part both collections drop the ID, so a later message with the same
        	// ID starts fresh.
        	if (left == 0) {
        		mLongMsgIds.remove(id);
        		mFailedMsg.remove(id);
        	} else {
        		mLongMsgIds.put(id, left);
        	}
        }
     }

	private static void timeTrigger(Context context) {
		
		BtSmsService.refreshMessage(context);
	}

	private static void heightUpdate(Context context) {
		
		BtSmsService.sendHeightMessage(context);
    	
    }

}
