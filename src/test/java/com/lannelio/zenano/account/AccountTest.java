/*
 * Drives the account screens and AccountFunc against an AccountServer shared by every test of the
 * class, which the app's requests reach once useAsProxy has run. Tests fill fields with setText
 * and press buttons. They then wait for the progress dialog to close and read the alert or toast
 * text, the next started activity, the server's stored accounts or the saved AccountConf. The
 * tests cover the welcome screen, the order of the sign-up checks, registering, logging in, the
 * password reset, the account screen, changing the password, logging out from settings, and
 * AccountFunc calls made without a screen.
 */
package com.lannelio.zenano.account;

import static com.lannelio.zenano.TestApp.alert;
import static com.lannelio.zenano.TestApp.alertText;
import static com.lannelio.zenano.TestApp.waitForProgress;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lannelio.zenano.LearnMoreActivity;
import com.lannelio.zenano.MainActivity;
import com.lannelio.zenano.NotificationApplication;
import com.lannelio.zenano.R;
import com.lannelio.zenano.TestApp;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	static AccountServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Started once for the class and stopped after it, so per-test state has to be cleared in
		// reset.
		server = new AccountServer().start(0);
		server.useAsProxy();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void reset() {
		// Accounts and down hosts from one test would otherwise carry into the next; pushes and
		// uploads are not cleared here.
		server.accounts.clear();
		server.downHosts.clear();
	}

	static String next(Activity a) {
		// Each call consumes one started intent; null means no further activity was started.
		Intent i = shadowOf(a).getNextStartedActivity();
		return i == null ? null : i.getComponent().getClassName();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static <T extends Activity> T open(Class<T> c) {
		// Built without an intent, so screens that read extras get none.
		return Robolectric.buildActivity(c).setup().get();
	}

	static void register(String name, String password, String mail) {
		// Creates the account straight through AccountFunc, so login tests need not use the
		// sign-up screen.
		AccountFunc.signup(name, password, mail, 170, 60, new java.util.Date(), 1, TestApp.app());
	}

	@Test
	public void welcomeOpensLoginAndSignUp() {
		AccountMainActivity a = open(AccountMainActivity.class);
		a.findViewById(R.id.buttonLogin).performClick();
		assertEquals(AccountLoginActivity.class.getName(), next(a));
		a.findViewById(R.id.buttonSignUp).performClick();
		assertEquals(AccountRegisterActivity.class.getName(), next(a));
	}

	@Test
	public void signUpRulesInOrder() {
		AccountRegisterActivity a = open(AccountRegisterActivity.class);
		// Each row holds an action (tap the policy or fill the email), the user name and password
		// to type (null leaves the fields as they are) and the expected alert. Each step removes
		// the previous complaint, so the rows show the order in which the checks run.
		String[][] steps = {
				{ null, null, null, "Please agree to the privacy policy." },
				{ "policy", "", "", "Use your email as the user name and a password of 6 to 20 characters." },
				{ null, "", "abc", "Enter the user name." },
				{ null, "anna", "abc", "An email address is needed." },
				{ "mail", "anna", "", "Enter a password." },
				{ null, "anna", "abc", "The password needs at least 6 characters." },
				{ null, "anna", "abcdefghijklmnopqrstu", "The password may have at most 20 characters." } };
		for (String[] s : steps) {
			if ("policy".equals(s[0])) {
				a.findViewById(R.id.textViewPolicy).performClick();
			} else if ("mail".equals(s[0])) {
				type(a, R.id.editTextEmail, "anna@example.com");
			}
			if (s[1] != null) {
				type(a, R.id.editTextUserName, s[1]);
				type(a, R.id.editTextPassword, s[2]);
			}
			a.findViewById(R.id.buttonRegister).performClick();
			// The alert shows no input field for these checks, and OK closes it before the next
			// step; the last row's 21-letter password goes one past the 20-character limit.
			assertEquals(s[3], alertText());
			assertEquals(View.GONE, alert().findViewById(R.id.editText).getVisibility());
			alert().findViewById(R.id.btnOK).performClick();
		}
		// a second tap on the policy unticks it again
		a.findViewById(R.id.textViewPolicy).performClick();
		type(a, R.id.editTextPassword, "secret1");
		a.findViewById(R.id.buttonRegister).performClick();
		// With name, mail and a valid password in place, the unticked policy is again the first
		// complaint.
		assertEquals("Please agree to the privacy policy.", alertText());
	}

	@Test
	public void signUpRegistersAndOpensLogin() {
		AccountRegisterActivity a = open(AccountRegisterActivity.class);
		a.findViewById(R.id.textViewPolicy).performClick();
		a.findViewById(R.id.textViewFemale).performClick();
		a.findViewById(R.id.editTextBirthday).performClick();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at 0, so month 4 shows as 05 in the field.
		d.updateDate(1990, 4, 17);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits for the chosen date to be applied and the dialog to close.
		TestApp.waitFor(() -> !d.isShowing());
		assertEquals("1990-05-17", ((TextView) a.findViewById(R.id.editTextBirthday)).getText().toString());
		type(a, R.id.editTextUserName, "anna");
		// The spaces around the mail are gone by the time it reaches the server, as the check on
		// acc.mail shows.
		type(a, R.id.editTextEmail, " anna@example.com ");
		type(a, R.id.editTextPassword, "secret1");
		type(a, R.id.editTextHeight, "180");
		type(a, R.id.editTextWeight, "75");
		a.findViewById(R.id.buttonRegister).performClick();
		waitForProgress();
		assertEquals(AccountLoginActivity.class.getName(), next(a));
		AccountServer.Account acc = server.accounts.get("anna");
		// Height and weight arrive as decimal strings, 180 as 180.0, and the female tap is stored
		// as Gender 0.
		assertEquals("180.0", acc.fields.get("Height"));
		assertEquals("75.0", acc.fields.get("Weight"));
		assertEquals("0", acc.fields.get("Gender"));
		assertEquals("1990-05-17", acc.fields.get("Birthday"));
		assertEquals("anna@example.com", acc.mail);

		AccountRegisterActivity again = open(AccountRegisterActivity.class);
		again.findViewById(R.id.textViewPolicy).performClick();
		type(again, R.id.editTextUserName, "anna");
		type(again, R.id.editTextEmail, "other@example.com");
		type(again, R.id.editTextPassword, "secret2");
		// Registering the same user name a second time is refused by the server.
		again.findViewById(R.id.buttonRegister).performClick();
		waitForProgress();
		assertEquals("Refused by the server: check the user name and password.", alertText());
	}

	@Test
	public void loginChecksNameThenLogsIn() {
		register("bob@example.com", "secret1", "bob@example.com");
		AccountLoginActivity a = open(AccountLoginActivity.class);
		a.findViewById(R.id.buttonLogin).performClick();
		// These checks show toasts with no progress dialog to wait for: the empty name first, then
		// a name that is not an email.
		assertEquals("Enter your email as the user name.", ShadowToast.getTextOfLatestToast());
		type(a, R.id.editTextUserName, "bob");
		a.findViewById(R.id.buttonLogin).performClick();
		assertEquals("An email address is needed.", ShadowToast.getTextOfLatestToast());
		type(a, R.id.editTextUserName, "bob@example.com");
		type(a, R.id.editTextPassword, "wrong99");
		a.findViewById(R.id.buttonLogin).performClick();
		waitForProgress();
		assertEquals("Login failed: check the user name and password.", ShadowToast.getTextOfLatestToast());
		type(a, R.id.editTextPassword, "secret1");
		a.findViewById(R.id.buttonLogin).performClick();
		waitForProgress();
		assertEquals(MainActivity.class.getName(), next(a));
		NotificationApplication app = TestApp.app();
		// After a successful login the uid the server gave the account is stored in AccountConf.
		assertEquals(server.accounts.get("bob@example.com").uid, app.getAccountConf().getUid());

		AccountLoginActivity b = open(AccountLoginActivity.class);
		// A second screen checks where the left and right images and the forgot-password link
		// lead.
		b.findViewById(R.id.imageViewLeft).performClick();
		assertEquals(MainActivity.class.getName(), next(b));
		b.findViewById(R.id.imageViewRight).performClick();
		assertEquals(LearnMoreActivity.class.getName(), next(b));
		b.findViewById(R.id.textViewForgetPassword).performClick();
		assertEquals(AccountForgetPwdActivity.class.getName(), next(b));
	}

	@Test
	public void forgotPasswordAnswers() {
		register("carl@example.com", "secret1", "carl@example.com");
		// Each case pairs a mail with the expected toast; only the known mail also opens
		// MainActivity.
		String[][] cases = { { "nobody@example.com", "No account has this mail." },
				{ "carl@example.com", "A new password was sent to your mail." } };
		for (String[] c : cases) {
			AccountForgetPwdActivity a = open(AccountForgetPwdActivity.class);
			type(a, R.id.editTextUserName, c[0]);
			a.findViewById(R.id.buttonLogin).performClick();
			waitForProgress();
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
			if (c[0].startsWith("carl")) {
				assertEquals(MainActivity.class.getName(), next(a));
			}
		}
		// With server-a.example marked down, the same reset request ends in the failure toast.
		server.downHosts.add("server-a.example");
		AccountForgetPwdActivity a = open(AccountForgetPwdActivity.class);
		type(a, R.id.editTextUserName, "carl@example.com");
		a.findViewById(R.id.buttonLogin).performClick();
		waitForProgress();
		assertEquals("Reset failed, please try again.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void accountScreenLogsInOutAndOpensChange() {
		register("dora@example.com", "secret1", "dora@example.com");
		AccountActivity a = open(AccountActivity.class);
		a.findViewById(R.id.buttonAuthorize).performClick();
		// This screen reports its checks as alerts: the user name first, then the password.
		assertEquals("Enter the user name.", alertText());
		type(a, R.id.editTextUserName, "dora@example.com");
		a.findViewById(R.id.buttonAuthorize).performClick();
		assertEquals("Enter the password.", alertText());
		type(a, R.id.editTextPassword, "nope123");
		a.findViewById(R.id.buttonAuthorize).performClick();
		waitForProgress();
		assertEquals("Login failed: check the user name and password.", alertText());
		type(a, R.id.editTextPassword, "secret1");
		a.findViewById(R.id.buttonAuthorize).performClick();
		waitForProgress();
		assertEquals("Logged in.", alertText());
		// After login the name field is locked and the hint changes.
		assertTrue(!a.findViewById(R.id.editTextUserName).isEnabled());
		assertEquals("You are logged in.", ((TextView) a.findViewById(R.id.textViewHint)).getText().toString());

		a.findViewById(R.id.buttonChangePassword).performClick();
		Intent change = shadowOf(a).getNextStartedActivity();
		// The change screen is built from the intent the button started, showing that the intent
		// carries the user name.
		AccountChangePasswordActivity c = Robolectric.buildActivity(AccountChangePasswordActivity.class, change)
				.setup().get();
		assertEquals("dora@example.com", ((EditText) c.findViewById(R.id.editTextUserName)).getText().toString());

		a.findViewById(R.id.buttonExit).performClick();
		// Exit logs out at once, with no dialog: the uid becomes -1 and the hint switches.
		assertEquals(-1, TestApp.app().getAccountConf().getUid());
		assertEquals("You are logged out.", ((TextView) a.findViewById(R.id.textViewHint)).getText().toString());
	}

	@Test
	public void changePasswordFollowsRulesAndSaves() {
		register("eve@example.com", "secret1", "eve@example.com");
		// Stores the login with uid 12 so the test can check that a password change keeps it.
		TestApp.app().getAccountConf().setUserInfo("eve@example.com", "secret1", 12);
		AccountChangePasswordActivity c = Robolectric.buildActivity(AccountChangePasswordActivity.class,
				new Intent().putExtra(AccountChangePasswordActivity.ACCOUNT_NAME, "eve")).setup().get();
		TextView hint = c.findViewById(R.id.textViewHint);
		// The hint updates on each text change, so each setText below is followed by the hint it
		// produces.
		assertEquals("An email address is needed.", hint.getText().toString());
		type(c, R.id.editTextUserName, "eve@example.com");
		assertEquals("Enter a password.", hint.getText().toString());
		type(c, R.id.editTextPassword, "short");
		assertEquals("The password needs at least 6 characters.", hint.getText().toString());
		type(c, R.id.editTextPassword, "newsecret");
		assertEquals("The passwords do not match.", hint.getText().toString());
		c.findViewById(R.id.buttonChangePassword).performClick();
		// Pressing the button while the passwords differ repeats the hint as an alert.
		assertEquals("The passwords do not match.", alertText());
		alert().findViewById(R.id.btnOK).performClick();
		type(c, R.id.editTextPasswordConfirm, "newsecret");
		assertEquals("The passwords match.", hint.getText().toString());
		type(c, R.id.editTextOriginPassword, "wrong11");
		c.findViewById(R.id.buttonChangePassword).performClick();
		waitForProgress();
		// A wrong current password is refused by the server.
		assertEquals("Refused by the server: check the user name and password.", alertText());
		type(c, R.id.editTextOriginPassword, "secret1");
		c.findViewById(R.id.buttonChangePassword).performClick();
		waitForProgress();
		assertTrue(c.isFinishing());
		// Success closes the screen, changes the password on the server and saves it locally with
		// the same name and uid.
		assertEquals("newsecret", server.accounts.get("eve@example.com").password);
		AccountConf reloaded = new AccountConf(TestApp.app());
		reloaded.load(TestApp.app());
		assertEquals("newsecret", reloaded.getPassword());
		assertEquals("eve@example.com", reloaded.getUserName());
		assertEquals(12, reloaded.getUid());
	}

	@Test
	public void logoutFromSettingsAsksFirst() {
		NotificationApplication app = TestApp.login();
		MainActivity m = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra(MainActivity.MODE, MainActivity.MODE_SETTING)).setup().get();
		android.widget.ListView confs = m.findViewById(R.id.listViewConf);
		// Row 3 of the settings list is Log out; its alert can be cancelled, which keeps uid 7
		// from login().
		TestApp.click(confs, 3);
		assertEquals("Log out of this account?", alertText());
		alert().findViewById(R.id.btnCancel).performClick();
		assertEquals(7, app.getAccountConf().getUid());
		TestApp.click(confs, 3);
		alert().findViewById(R.id.btnOK).performClick();
		// Logging out finishes the screen, clears the stored uid and name, and opens the welcome
		// screen.
		TestApp.waitFor(() -> m.isFinishing());
		assertEquals(-1, app.getAccountConf().getUid());
		assertNull(app.getAccountConf().getUserName());
		assertEquals(AccountMainActivity.class.getName(), next(m));
	}

	@Test
	public void serverCallsWithoutScreen() throws Exception {
		NotificationApplication app = TestApp.app();
		java.lang.reflect.Field url = AccountFunc.class.getDeclaredField("URL");
		url.setAccessible(true);
		// URL is a private static field; clearing it by reflection makes chooseUrl probe the hosts
		// again, as each case below needs.
		url.set(null, null);
		assertTrue(AccountFunc.chooseUrl());
		// Host A is chosen when it answers, host B when only A is down, and chooseUrl returns
		// false when both are down.
		assertEquals(AccountFunc.URLA, AccountFunc.getUrl());
		url.set(null, null);
		server.downHosts.add("server-a.example");
		assertTrue(AccountFunc.chooseUrl());
		assertEquals(AccountFunc.URLB, AccountFunc.getUrl());
		url.set(null, null);
		server.downHosts.add("server-b.example");
		assertTrue(!AccountFunc.chooseUrl());
		// The URL is cleared again and the down hosts emptied so the calls below pick a working
		// host.
		url.set(null, null);
		server.downHosts.clear();

		server.pushes.add(new String[] { "News", "Hello" });
		// The queued push comes back with its title, its message and id 1.
		PushMsg pm = AccountFunc.pushMsg(7, app);
		assertEquals("News", pm.getTitle());
		assertEquals("Hello", pm.getMessage());
		assertEquals(1, pm.getId());

		server.latestVersion = 1;
		server.link = "http://server-a.example/zenano.apk";
		// With latest version 1 no link is returned; raised to 2, update returns the server's
		// link.
		assertNull(AccountFunc.update(app));
		server.latestVersion = 2;
		assertEquals("http://server-a.example/zenano.apk", AccountFunc.update(app));

		java.io.File log = new java.io.File(app.getFilesDir(), "msg.txt");
		log.delete();
		// The written line lands in msg.txt in the files directory, which uploadErrLog sends and
		// then deletes.
		com.common.utils.Utils.writeMsg("something failed");
		assertTrue(AccountFunc.uploadErrLog(app));
		assertTrue(!log.exists());
		assertEquals("something failed\n", new String(server.uploads.values().iterator().next(), "UTF-8"));
		server.uploads.clear();
		java.io.FileOutputStream big = new java.io.FileOutputStream(log);
		// A log of 100001 bytes is not uploaded and the call returns false, yet the file is still
		// deleted.
		big.write(new byte[100001]);
		big.close();
		assertTrue(!AccountFunc.uploadErrLog(app));
		assertTrue(!log.exists());
		assertTrue(server.uploads.isEmpty());
	}
}
