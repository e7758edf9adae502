package standin;

/**
 * STAND-IN for Android's SMS provider (authority "sms"), which Robolectric lacks: the inbox rows
 * that the app reads from content://sms/inbox.
 */
public class SmsInboxProvider extends TableProvider {
	public SmsInboxProvider() {
		super("inbox", "address TEXT, person TEXT, body TEXT, date INTEGER, read INTEGER DEFAULT 0");
	}
}
