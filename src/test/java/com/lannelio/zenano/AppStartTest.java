/*
 * Starts MainActivity under Robolectric with and without a stored account and checks where it
 * leads. Without an account it finishes and hands over to AccountMainActivity. After TestApp.login
 * it shows the on/off list of notification sources and saves each toggle to storage. The settings
 * list is reached through onNewIntent, and its rows open the Gmail and Bluetooth screens. Saved
 * state is always checked through a newly loaded conf, so storage is read rather than the objects
 * the screen holds.
 */
package com.lannelio.zenano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.lannelio.zenano.account.AccountMainActivity;
import com.lannelio.zenano.bluetooth.BluetoothActivity;
import com.lannelio.zenano.gmail.CalendarConf;
import com.lannelio.zenano.gmail.GmailActivity;
import com.lannelio.zenano.sms.SmsConf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void loggedOutStartOpensWelcome() {
		// A fresh test application holds no account, so setup() already sees the activity
		// finishing.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(c.get().isFinishing());
		Intent next = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(AccountMainActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void loggedInShowsBothListsAndSavesToggle() {
		NotificationApplication app = TestApp.login();
		MainActivity act = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra(MainActivity.MODE, MainActivity.MODE_NOTIFICATION)).setup().get();
		ListView onOff = act.findViewById(R.id.listViewOnOff);
		// The first argument is the failure message: every visible text in the list, to show what
		// was there instead.
		assertEquals(TestApp.texts(onOff), "[SMS, Gmail, Calendar]", TestApp.rowTitles(onOff));
		TestApp.click(onOff, 0);
		// A new SmsConf loaded from the app proves the tap was written to storage, not only kept
		// by the screen.
		SmsConf reloaded = new SmsConf(app);
		reloaded.load(app);
		assertFalse(reloaded.isStatusOn());

		act.findViewById(R.id.textViewSetting).performClick();
		// The settings tap starts an intent; passing it back to the same activity switches it to
		// the settings list.
		Intent settings = shadowOf(act).getNextStartedActivity();
		act.onNewIntent(settings);
		ListView confs = act.findViewById(R.id.listViewConf);
		assertEquals("[Gmail, Calendar, Bluetooth, Log out]", TestApp.rowTitles(confs));
		assertTrue(TestApp.texts(confs), TestApp.texts(confs).contains("Logged in as user@example.com"));
		app.getGmailConf().setUserName("user");
		TestApp.click(confs, 0);
		assertEquals(GmailActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		TestApp.click(confs, 2);
		assertEquals(BluetoothActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void smsAndCalendarSwitchesAreApart() {
		NotificationApplication app = TestApp.login();
		MainActivity act = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra(MainActivity.MODE, MainActivity.MODE_NOTIFICATION)).setup().get();
		ListView onOff = act.findViewById(R.id.listViewOnOff);
		TestApp.click(onOff, 0);
		// Tapping the Calendar row twice leaves it on, while the SMS row tapped once stays off.
		TestApp.click(onOff, 2);
		TestApp.click(onOff, 2);
		SmsConf sms = new SmsConf(app);
		sms.load(app);
		assertFalse(sms.isStatusOn());
		CalendarConf calendar = new CalendarConf(app);
		calendar.load(app);
		assertTrue(calendar.isStatusOn());
	}
}
