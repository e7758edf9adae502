/*
 * Shared helpers for the Robolectric tests: they reach the test application, store a logged-in
 * account, drive ListViews, read the dialogs shown and drain the services the app started. waitFor
 * is the one waiting loop: it runs the pumps, advances the main looper clock and sleeps in real
 * time, so both main-thread posts and background threads can finish. waitForProgress and idle
 * build on it. The list helpers lay the view out at a fixed size first, since a ListView has no
 * row children until it is laid out.
 */
package com.lannelio.zenano;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import com.common.utils.SgsDialog;
import com.common.utils.SgsProgressDialog;

/** Helpers for the tests: the app, logging in, lists and waiting for background work. */
public class TestApp {
	public static NotificationApplication app() {
		return (NotificationApplication) RuntimeEnvironment.getApplication();
	}

	public static NotificationApplication login() {
		NotificationApplication app = app();
		// Fixed credentials and uid 7; the logout test checks that 7 is kept after a cancelled
		// logout.
		app.getAccountConf().setUserInfo("user@example.com", "secret1", 7);
		app.getAccountConf().save(app);
		return app;
	}

	/** Run while waiting: the Android side that a test plays (e.g. delivering started services). */
	public static final List<Runnable> pumps = new java.util.concurrent.CopyOnWriteArrayList<Runnable>();

	/** Idles the main looper (its clock runs on) until the condition holds, for at most 40 s. */
	public static void waitFor(BooleanSupplier done) {
		// The deadline is in real time, while idleFor only moves the looper's own clock.
		long end = System.currentTimeMillis() + 40000;
		while (true) {
			for (Runnable r : pumps) {
				r.run();
			}
			// Posted work runs before the condition is checked, so a result handed to the main
			// thread is seen in the same round.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				// The real sleep lets background threads progress between rounds.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits until the last progress dialog is gone. */
	public static void waitForProgress() {
		// Only the last progress dialog counts, and it must have been shown: if a click shows no
		// new one, an earlier dismissed dialog ends the wait at once, and if none was ever shown
		// the wait times out.
		waitFor(() -> {
			Dialog last = null;
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d instanceof SgsProgressDialog) {
					last = d;
				}
			}
			return last != null && !last.isShowing();
		});
	}

	/** The last alert (SgsDialog) shown. */
	public static SgsDialog alert() {
		SgsDialog last = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof SgsDialog) {
				// Dismissed alerts are skipped, so the result is the latest one still showing, or
				// null.
				last = d.isShowing() ? (SgsDialog) d : last;
			}
		}
		return last;
	}

	public static String alertText() {
		SgsDialog a = alert();
		return a == null ? null : ((TextView) a.findViewById(R.id.textViewTitle)).getText().toString();
	}

	/** Waits the given real time, idling as waitFor does. */
	public static void idle(long millis) {
		long end = System.currentTimeMillis() + millis;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	public static void click(ListView list, int position) {
		layout(list);
		// Children exist only for laid-out rows, so the child index is the position minus the
		// first visible one.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
				list.getItemIdAtPosition(position));
		// Idling runs whatever the click posted to the main thread before the caller checks
		// results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void layout(View v) {
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 2000);
	}

	/** The first TextView of each row. */
	public static String rowTitles(ListView list) {
		layout(list);
		List<String> ret = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			List<String> t = new ArrayList<String>();
			collect(list.getChildAt(i), t);
			// A row with no visible text gives an empty string, so the list keeps one entry per
			// row.
			ret.add(t.isEmpty() ? "" : t.get(0));
		}
		return ret.toString();
	}

	public static String texts(View v) {
		layout(v);
		List<String> t = new ArrayList<String>();
		collect(v, t);
		return t.toString();
	}

	static void collect(View v, List<String> out) {
		// Hidden or gone views are skipped along with their whole subtree.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), out);
			}
		}
	}

	/** The messages given to BtSmsService.sendMessage while no service runs. */
	public static List<String> sentMessages(NotificationApplication app) {
		List<String> ret = new ArrayList<String>();
		Intent i;
		// Every started service intent is consumed, including those without a message, so a second
		// call returns only newer messages.
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			if (i.getStringExtra(com.lannelio.zenano.sms.BtSmsService.DATA_BT_MSG) != null) {
				ret.add(i.getStringExtra(com.lannelio.zenano.sms.BtSmsService.DATA_BT_MSG));
			}
		}
		return ret;
	}
}
