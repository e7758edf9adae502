package com.lannelio.zenano.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;

import com.common.utils.Utils;
import com.lannelio.zenano.NotificationApplication;
import com.lannelio.zenano.TestApp;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import standin.AccountServer;
import standin.GmailFeedServer;

@RunWith(RobolectricTestRunner.class)
public class BtLinkTest {
	Watch watch;
	GmailFeedServer feed;

	@After
	public void tearDown() {
		if (watch != null) {
			watch.stop();
		}
		if (feed != null) {
			feed.stop();
		}
	}

	static void insertSms(String from, String body) {
		ContentValues v = new ContentValues();
		v.put("address", from);
		v.put("body", body);
		v.put("date", System.currentTimeMillis());
		TestApp.app().getContentResolver().insert(Uri.parse("content://sms/inbox"), v);
	}

	static void deliverResult(PendingIntent pi, int code) {
		TestApp.app().sendOrderedBroadcast(shadowOf(pi).getSavedIntent(), null, null, null, code, null, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ShadowSmsManager sms() {
		return shadowOf(SmsManager.getDefault());
	}

	@Test
	public void linkSendsTimeUnreadEventsThenMessagesInOrder() throws Exception {
		feed = new GmailFeedServer("fred", "mailpass").start(0);
		feed.useAsFeed();
		feed.mailbox.add(new GmailFeedServer.Mail("Ann", "a@x", "Hi", "text", new java.util.Date()));
		NotificationApplication app = TestApp.login();
		app.getGmailConf().setUserName("fred");
		app.getGmailConf().setPassword("mailpass");
		watch = new Watch().chosen().start();
		TestApp.waitFor(() -> watch.text().startsWith("MTKSPPForMMI{"));
		assertEquals(1, watch.messages().get(0).getInt("Type"));
		assertEquals(1, watch.await(11).getInt("C"));
		assertEquals(0, watch.await(6).getInt("Index"));
		assertTrue(app.getConnectedBluetoothDevices().contains(Watch.ADDR));
		BtSmsService.sendMessage(app, "{\"Type\":2,\"M\":\"first\"}");
		BtSmsService.sendMessage(app, "{\"Type\":2,\"M\":\"second\"}");
		TestApp.waitFor(() -> watch.count(2) == 2);
		List<JSONObject> all = watch.messages();
		assertEquals("second", all.get(all.size() - 1).getString("M"));
		assertEquals("first", all.get(all.size() - 2).getString("M"));
		assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm() != null);

		AccountServer accounts = new AccountServer().start(0);
		accounts.useAsProxy();
		Utils.writeMsg("an error to report");
		int times = watch.count(1);
		app.sendBroadcast(new Intent(BtSmsService.ALARM_NOTICE));
		TestApp.waitFor(() -> watch.count(1) == times + 1);
		assertEquals(1, accounts.uploads.size());
		accounts.stop();

		BtSmsService.stopSppServer(app);
		TestApp.waitFor(() -> watch.service == null);
		assertTrue(shadowOf(app.getContentResolver()).getContentObservers(Uri.parse("content://sms")).isEmpty());
		assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
		assertFalse(BtSmsService.checkServerStartedSync());
	}

	@Test
	public void messagesWaitWhileTheLinkIsDown() throws Exception {
		NotificationApplication app = TestApp.login();
		watch = new Watch(false).chosen().start();
		BtSmsService.sendMessage(app, BtSmsService.createTime());
		BtSmsService.sendMessage(app, "{\"Type\":2,\"M\":\"late\"}");
		TestApp.idle(12000);
		assertFalse(BtSmsService.checkServerStartedSync());
		watch.connectProfile();
		Intent acl = new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE,
				watch.device);
		app.sendBroadcast(acl);
		TestApp.waitFor(() -> watch.count(2) == 1);
		assertEquals("late", watch.await(2).getString("M"));
		assertEquals(1, watch.count(1));
		assertTrue(app.getBluetoothConf().getConnected());
	}

	static int sendThreads() {
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			n += t.getClass().getName().endsWith("BtSmsService$SendThread") ? 1 : 0;
		}
		return n;
	}

	@Test
	public void restartTakesOverTheQueueAtOnce() throws Exception {
		NotificationApplication app = TestApp.login();
		watch = new Watch().chosen().start();
		watch.await(1);
		for (int i = 0; i < 4; i++) {
			BtSmsService.sendMessage(app, "{\"Type\":2,\"M\":\"m" + i + "\"}");
		}
		TestApp.waitFor(() -> watch.count(2) == 1);
		watch.newConnection();
		long start = System.currentTimeMillis();
		BtSmsService.restartSppServer(app);
		watch.pump();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(System.currentTimeMillis() - start < 1000);
		// the old send thread ends; the new one sends the rest, m0 not again
		TestApp.waitFor(() -> watch.count(2) == 3 && sendThreads() == 1);
		TestApp.idle(2500);
		assertEquals(3, watch.count(2));
		assertEquals("m3", watch.await(2).getString("M"));
	}

	@Test
	public void noLinkLoggedOutOrWithoutChosenWatch() {
		NotificationApplication app = TestApp.app();
		watch = new Watch().chosen().start();
		TestApp.idle(1000);
		assertFalse(watch.socket.isConnected());
		watch.stop();
		TestApp.login();
		app.getBluetoothConf().setBluetoothAddress(null, "");
		watch = new Watch().start();
		TestApp.idle(1000);
		assertFalse(watch.socket.isConnected());
		assertFalse(BtSmsService.checkServerStartedSync());
	}

	@Test
	public void connectingNotificationShowsWhileConnecting() {
		NotificationApplication app = TestApp.login();
		watch = new Watch().chosen();
		shadowOf(watch.socket).blockConnect();
		watch.start();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		TestApp.waitFor(() -> shadowOf(nm).getNotification(1) != null);
		shadowOf(watch.socket).unblockConnect();
		TestApp.waitFor(() -> watch.text().startsWith("MTKSPPForMMI"));
		TestApp.waitFor(() -> shadowOf(nm).getNotification(1) == null);
	}

	@Test
	public void newSmsGoesToTheWatchWhileSmsIsOn() throws Exception {
		NotificationApplication app = TestApp.login();
		watch = new Watch().chosen().start();
		watch.await(1);
		app.getSmsConf().setStatus(false);
		insertSms("+15550001", "hidden");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(TestApp.sentMessages(app).toString().contains("hidden"));
		app.getSmsConf().setStatus(true);
		insertSms("+15550002", "shown");
		JSONObject m = watch.await(2);
		assertEquals("+15550002", m.getString("N"));
		assertFalse(watch.text().contains("Already read"));
	}

	@Test
	public void smsFromTheWatchIsSentAndAnswered() throws Exception {
		TestApp.login();
		watch = new Watch().chosen().start();
		watch.await(1);
		// malformed: phone length 0, then a frame whose end bytes are wrong
		watch.write(0, 0, 1, 0);
		watch.write(0, 0, 1, 2, '5', '5', 0, 1, 'x', 7, 7);
		watch.askSms("+15550003", "Hi there");
		TestApp.waitFor(() -> sms().getLastSentTextMessageParams() != null);
		ShadowSmsManager.TextSmsParams p = sms().getLastSentTextMessageParams();
		assertEquals("+15550003", p.getDestinationAddress());
		assertEquals("Hi there", p.getText());
		deliverResult(p.getSentIntent(), Activity.RESULT_OK);
		JSONObject ret = watch.await(9);
		assertEquals("OK", ret.getString("R"));
		assertEquals("+15550003", ret.getString("P"));
		assertEquals("Hi there", ret.getString("M"));

		String longText = "This message is longer than seventy characters, so it goes out in parts; "
				+ "the watch gets one answer for all of them, which is the first failure, or OK once "
				+ "the last part is out.";
		watch.askSms("+15550004", longText);
		TestApp.waitFor(() -> sms().getLastSentMultipartTextMessageParams() != null);
		List<PendingIntent> parts = sms().getLastSentMultipartTextMessageParams().getSentIntents();
		assertTrue(parts.size() > 1);
		deliverResult(parts.get(0), SmsManager.RESULT_ERROR_RADIO_OFF);
		for (int i = 1; i < parts.size(); i++) {
			deliverResult(parts.get(i), Activity.RESULT_OK);
		}
		TestApp.waitFor(() -> watch.count(9) == 2);
		TestApp.idle(3000);
		assertEquals(2, watch.count(9));
		assertEquals("ERROR_RADIO_OFF", watch.await(9).getString("R"));
	}
}
