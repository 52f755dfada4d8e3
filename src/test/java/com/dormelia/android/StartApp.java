package com.dormelia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app on its host, Robolectric (not run by default; its name does not match surefire's
 * patterns): {@code mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false}.
 * <p>
 * Uses the stub server named by -Ddormelia.api (e.g. http://127.0.0.1:8080/api.php; dormelia.upyun and
 * dormelia.im default to the same server), or else starts one in this JVM. Then, as Android does, it
 * launches the manifest's launcher activity, starts every activity the app asks for, and lets the app
 * run until its main looper stays idle; finally it prints the activity in front with its visible texts
 * and saves a screenshot of it as start-app.png in the build directory (target/ by default).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	/** How long the app must stay quiet (nothing run, nothing started) to count as idle. */
	private static final long QUIET_MS = 1500;
	/**
	 * Upper bound on the wait for quiet. The report and screenshot follow whether quiet came or
	 * not.
	 */
	private static final long MAX_MS = 30000;

	@Test
	public void start() throws Exception {
		String api = System.getProperty("dormelia.api", "");
		if (api.isEmpty()) {
			ServerHarness.start();
		} else {
			String base = api.replaceFirst("/api\\.php$", "");
			System.setProperty("dormelia.upyun", System.getProperty("dormelia.upyun", base + "/upyun"));
			System.setProperty("dormelia.im", System.getProperty("dormelia.im", base));
		}
		System.out.println("Server: " + System.getProperty("dormelia.api"));

		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity front = launch(app, launch);

		// quietSince moves forward whenever something ran. The loop ends after QUIET_MS with
		// nothing run, or at MAX_MS.
		long quietSince = System.currentTimeMillis(), end = quietSince + MAX_MS;
		while (System.currentTimeMillis() - quietSince < QUIET_MS && System.currentTimeMillis() < end) {
			// due work, or a delayed message coming soon (e.g. the start screen's), keeps the app busy
			ShadowLooper looper = shadowOf(Looper.getMainLooper());
			// A time of 0 is taken as nothing scheduled, hence due > 0 below. The time is on the
			// uptime clock.
			long due = looper.getNextScheduledTaskTime().toMillis();
			// e.g. a message due in 1.5 s counts as busy, while one due in 3 s does not.
			boolean ran = !looper.isIdle() || (due > 0 && due - SystemClock.uptimeMillis() <= 2000);
			// Advances the looper clock by 50 ms and runs what falls due in that span.
			looper.idleFor(Duration.ofMillis(50));
			Intent next = shadowOf(app).getNextStartedActivity();
			// Only this app's activities are launched. An intent for another package is taken from
			// the queue and dropped.
			if (next != null && next.getComponent() != null
					&& app.getPackageName().equals(next.getComponent().getPackageName())) {
				front = launch(app, next);
				ran = true;
			}
			if (ran) {
				quietSince = System.currentTimeMillis();
			}
			// Real time passes too, so work on other threads, such as server replies, can move on.
			Thread.sleep(50);
		}

		System.out.println("Activity in front: " + front.getClass().getName() + (front.isFinishing() ? " (finishing)" : ""));
		View decor = front.getWindow().getDecorView();
		List<String> texts = new ArrayList<String>();
		visibleTexts(decor, texts);
		for (String text : texts) {
			System.out.println("  " + text);
		}
		File shot = new File(buildDir(), "start-app.png");
		// Before layout the decor can measure 0, and createBitmap rejects a zero size, so 480x800
		// is used instead.
		int w = decor.getWidth() > 0 ? decor.getWidth() : 480, h = decor.getHeight() > 0 ? decor.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream(shot)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + shot.getAbsolutePath());
	}

	/** Creates, starts and resumes the activity the intent names, as the system does. */
	private static Activity launch(Application app, Intent intent) throws ClassNotFoundException {
		// The intent must name a component, and asSubclass throws if that class is not an
		// Activity.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		System.out.println("Started " + type.getName());
		return controller.get();
	}

	private static void visibleTexts(View view, List<String> texts) {
		// isShown is false if this view or any ancestor is hidden, so a hidden branch is skipped
		// whole.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			// An empty field reports its hint instead, marked "(hint) ".
			CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
			if (text != null && text.length() > 0) {
				texts.add((tv.getText().length() > 0 ? "" : "(hint) ") + text);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				visibleTexts(group.getChildAt(i), texts);
			}
		}
	}

	/** The build directory: the parent of aapt.gen.dir's "aapt/gen" (set by the pom), else target. */
	private static File buildDir() {
		String gen = System.getProperty("aapt.gen.dir");
		// e.g. target/aapt/gen gives target.
		return gen != null ? new File(gen).getParentFile().getParentFile() : new File("target");
	}
}
