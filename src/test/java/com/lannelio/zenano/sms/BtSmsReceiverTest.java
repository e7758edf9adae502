package com.lannelio.zenano.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;

import com.lannelio.zenano.NotificationApplication;
import com.lannelio.zenano.TestApp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BtSmsReceiverTest {
	NotificationApplication app;
	BluetoothDevice chosen;
	BluetoothDevice other;

	@Before
	public void setUp() {
		app = TestApp.login();
		BtSmsReceiver.lastConnect = 0;
		BtSmsReceiver.lastDisconnect = 0;
		chosen = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Watch.ADDR);
		other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:55:44:33:22:11");
		app.getBluetoothConf().setBluetoothAddress(Watch.ADDR, "Zenano Watch");
		shadowOf(app).clearStartedServices();
	}

	/** The requests given to BtSmsService: a message's text, or "request N". */
	List<String> requests() {
		shadowOf(Looper.getMainLooper()).idle();
		List<String> ret = new ArrayList<String>();
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			String msg = i.getStringExtra(BtSmsService.DATA_BT_MSG);
			ret.add(msg != null ? msg : "request " + i.getIntExtra("request", -1));
		}
		return ret;
	}

	void send(String action, BluetoothDevice d) {
		app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
		shadowOf(Looper.getMainLooper()).idle();
	}

	void result(int code, long id, int idx, int total) {
		app.sendOrderedBroadcast(new Intent(BtSmsService.SMS_RESULT).putExtra("PHONE", "+1555")
				.putExtra("MSG", "text").putExtra("ID", id).putExtra("IDX", idx).putExtra("TOTAL", total),
				null, null, null, code, null, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void timeChangesSendTheTime() throws Exception {
		for (String a : new String[] { Intent.ACTION_TIME_CHANGED, Intent.ACTION_DATE_CHANGED,
				Intent.ACTION_TIMEZONE_CHANGED }) {
			app.sendBroadcast(new Intent(a));
			List<String> r = requests();
			assertEquals(a, 1, r.size());
			assertEquals(1, new JSONObject(r.get(0)).getInt("Type"));
		}
	}

	@Test
	public void aclEventsOfTheChosenWatchOnly() {
		app.getBluetoothConf().setConnected(false);
		send(BluetoothDevice.ACTION_ACL_CONNECTED, other);
		send(BluetoothDevice.ACTION_ACL_DISCONNECTED, other);
		assertTrue(requests().isEmpty());
		assertFalse(app.getBluetoothConf().getConnected());
		send(BluetoothDevice.ACTION_ACL_CONNECTED, chosen);
		assertEquals("[request 11]", requests().toString());
		assertTrue(app.getBluetoothConf().getConnected());
		send(BluetoothDevice.ACTION_ACL_CONNECTED, chosen);
		assertTrue(requests().isEmpty());
		send(BluetoothDevice.ACTION_ACL_DISCONNECTED, chosen);
		assertFalse(app.getBluetoothConf().getConnected());
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals("[request 11]", requests().toString());
	}

	@Test
	public void smsResultsAnswerOncePerMessage() throws Exception {
		result(SmsManager.RESULT_ERROR_GENERIC_FAILURE, 1, 0, 1);
		assertEquals("ERROR_GENERIC_FAILURE", new JSONObject(requests().get(0)).getString("R"));
		result(Activity.RESULT_OK, 2, 0, 3);
		result(Activity.RESULT_OK, 2, 1, 3);
		assertTrue(requests().isEmpty());
		result(Activity.RESULT_OK, 2, 2, 3);
		List<String> r = requests();
		assertEquals(1, r.size());
		JSONObject ok = new JSONObject(r.get(0));
		assertEquals(9, ok.getInt("Type"));
		assertEquals("OK", ok.getString("R"));
		assertEquals("+1555", ok.getString("P"));
		result(SmsManager.RESULT_ERROR_NO_SERVICE, 3, 0, 2);
		result(SmsManager.RESULT_ERROR_RADIO_OFF, 3, 1, 2);
		r = requests();
		assertEquals(1, r.size());
		assertEquals("ERROR_NO_SERVICE", new JSONObject(r.get(0)).getString("R"));
		result(Activity.RESULT_OK, 3, 0, 2);
		assertTrue("the id is free again", requests().isEmpty());
	}
}
