/*
 * Fetches the Gmail Atom feed over HttpURLConnection, with credentials supplied through the
 * process-wide java.net.Authenticator. The feed is parsed with DOM and its data turned into JSON
 * strings. getNewMail builds one message per entry, stores it in GmailConf and returns GmailConf's
 * list. getUnreadGmailCount builds a single message carrying the feed's fullcount. One instance is
 * cached, and it is replaced whenever getHandler receives a different Context.
 */
package com.lannelio.zenano.gmail;

import android.content.ContentResolver;
import android.content.Context;

import com.common.utils.Utils;
import com.lannelio.zenano.NotificationApplication;

import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the Gmail Atom feed: the new mails for the Gmail screen and the unread count for the
 * watch. The system property zenano.gmail.feed points it at another feed.
 */
public class GmailHandler {
	public static final String FEED_URL = "https://mail.google.com/mail/feed/atom";
	private static GmailHandler sHandler;
	private Context mContext;
	/**
	 * addAccount skips names already present, so each name appears once.
	 */
	private List<String> mAccounts = new ArrayList<String>();

	private GmailHandler(Context context) {
		mContext = context;
	}

	public static synchronized GmailHandler getHandler(Context context, ContentResolver cr) {
		if (sHandler == null || sHandler.mContext != context) {
			sHandler = new GmailHandler(context);
		}
		return sHandler;
	}

	public void addAccount(String name) {
		if (!mAccounts.contains(name)) {
			mAccounts.add(name);
		}
	}

	private GmailConf getConf() {
		return ((NotificationApplication) mContext.getApplicationContext()).getGmailConf();
	}

	/** Hands each mail of the feed to GmailConf; null when the feed can't be read. */
	public List<String> getNewMail(GmailAuthenticator ga) {
		Document feed = readFeed(ga);
		if (feed == null) {
			return null;
		}
		GmailConf conf = getConf();
		NodeList entries = feed.getElementsByTagName("entry");
		// Keys S, M, T, N and R take the entry's title, summary, issued time, name and email
		// texts. Type comes from GmailConf.
		for (int i = 0; i < entries.getLength(); i++) {
			Element entry = (Element) entries.item(i);
			JSONObject json = new JSONObject();
			try {
				json.put("Type", conf.getType());
				json.put("S", text(entry, "title"));
				json.put("M", text(entry, "summary"));
				// The feed's UTC time is reformatted in the device's zone with Utils' pattern, and
				// an unparsable time becomes the current time.
				json.put("T", Utils.getTimeString(parseAtomTime(text(entry, "issued"))));
				json.put("N", text(entry, "name"));
				json.put("R", text(entry, "email"));
			} catch (JSONException e) {
				Utils.writeMsg(e);
				// A failing entry is skipped, while entries added before it stay in GmailConf.
				continue;
			}
			conf.addNewMail(json.toString());
		}
		// Returns GmailConf's whole list, which can include mails stored by earlier calls.
		return conf.getNewMail();
	}

	/** The Type 11 message with the unread count, read with the saved name and password. */
	public String getUnreadGmailCount() {
		GmailConf conf = getConf();
		// No request is made until both a user name and a password are saved.
		if (conf.getUserName() == null || conf.getPassword() == null) {
			return null;
		}
		Document feed = readFeed(new GmailAuthenticator(conf.getUserName(), conf.getPassword(), null));
		if (feed == null) {
			return null;
		}
		JSONObject json = new JSONObject();
		try {
			json.put("Type", NotificationApplication.BT_MSG_GMAIL_UNREAD);
			// A missing fullcount gives "", so parseInt throws and the broad catch returns null.
			json.put("C", Integer.parseInt(text(feed.getDocumentElement(), "fullcount").trim()));
		} catch (Exception e) {
			Utils.writeMsg(e);
			return null;
		}
		return json.toString();
	}

	private Document readFeed(Authenticator ga) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(
					System.getProperty("zenano.gmail.feed", FEED_URL)).openConnection();
			// The authenticator is set before getInputStream sends the request. Because setDefault
			// is process-wide, these credentials answer every later HTTP auth challenge until
			// replaced.
			Authenticator.setDefault(ga);
			try {
				InputStream is = conn.getInputStream();
				Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
				is.close();
				return d;
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			Utils.writeMsgD(e);
			return null;
		}
	}

	private static String text(Element e, String tag) {
		NodeList l = e.getElementsByTagName(tag);
		// Returns the first matching descendant anywhere under e, such as "name" inside the
		// entry's author, or "" when there is none.
		return l.getLength() == 0 ? "" : l.item(0).getTextContent();
	}

	private static Date parseAtomTime(String s) {
		// Only a literal Z suffix matches; a time with a numeric offset fails and falls back to
		// now.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return f.parse(s);
		} catch (java.text.ParseException e) {
			return new Date();
		}
	}
}
