package standin;

/**
 * STAND-IN for Android's calendar provider (authority "com.android.calendar"), which Robolectric
 * lacks: the event rows that the app reads from content://com.android.calendar/events.
 */
public class CalendarProvider extends TableProvider {
	public CalendarProvider() {
		super("events", "title TEXT, dtstart INTEGER, dtend INTEGER, rrule TEXT, rdate TEXT, "
				+ "deleted INTEGER DEFAULT 0");
	}
}
