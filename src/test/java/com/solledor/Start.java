package com.solledor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.solledor.column.Chirp;
import com.solledor.column.Column;
import com.solledor.column.ColumnManager;
import com.solledor.net.TwitterRestClient;
import com.solledor.stub.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The start (README "Start"): the stand-in server up, a Twitter account signed in through the real
 * sign-in, the launcher activity built from the manifest's launch intent; prints what its columns
 * show and writes the screen to target/start.png. Named so that a plain `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class Start {
	@Test public void start() throws Exception {
		System.out.println("Stand-in server: " + StubServer.start());
		TwitterRestClient.sign_in("alice", "secret");

		Application app = RuntimeEnvironment.getApplication();
		// One entry per column id that has broadcast a poll, so repeat polls count once; -1 marks
		// a broadcast without the extra.
		final HashSet<Integer> polled = new HashSet<Integer>();
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) { polled.add(i.getIntExtra("column_id", -1)); }
		}, new IntentFilter(Column.BROADCAST_NOTIFY_POLL_SERVICE));

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher class is looked up from the manifest's launch intent, so changing the
		// launcher needs no change here.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		System.out.println("Launcher: " + launcher.getName());

		// The columns poll in the background; then a moment more for the avatars.
		long until = System.nanoTime() + 20_000_000_000L;
		while (polled.size() < ColumnManager.the.columns().size() && System.nanoTime() < until) idle(50);
		// A fixed 20 rounds of about 50 ms each. Neither this wait nor the one above fails on
		// timeout; the output just shows what arrived.
		for (int i = 0; i < 20; i++) idle(50);

		for (Column c : ColumnManager.the.columns()) {
			System.out.println("\n[" + c.title + "]");
			for (int i = 0; i < c.size(); i++) {
				Chirp chirp = c.chirps.get(i);
				System.out.println("  " + chirp.user + ": " + chirp.text);
			}
		}

		View screen = activity.getWindow().getDecorView();
		// At hdpi (density 1.5), 360x640 dp is 540x960 px.
		Bitmap bmp = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bmp));
		// Maven sets basedir; otherwise the path is relative to the working directory.
		File png = new File(System.getProperty("basedir", "."), "target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("\nScreenshot: " + png.getPath() + " (" + bmp.getWidth() + "x" + bmp.getHeight() + ")");
	}

	private static void idle(long ms) throws InterruptedException {
		// idle runs what is queued on the main thread; the sleep gives background threads time to
		// post more.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(ms);
	}
}
