package com.lannelio.zenano.gmail;

import static com.lannelio.zenano.TestApp.alert;
import static com.lannelio.zenano.TestApp.alertText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;

import com.common.utils.SgsProgressDialog;
import com.common.utils.Utils;
import com.lannelio.zenano.MainActivity;
import com.lannelio.zenano.NotificationApplication;
import com.lannelio.zenano.R;
import com.lannelio.zenano.TestApp;
import com.lannelio.zenano.mail.MailConf;
import com.lannelio.zenano.mail.MailInfo;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.GmailFeedServer;

@RunWith(RobolectricTestRunner.class)
public class GmailTest {
	GmailFeedServer feed;

	/** A feed on a new port for each test: the JDK's java.net, unlike Android's, keeps the
	 * credentials that the default Authenticator gave for a host and port and sends them again. */
	@Before
	public void startFeed() throws Exception {
		feed = new GmailFeedServer("fred", "mailpass").start(0);
		feed.useAsFeed();
		feed.mailbox.add(new GmailFeedServer.Mail("Ann", "ann@example.com", "Lunch", "At noon?",
				new Date(System.currentTimeMillis() - 60000)));
		feed.mailbox.add(new GmailFeedServer.Mail("Ben", "ben@example.com", "Report", " ",
				new Date(System.currentTimeMillis() - 30000)));
	}

	@After
	public void stopFeed() {
		feed.stop();
	}

	static GmailActivity openGmail(String name, String password) {
		NotificationApplication app = TestApp.login();
		app.getGmailConf().setUserName(name);
		app.getGmailConf().setPassword(password);
		return Robolectric.buildActivity(GmailActivity.class).setup().get();
	}

	static SgsProgressDialog progress() {
		SgsProgressDialog last = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof SgsProgressDialog) {
				last = (SgsProgressDialog) d;
			}
		}
		return last;
	}

	@Test
	public void authorizeWithRightPasswordSavesAndOpensMain() throws Exception {
		GmailActivity a = openGmail("fred@gmail.com", "old");
		assertEquals("fred", ((EditText) a.findViewById(R.id.editTextMailUserName)).getText().toString());
		assertEquals("old", ((EditText) a.findViewById(R.id.editTextPassword)).getText().toString());
		((EditText) a.findViewById(R.id.editTextPassword)).setText("mailpass");
		a.findViewById(R.id.buttonAuthorize).performClick();
		assertTrue(progress().isShowing());
		TestApp.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(!progress().isShowing());
		GmailConf reloaded = new GmailConf(TestApp.app());
		reloaded.load(TestApp.app());
		assertEquals("fred", reloaded.getUserName());
		assertEquals("mailpass", reloaded.getPassword());

		String unread = reloaded.getGmailHdl().getUnreadGmailCount();
		assertEquals(11, new JSONObject(unread).getInt("Type"));
		assertEquals(2, new JSONObject(unread).getInt("C"));
	}

	@Test
	public void feedEntriesBecomeMailsAndEmptyMailboxAPlaceholder() throws Exception {
		GmailHandler h = TestApp.app().getGmailConf().getGmailHdl();
		feed.mailbox.remove(0);
		List<String> mails = h.getNewMail(new GmailAuthenticator("fred", "mailpass", null));
		JSONObject m = new JSONObject(mails.get(0));
		assertEquals("Report", m.getString("S"));
		assertEquals("Ben", m.getString("N"));
		assertEquals("(no text)", m.getString("M"));
		assertEquals(5, m.getInt("Type"));
		TestApp.app().getGmailConf().clearMail();
		feed.mailbox.clear();
		mails = h.getNewMail(new GmailAuthenticator("fred", "mailpass", null));
		assertEquals(1, mails.size());
		assertEquals(0, new JSONObject(mails.get(0)).getInt("Index"));
	}

	@Test
	public void wrongPasswordShowsAlertAndSavesNothing() {
		GmailActivity a = openGmail("fred", "mailpass");
		((EditText) a.findViewById(R.id.editTextPassword)).setText("guess");
		a.findViewById(R.id.buttonAuthorize).performClick();
		TestApp.waitFor(() -> alert() != null);
		assertEquals("The Gmail password is wrong.", alertText());
		assertTrue(!progress().isShowing());
		GmailConf reloaded = new GmailConf(TestApp.app());
		reloaded.load(TestApp.app());
		assertNull(reloaded.getPassword());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void cancellingProgressShowsCancelled() {
		GmailActivity a = openGmail("fred", "mailpass");
		a.findViewById(R.id.buttonAuthorize).performClick();
		progress().cancel();
		TestApp.waitFor(() -> alert() != null);
		assertEquals("The operation was cancelled.", alertText());
	}

	@Test
	public void accountDiscoveryAndMissingAccount() {
		NotificationApplication app = TestApp.login();
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		GmailConf conf = app.getGmailConf();
		conf.startActivity(m);
		TestApp.waitFor(() -> alert() != null);
		assertEquals("No Google account is set on this phone. Add one now?", alertText());
		alert().findViewById(R.id.btnOK).performClick();
		TestApp.waitFor(() -> shadowOf(m).peekNextStartedActivity() != null);
		assertEquals(Settings.ACTION_ADD_ACCOUNT, shadowOf(m).getNextStartedActivity().getAction());

		shadowOf(app).checkActivities(true);
		conf.startActivity(m);
		TestApp.waitFor(() -> alert() != null);
		alert().findViewById(R.id.btnOK).performClick();
		TestApp.waitFor(() -> "The account settings are not installed on this phone.".equals(alertText()));
		shadowOf(app).checkActivities(false);

		Account google = new Account("gina@gmail.com", "com.google");
		shadowOf(AccountManager.get(app)).addAccount(google);
		shadowOf(AccountManager.get(app)).setFeatures(google, new String[] { "service_mail" });
		conf.startActivity(m);
		TestApp.waitFor(() -> shadowOf(m).peekNextStartedActivity() != null);
		assertEquals("gina", conf.getUserName());
		assertEquals(GmailActivity.class.getName(),
				shadowOf(m).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void confsSurviveReloadAndMailOrder() throws Exception {
		NotificationApplication app = TestApp.app();
		GmailConf g = app.getGmailConf();
		g.setUserName("hal@gmail.com");
		g.setPassword("pw");
		g.setStatus(false);
		g.addNewMail(mail("First", new Date(5000000L)));
		g.getNewMail();
		g.save(app);
		GmailConf g2 = new GmailConf(app);
		g2.load(app);
		assertEquals("hal", g2.getUserName());
		assertEquals("pw", g2.getPassword());
		assertTrue(!g2.isStatusOn());
		assertEquals(g.getLastMail(), g2.getLastMail());

		MailConf mc = new MailConf(app);
		mc.addMailConf(new MailInfo("Work", "ivy", "pw", "imap.example.com", 993, MailInfo.MAIL_TYPE_IMAP));
		mc.save(app);
		MailConf mc2 = new MailConf(app);
		mc2.load(app);
		assertEquals(1, mc2.getMailInf().size());
		assertEquals("imap.example.com", mc2.getMailInf().get(0).getHost());
		assertEquals(993, mc2.getMailInf().get(0).getPort());

		List<String> none = mc2.getNewMail();
		assertEquals(1, none.size());
		assertEquals(0, new JSONObject(none.get(0)).getInt("Index"));
		long base = 1000000000000L;
		for (int i = 0; i < MailConf.MAX_MAILS + 2; i++) {
			mc2.addNewMail(mail("Mail " + i, new Date(base + i * 60000L)));
		}
		List<String> got = mc2.getNewMail();
		assertEquals(MailConf.MAX_MAILS, got.size());
		assertEquals("Mail " + (MailConf.MAX_MAILS + 1), new JSONObject(got.get(0)).getString("S"));
		assertTrue(!new JSONObject(got.get(0)).has("EventType"));
		List<String> again = mc2.getNewMail();
		assertEquals(4, new JSONObject(again.get(0)).getInt("EventType"));
		mc2.addNewMail(mail("Old", new Date(base)));
		assertEquals(again.size(), mc2.getNewMail().size());
	}

	static String mail(String subject, Date d) throws Exception {
		return new JSONObject().put("Type", 5).put("S", subject).put("M", "").put("N", "x")
				.put("R", "y").put("T", Utils.getTimeString(d)).toString();
	}
}
