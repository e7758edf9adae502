/*
 * Tests the calendar sync of CalendarEventHandler against events inserted into the calendar
 * provider. Results are read from the messages given to BtSmsService, drained through
 * TestApp.sentMessages and filtered to Type 6, and from the alarms in ShadowAlarmManager. A sync
 * sends one message per upcoming occurrence, or a single Index 0 message when there is none. It
 * sets one RTC alarm per occurrence at its start minus the lead time from CalendarConf, and a
 * fired alarm sends a report for its event. Each call to sent() drains the queue, so it returns
 * only what came after the previous call.
 */
package com.lannelio.zenano.gmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.common.utils.Utils;
import com.lannelio.zenano.MainActivity;
import com.lannelio.zenano.NotificationApplication;
import com.lannelio.zenano.R;
import com.lannelio.zenano.TestApp;
import com.lannelio.zenano.sms.BtSmsMainActivity;
import com.lannelio.zenano.sms.BtSmsService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
	static final long MIN = 60000L;
	static final long HOUR = 60 * MIN;
	static final long DAY = 24 * HOUR;
	NotificationApplication app;
	long now;

	@Before
	public void setUp() {
		app = TestApp.app();
		now = System.currentTimeMillis();
		// Runs the work left from app start and drops the services it started, so tests see only
		// their own messages.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(app).clearStartedServices();
	}

	void event(String title, long start, long end, String rrule) {
		ContentValues v = new ContentValues();
		v.put("title", title);
		v.put("dtstart", start);
		v.put("dtend", end);
		v.put("rrule", rrule);
		app.getContentResolver().insert(Uri.parse("content://com.android.calendar/events"), v);
	}

	/** The calendar messages given to BtSmsService.sendMessage. */
	List<JSONObject> sent() throws Exception {
		List<JSONObject> ret = new ArrayList<JSONObject>();
		for (String s : TestApp.sentMessages(app)) {
			JSONObject o = new JSONObject(s);
			if (o.getInt("Type") == 6) {
				ret.add(o);
			}
		}
		return ret;
	}

	CalendarEventHandler handler() {
		return app.getGmailConf().getCalendarHdl();
	}

	ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void syncSendsUpcomingOccurrencesInOrderWithReminders() throws Exception {
		handler().syncCalendarEvents();
		List<JSONObject> none = sent();
		// With no events the sync still sends one message, with Index 0.
		assertEquals(1, none.size());
		assertEquals(0, none.get(0).getInt("Index"));

		event("Dentist", now + HOUR, now + 2 * HOUR, null);
		event("Standup", now + 2 * HOUR - DAY, now + 2 * HOUR - DAY + 15 * MIN, "FREQ=DAILY;COUNT=30");
		// Party's rrule has an unknown frequency, and Gone lies in the past.
		event("Party", now + 3 * HOUR, now + 5 * HOUR, "FREQ=NOPE");
		event("Gone", now - HOUR, now - HOUR / 2, null);
		shadowOf(app).clearStartedServices();
		handler().syncCalendarEvents();
		List<JSONObject> got = sent();
		// The first three messages are Dentist at +1 h, the next Standup at +2 h and Party at +3
		// h, followed by further Standup days, twenty in all; Index counts from 1.
		assertEquals(20, got.size());
		assertEquals("Dentist", got.get(0).getString("Title"));
		assertEquals("Standup", got.get(1).getString("Title"));
		assertEquals("Party", got.get(2).getString("Title"));
		for (int i = 0; i < got.size(); i++) {
			assertEquals(i + 1, got.get(i).getInt("Index"));
			assertEquals(1, got.get(i).getInt("EventType"));
		}
		JSONObject standup = got.get(1);
		// The Standup message's end is one minute after its start, not the event's 15 minutes.
		assertEquals(Utils.getStringTime(standup.getString("ST")) + MIN, Utils.getStringTime(standup.getString("ET")));

		List<ShadowAlarmManager.ScheduledAlarm> set = alarms().getScheduledAlarms();
		assertEquals(20, set.size());
		long dentistStart = Utils.getStringTime(got.get(0).getString("ST"));
		long first = Long.MAX_VALUE;
		for (ShadowAlarmManager.ScheduledAlarm a : set) {
			assertEquals(AlarmManager.RTC, a.getType());
			first = Math.min(first, a.getTriggerAtMs());
		}
		// The earliest alarm is Dentist's start minus the default lead time of 10 minutes, to
		// within a second.
		assertEquals(now + HOUR - 10 * MIN, first, 1000);
		assertTrue(Math.abs(dentistStart - (now + HOUR)) < 1000);

		ShadowAlarmManager.ScheduledAlarm dentist = null;
		for (ShadowAlarmManager.ScheduledAlarm a : set) {
			dentist = a.getTriggerAtMs() == first ? a : dentist;
		}
		// Firing Dentist's alarm sends one report for it, with EventType 4.
		dentist.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		JSONObject report = sent().get(0);
		assertEquals("Dentist", report.getString("Title"));
		assertEquals(4, report.getInt("EventType"));

		// Type 0 gives a lead time of -1 (see leadTimes), and the sync then sends the same 20
		// messages but leaves no alarm set.
		app.getCalenderConf().setType(0);
		handler().syncCalendarEvents();
		assertEquals(20, sent().size());
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void onlyTheNextTwentyDays() throws Exception {
		event("Weekly", now + HOUR, now + 2 * HOUR, "FREQ=WEEKLY");
		shadowOf(app).clearStartedServices();
		handler().syncCalendarEvents();
		// Within 20 days, a weekly event at +1 h occurs at +1 h, +7 d and +14 d; the one at +21 d
		// is left out.
		assertEquals(3, sent().size());
	}

	@Test
	public void leadTimes() {
		CalendarConf c = app.getCalenderConf();
		long[] expected = { -1, 5 * MIN, 10 * MIN, 30 * MIN };
		for (int t = 0; t < 4; t++) {
			c.setType(t);
			assertEquals(expected[t], c.getPreTime());
		}
		CalendarConf fresh = new CalendarConf(app);
		fresh.load(app);
		// A conf loaded from storage gives 10 minutes even after the setType calls on c.
		assertEquals(10 * MIN, fresh.getPreTime());
	}

	@Test
	public void aBurstOfChangesStartsOneSync() throws Exception {
		event("One", now + HOUR, now + 2 * HOUR, null);
		event("Two", now + 2 * HOUR, now + 3 * HOUR, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		event("Three", now + 3 * HOUR, now + 4 * HOUR, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		// Provider changes do not sync at once: none runs within 400 ms of the last insert, one
		// covering all three events has run by 600 ms, and no second one follows in the next 2 s.
		assertTrue(sent().isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(3, sent().size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(sent().isEmpty());
	}

	@Test
	public void reminderTypeFromSettingsAndCalendarScreen() {
		TestApp.login();
		MainActivity m = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra(MainActivity.MODE, MainActivity.MODE_SETTING)).setup().get();
		// Row 1 of the settings list opens the reminder choice, and item 3 is saved as type 3.
		TestApp.click((ListView) m.findViewById(R.id.listViewConf), 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		CalendarConf reloaded = new CalendarConf(app);
		reloaded.load(app);
		assertEquals(3, reloaded.getType());

		BtSmsMainActivity b = Robolectric.buildActivity(BtSmsMainActivity.class).setup().get();
		ListView list = b.findViewById(R.id.listView);
		assertEquals("[Off, 5 minutes before, 10 minutes before, 30 minutes before]", TestApp.rowTitles(list));
		TextView marked = (TextView) list.getChildAt(3);
		// The chosen row carries radio_on as its right-hand compound drawable.
		assertEquals(R.drawable.radio_on, shadowOf(marked.getCompoundDrawables()[2]).getCreatedFromResId());
		TestApp.click(list, 1);
		// Choosing row 1 saves type 1 and closes the screen.
		assertTrue(b.isFinishing());
		reloaded.load(app);
		assertEquals(1, reloaded.getType());
	}

	@Test
	public void eventsAtOneStartKeepTheirOwnReminders() throws Exception {
		event("Call", now + HOUR, now + 2 * HOUR, null);
		event("Lunch", now + HOUR, now + 2 * HOUR, null);
		handler().syncCalendarEvents();
		List<ShadowAlarmManager.ScheduledAlarm> set = alarms().getScheduledAlarms();
		// Two events with the same start get two alarms, not one shared alarm.
		assertEquals(2, set.size());
		List<String> reported = new ArrayList<String>();
		for (ShadowAlarmManager.ScheduledAlarm a : set) {
			shadowOf(app).clearStartedServices();
			a.operation.send();
			shadowOf(Looper.getMainLooper()).idle();
			reported.add(sent().get(0).getString("Title"));
		}
		// Sorted so the check does not depend on the order in which the alarms are listed.
		java.util.Collections.sort(reported);
		assertEquals("[Call, Lunch]", reported.toString());
	}

	@Test
	public void noEventLeftCancelsTheLastReminders() throws Exception {
		event("Dentist", now + HOUR, now + 2 * HOUR, null);
		handler().syncCalendarEvents();
		assertEquals(1, alarms().getScheduledAlarms().size());
		// Deleting every event and syncing again cancels the remaining alarm and sends the Index 0
		// message.
		app.getContentResolver().delete(Uri.parse("content://com.android.calendar/events"), null, null);
		shadowOf(app).clearStartedServices();
		handler().syncCalendarEvents();
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertEquals(0, sent().get(0).getInt("Index"));
	}

	@Test
	public void anEventWhoseReminderTimeHasPassedIsStillSent() throws Exception {
		// The event starts in 4 minutes, so its 10-minute reminder time has already passed: it is
		// sent with Index 1 but gets no alarm.
		event("Soon", now + 4 * MIN, now + HOUR, null);
		handler().syncCalendarEvents();
		List<JSONObject> got = sent();
		assertEquals(1, got.size());
		assertEquals("Soon", got.get(0).getString("Title"));
		assertEquals(1, got.get(0).getInt("Index"));
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}
}
