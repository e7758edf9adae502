package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * STAND-IN for Gmail's Atom feed, which can't be had here. A small HTTP server on this machine
 * that serves the Atom feed of the mailbox it is given behind HTTP Basic authentication for one
 * name and password, with the unread count; a wrong password gets 401 again. The app reaches it
 * through the system property zenano.gmail.feed.
 */
public class GmailFeedServer {
	public static class Mail {
		final String sender, mail, subject, text;
		final Date time;

		public Mail(String sender, String mail, String subject, String text, Date time) {
			this.sender = sender;
			this.mail = mail;
			this.subject = subject;
			this.text = text;
			this.time = time;
		}
	}

	public final List<Mail> mailbox = new ArrayList<Mail>();
	private final String mUser;
	private final String mPassword;
	private HttpServer mServer;

	public GmailFeedServer(String user, String password) {
		mUser = user;
		mPassword = password;
	}

	public GmailFeedServer start(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/mail/feed/atom", this::handle);
		mServer.start();
		return this;
	}

	/** Points the app's feed address at this server. */
	public void useAsFeed() {
		System.setProperty("zenano.gmail.feed",
				"http://127.0.0.1:" + mServer.getAddress().getPort() + "/mail/feed/atom");
	}

	public void stop() {
		mServer.stop(0);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String expected = "Basic " + Base64.getEncoder().encodeToString(
				(mUser + ":" + mPassword).getBytes(StandardCharsets.UTF_8));
		if (!expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
			ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"New mail feed\"");
			ex.sendResponseHeaders(401, -1);
			ex.close();
			return;
		}
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<feed version=\"0.3\" xmlns=\"http://purl.org/atom/ns#\">\n<title>Inbox for " + esc(mUser)
				+ "</title>\n<fullcount>" + mailbox.size() + "</fullcount>\n");
		for (Mail m : mailbox) {
			sb.append("<entry><title>").append(esc(m.subject)).append("</title><summary>").append(esc(m.text))
					.append("</summary><issued>").append(f.format(m.time)).append("</issued><author><name>")
					.append(esc(m.sender)).append("</name><email>").append(esc(m.mail))
					.append("</email></author></entry>\n");
		}
		byte[] out = sb.append("</feed>\n").toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/atom+xml");
		ex.sendResponseHeaders(200, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
