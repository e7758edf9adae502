package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the app's account server, a sign-in service that can't be had here. A small HTTP
 * server on this machine that keeps accounts in memory and answers zenano_member.php's actions
 * and upf.php as AccountFunc reads them. The app reaches it through the JVM's http.proxyHost and
 * http.proxyPort, so it sees whole URLs and can play one server host as down.
 */
public class AccountServer {
	public static class Account {
		public String password;
		public String mail;
		public int uid;
		public Map<String, String> fields;
	}

	public final Map<String, Account> accounts = new HashMap<String, Account>();
	public final Set<String> downHosts = new HashSet<String>();
	public final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	public final List<String[]> pushes = new ArrayList<String[]>();
	public int latestVersion = 1;
	public String link = "";
	private int mNextUid = 1;
	private HttpServer mServer;

	public AccountServer start(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
		return this;
	}

	public int port() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	/** Points the JVM's HTTP proxy at this server, so the app's fixed URLs reach it. */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port()));
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		byte[] body = readAll(ex.getRequestBody());
		if (uri.getHost() != null && downHosts.contains(uri.getHost())) {
			ex.sendResponseHeaders(503, -1);
			ex.close();
			return;
		}
		String answer;
		if (uri.getPath().endsWith("/upf.php")) {
			answer = upload(body);
		} else if (uri.getPath().endsWith("/zenano_member.php")) {
			Map<String, String> p = parse(uri.getRawQuery());
			p.putAll(parse(new String(body, StandardCharsets.UTF_8)));
			answer = member(p);
		} else {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		byte[] out = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(200, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	private String member(Map<String, String> p) {
		String action = String.valueOf(p.get("action"));
		String name = p.get("UserName");
		Account a = name == null ? null : accounts.get(name);
		switch (action) {
		case "testUrl":
			return "{\"Status\":1}";
		case "register":
			if (name == null || a != null) {
				return "{\"Status\":0}";
			}
			a = new Account();
			a.password = p.get("Password");
			a.mail = p.get("EMail");
			a.uid = mNextUid++;
			a.fields = p;
			accounts.put(name, a);
			return "{\"Status\":1,\"Uid\":" + a.uid + "}";
		case "login":
			if (a == null || !a.password.equals(p.get("Password"))) {
				return "{\"Status\":0}";
			}
			return "{\"Status\":1,\"Uid\":" + a.uid + "}";
		case "changePassword":
			if (a == null || !a.password.equals(p.get("Password"))) {
				return "{\"Status\":0}";
			}
			a.password = p.get("NewPassword");
			return "{\"Status\":1}";
		case "resetPwd":
			for (Account each : accounts.values()) {
				if (each.mail != null && each.mail.equals(p.get("mail"))) {
					return "{\"Status\":1}";
				}
			}
			return "{\"Status\":2}";
		case "push":
			if (pushes.isEmpty()) {
				return "{\"Id\":0,\"Title\":\"\",\"Text\":\"\"}";
			}
			String[] m = pushes.get(pushes.size() - 1);
			return "{\"Id\":" + pushes.size() + ",\"Title\":\"" + m[0] + "\",\"Text\":\"" + m[1] + "\"}";
		case "update":
			return "{\"Ver\":" + latestVersion + ",\"Link\":\"" + link + "\"}";
		default:
			return "{\"Status\":0}";
		}
	}

	/** Keeps the part named file of a multipart upload under its file name. */
	private String upload(byte[] body) {
		String s = new String(body, StandardCharsets.ISO_8859_1);
		Matcher m = Pattern.compile("name=\"file\"; filename=\"([^\"]*)\"\r\n[^\r]*\r\n\r\n(.*)\r\n--",
				Pattern.DOTALL).matcher(s);
		if (!m.find()) {
			return "{\"Status\":0}";
		}
		uploads.put(m.group(1), m.group(2).getBytes(StandardCharsets.ISO_8859_1));
		return "{\"Status\":1}";
	}

	static Map<String, String> parse(String form) {
		Map<String, String> ret = new HashMap<String, String>();
		if (form == null || form.isEmpty()) {
			return ret;
		}
		for (String pair : form.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				ret.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return ret;
	}

	static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		is.transferTo(bos);
		return bos.toByteArray();
	}
}
