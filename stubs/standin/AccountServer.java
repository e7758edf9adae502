package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * STAND-IN for the app's account server, a sign-in service that can't be had here. A small HTTPS
 * server on this machine that keeps accounts in memory and answers zenano_member.php's actions
 * and upf.php as AccountFunc reads them. The app reaches it through the JVM's https.proxyHost and
 * https.proxyPort: the proxy port takes each CONNECT, refuses a host played as down and joins the
 * others to the HTTPS server, whose certificate (made by keytool, for both server hosts) the
 * JVM is told to trust.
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
	private HttpsServer mServer;
	private ServerSocket mProxy;
	private SSLContext mTls;

	public AccountServer start(int port) throws IOException {
		mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mTls = tls();
		mServer.setHttpsConfigurator(new HttpsConfigurator(mTls));
		mServer.createContext("/", this::handle);
		mServer.start();
		mProxy = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		new Thread(this::accept).start();
		return this;
	}

	public int port() {
		return mProxy.getLocalPort();
	}

	public void stop() {
		mServer.stop(0);
		try {
			mProxy.close();
		} catch (IOException e) {
			// already closed
		}
	}

	/** Points the JVM's HTTPS proxy at this server and trusts its certificate. */
	public void useAsProxy() {
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(port()));
		HttpsURLConnection.setDefaultSSLSocketFactory(mTls.getSocketFactory());
	}

	/** The server's key and certificate, which the client side trusts too. */
	static synchronized SSLContext tls() throws IOException {
		File file = new File("target/standin-account-server.p12");
		char[] pass = "standin".toCharArray();
		try {
			if (!file.exists()) {
				Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
						"-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
						"-validity", "3650", "-dname", "CN=server-a.example",
						"-ext", "SAN=dns:server-a.example,dns:server-b.example", "-storetype", "PKCS12",
						"-keystore", file.getPath(), "-storepass", "standin").inheritIO().start();
				if (p.waitFor() != 0) {
					throw new IOException("keytool failed");
				}
			}
			KeyStore store = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(file)) {
				store.load(in, pass);
			}
			KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
			keys.init(store, pass);
			TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
			trust.init(store);
			SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
			ctx.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
			return ctx;
		} catch (GeneralSecurityException | InterruptedException e) {
			throw new IOException(e);
		}
	}

	private void accept() {
		while (true) {
			try {
				Socket client = mProxy.accept();
				new Thread(() -> tunnel(client)).start();
			} catch (IOException e) {
				return;
			}
		}
	}

	/** Answers one CONNECT: 503 for a host played as down, else joins it to the HTTPS server. */
	private void tunnel(Socket client) {
		try (Socket c = client; Socket server = new Socket("127.0.0.1", mServer.getAddress().getPort())) {
			InputStream in = c.getInputStream();
			OutputStream out = c.getOutputStream();
			StringBuilder head = new StringBuilder();
			while (!head.toString().endsWith("\r\n\r\n")) {
				int b = in.read();
				if (b < 0) {
					return;
				}
				head.append((char) b);
			}
			String host = head.toString().split(" ")[1].split(":")[0];
			if (downHosts.contains(host)) {
				out.write("HTTP/1.1 503 Service Unavailable\r\nContent-Length: 0\r\n\r\n".getBytes());
				return;
			}
			out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
			new Thread(() -> {
				try {
					in.transferTo(server.getOutputStream());
				} catch (IOException e) {
					// the other way closed the tunnel
				}
			}).start();
			server.getInputStream().transferTo(out);
		} catch (IOException e) {
			// the client went away
		}
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		byte[] body = readAll(ex.getRequestBody());
		// no kept-alive tunnel, so each request's host is checked again
		ex.getResponseHeaders().set("Connection", "close");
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
