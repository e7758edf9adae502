/*
 * Robolectric tests for AsyncImageLoader against a local HttpServer, plus the path from an
 * uncaught exception into msg.txt and its upload. The server counts requests per path in hits and
 * serves bytes from files, answering 404 otherwise. Paths starting with /slow wait until slow is
 * released, which lets a test queue more requests while a download is in flight. Views are checked
 * through shown, which separates a loaded bitmap from the placeholder drawables. Each test stops
 * the loader's thread, and @After releases slow before stopping the server.
 */
package com.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.lannelio.zenano.NotificationApplication;
import com.lannelio.zenano.R;
import com.lannelio.zenano.TestApp;
import com.lannelio.zenano.account.AccountFunc;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.AccountServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageAndCrashTest {
	HttpServer images;
	/**
	 * Concurrent maps, because the server's handler threads and the test thread both read and
	 * write them.
	 */
	final Map<String, Integer> hits = new ConcurrentHashMap<String, Integer>();
	final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	File cacheDir;
	final CountDownLatch slow = new CountDownLatch(1);

	static byte[] png(int w, int h) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Encodes a blank ARGB bitmap as PNG, since only its width and height matter to the tests.
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	@Before
	public void serveImages() throws Exception {
		cacheDir = new File(TestApp.app().getCacheDir(), "images");
		cacheDir.mkdirs();
		// Port 0 lets the system pick a free port, which url() reads back.
		images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		images.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			hits.merge(path, 1, Integer::sum);
			try {
				if (path.startsWith("/slow")) {
					slow.await();
				}
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			byte[] body = files.get(path);
			// A length of -1 tells HttpExchange that no body follows the 404.
			ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				ex.getResponseBody().write(body);
			}
			ex.close();
		});
		images.start();
	}

	@After
	public void stop() {
		slow.countDown();
		images.stop(0);
	}

	String url(String path) {
		return "http://127.0.0.1:" + images.getAddress().getPort() + path;
	}

	/** The loaded image that the view shows; null while it shows a resource (the stub). */
	static Bitmap shown(ImageView v) {
		// Robolectric records which resource a drawable came from, so the sync and icon
		// placeholders do not count as loaded.
		boolean loaded = v.getDrawable() instanceof BitmapDrawable
				&& shadowOf(v.getDrawable()).getCreatedFromResId() != R.drawable.sync
				&& shadowOf(v.getDrawable()).getCreatedFromResId() != R.drawable.icon;
		return loaded ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
	}

	@Test
	public void loadsOnceSharesWithWaitingViewsAndCaches() {
		files.put("/a.png", png(64, 48));
		AsyncImageLoader loader = new AsyncImageLoader(cacheDir);
		ImageView first = new ImageView(TestApp.app());
		ImageView second = new ImageView(TestApp.app());
		loader.DisplayImage(null, url("/a.png"), first);
		// Right after the call the view shows the sync placeholder, so the download runs off the
		// caller's thread.
		assertEquals(R.drawable.sync, shadowOf(first.getDrawable()).getCreatedFromResId());
		loader.DisplayImage(null, url("/a.png"), second);
		TestApp.waitFor(() -> shown(first) != null && shown(second) != null);
		assertEquals(64, shown(first).getWidth());
		assertEquals(48, shown(second).getHeight());
		// The disk cache file is named by the url's hashCode.
		assertTrue(new File(cacheDir, String.valueOf(url("/a.png").hashCode())).exists());
		ImageView third = new ImageView(TestApp.app());
		loader.DisplayImage(null, url("/a.png"), third);
		assertEquals(64, shown(third).getWidth());
		// Three views are served by one request: the second waited on the first download, and the
		// third came from memory.
		assertEquals(1, (int) hits.get("/a.png"));

		// written to disk and dropped from memory: the next view gets a live copy from the file
		loader.clearBitmapCache();
		ImageView fourth = new ImageView(TestApp.app());
		loader.DisplayImage(null, url("/a.png"), fourth);
		TestApp.waitFor(() -> shown(fourth) != null);
		// After the memory cache is cleared, the new bitmap must not be recycled, must come from
		// the cache file, and must not trigger a second request.
		assertFalse(shown(fourth).isRecycled());
		assertEquals(64, shown(fourth).getWidth());
		assertEquals(1, (int) hits.get("/a.png"));

		loader.clearCache();
		assertEquals(0, cacheDir.listFiles().length);
		loader.stopThread();
	}

	@Test
	public void failedUrlKeepsTheStubAndIsTriedAgain() {
		files.put("/thumb.png", png(8, 8));
		AsyncImageLoader loader = new AsyncImageLoader(cacheDir);
		ImageView v = new ImageView(TestApp.app());
		// a thumb that is not on disk is not downloaded on the caller's thread
		loader.DisplayImage(url("/thumb.png"), url("/late.png"), v);
		// The thumb is not on the server's hit list, so it was never fetched.
		assertNull(hits.get("/thumb.png"));
		TestApp.waitFor(() -> hits.containsKey("/late.png"));
		// The idle gives the failed load time to finish, so the check sees the placeholder left in
		// place.
		TestApp.idle(300);
		assertEquals(R.drawable.sync, shadowOf(v.getDrawable()).getCreatedFromResId());
		files.put("/late.png", png(20, 10));
		loader.DisplayImage(null, url("/late.png"), v);
		TestApp.waitFor(() -> shown(v) != null);
		// A second request shows that the failure was not cached.
		assertEquals(2, (int) hits.get("/late.png"));
		loader.stopThread();
	}

	@Test
	public void aViewReusedWhileLoadingLeavesTheImageToTheOthers() {
		files.put("/slow.png", png(30, 20));
		files.put("/b.png", png(10, 40));
		AsyncImageLoader loader = new AsyncImageLoader(cacheDir);
		ImageView first = new ImageView(TestApp.app());
		ImageView second = new ImageView(TestApp.app());
		loader.DisplayImage(null, url("/slow.png"), first);
		loader.DisplayImage(null, url("/slow.png"), second);
		// first is reassigned to /b.png while /slow.png is still blocked.
		loader.DisplayImage(null, url("/b.png"), first);
		slow.countDown();
		TestApp.waitFor(() -> shown(first) != null && shown(second) != null);
		// second gets the slow image, and first keeps b instead of being overwritten when the slow
		// load finishes.
		assertEquals(30, shown(second).getWidth());
		assertEquals(10, shown(first).getWidth());
		loader.stopThread();
	}

	@Test
	public void largeImagesDecodeScaledByPowersOfTwo() {
		files.put("/big.png", png(1000, 800));
		// With 100 passed, the 1000x800 image comes out 125x100, one eighth on each side.
		AsyncImageLoader loader = new AsyncImageLoader(cacheDir, 100, R.drawable.icon);
		ImageView v = new ImageView(TestApp.app());
		loader.DisplayImage(null, url("/big.png"), v);
		assertEquals(R.drawable.icon, shadowOf(v.getDrawable()).getCreatedFromResId());
		TestApp.waitFor(() -> shown(v) != null);
		assertEquals(125, shown(v).getWidth());
		assertEquals(100, shown(v).getHeight());
		// GetHttpBitmap into 480x800 doubles s to 4, giving 250x200.
		Bitmap b = Utils.GetHttpBitmap(url("/big.png"), 480, 800);
		assertEquals(250, b.getWidth());
		loader.stopThread();
	}

	@Test
	public void crashGoesToTheLogAndIsUploaded() throws Exception {
		NotificationApplication app = TestApp.app();
		File log = new File(app.getFilesDir(), "msg.txt");
		log.delete();
		// The test relies on the test app having installed CrashHandler and set its memo to "null,
		// -1".
		Thread t = new Thread(() -> {
			throw new IllegalStateException("boom in a worker");
		});
		t.start();
		t.join();
		String text = new String(java.nio.file.Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("Crash time:"));
		assertTrue(text, text.contains("Memo:\tnull, -1"));
		assertTrue(text, text.contains("IllegalStateException: boom in a worker"));

		AccountServer server = new AccountServer().start(0);
		// The account server receives the upload through the proxy. uploadErrLog must return true
		// and delete msg.txt.
		server.useAsProxy();
		try {
			assertTrue(AccountFunc.uploadErrLog(app));
			assertFalse(log.exists());
			byte[] up = server.uploads.values().iterator().next();
			assertNotNull(up);
			// The uploaded bytes must contain the crash text that was written to the log.
			assertTrue(new String(up, StandardCharsets.UTF_8).contains("boom in a worker"));
		} finally {
			server.stop();
		}
	}
}
