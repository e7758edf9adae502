package com.lannelio.zenano;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.AccountServer;
import standin.GmailFeedServer;

/**
 * The README's start command: runs the stand-ins from stubs/ on this machine, opens the app
 * through its manifest's launcher as a user does, prints the texts of the screen it reaches and
 * saves that screen as target/start-screen.png. Not a test (surefire's patterns skip it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		AccountServer accounts = new AccountServer().start(0);
		accounts.useAsProxy();
		GmailFeedServer feed = new GmailFeedServer("user", "password").start(0);
		feed.useAsFeed();
		NotificationApplication app = TestApp.app();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity act = null;
		while (intent != null) {
			act = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
					.setup().get();
			intent = act.isFinishing() ? shadowOf(act).getNextStartedActivity() : null;
		}
		View screen = act.getWindow().getDecorView();
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		System.out.println("Screen: " + act.getClass().getSimpleName());
		System.out.println("Texts: " + TestApp.texts(screen));
		Bitmap png = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(png));
		FileOutputStream out = new FileOutputStream("target/start-screen.png");
		png.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Saved target/start-screen.png");
		feed.stop();
		accounts.stop();
	}
}
