/*
 * Every job test runs the real app under Robolectric against one stub GtgServer, started once per
 * JVM and kept in a static field. The default time zone is pinned to Asia/Shanghai before the
 * class and before each test. waitFor is the common way to let background work land: it idles the
 * main looper in 20 ms steps until a condition holds. next, click and startToHome build on it to
 * move through screens as a user would. Every screen opened through next goes into a static list
 * that leaveScreens pauses and clears after each test.
 */
package com.norsato.station.gtg.ui;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import gtgserver.GtgServer;

/**
 * Base of the job tests: the app as its manifest starts it (GTGApplication, assets/gtg.properties)
 * against the replacement server on 127.0.0.1:1480, on a phone set to GMT+8 as the app requires.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected static GtgServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Set before the server and the app start, so any time computed in this class setup is
		// already in GMT+8.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		// The server is shared by all test classes in the run; later classes reuse the one started
		// first.
		if (server == null)
			server = new GtgServer(1480, Paths.get("stubs/data")).start();
	}

	/** Runs the main looper (and so the results of the app's background tasks) until cond holds. */
	protected static void waitFor(String what, BooleanSupplier cond) {
		// A 30 s deadline; the failure message names what never arrived.
		long end = System.currentTimeMillis() + 30000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// One more idle after the condition holds runs work posted while it became true, such as a
		// screen's follow-up to a task's result.
		ShadowLooper.idleMainLooper();
	}

	/** The screen that activity started, created and shown as Android would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from, Class<T> expected) {
		waitFor(expected.getSimpleName() + " to be started", () -> peek(from) != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Checking the class before building reports a wrong navigation with both class names
		// rather than as a cast error.
		if (!expected.getName().equals(intent.getComponent().getClassName()))
			fail("started " + intent.getComponent().getClassName() + ", expected " + expected.getName());
		ActivityController<T> screen = Robolectric.buildActivity(expected, intent).setup();
		// Recorded so leaveScreens pauses it after the test.
		shown.add(screen);
		return screen.get();
	}

	private static final List<ActivityController<?>> shown = new ArrayList<>();

	/** The screens a test opened are left as a user leaves them, so their background work (e.g. the location wait) ends with it. */
	@After
	public void leaveScreens() {
		for (ActivityController<?> screen : shown)
			screen.pause();
		shown.clear();
	}

	private static Intent peek(Activity from) {
		return shadowOf(from).peekNextStartedActivity();
	}

	/** A crash on another thread, which CrashHandler writes to the log on the mounted storage. */
	protected static void crashOnAThread(String message) throws InterruptedException {
		// Mounted storage is set first so the handler has somewhere to write; join returns only
		// after the thread's uncaught-exception handler has run, since that runs on the dying
		// thread.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Thread crash = new Thread(() -> {
			throw new IllegalStateException(message);
		});
		crash.start();
		crash.join();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static void click(Activity a, int id) {
		View v = a.findViewById(id);
		v.performClick();
		// Idling after the click runs what the click posted to the main looper before the caller
		// checks the screen.
		ShadowLooper.idleMainLooper();
	}

	/** The app started from its launcher as a user first starts it (stations imported, guide tapped through) up to Home. */
	protected static HomeActivity startToHome() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) welcome
				.findViewById(com.norsato.station.gtg.R.id.viewPager);
		// A first start shows the guide pager; if Welcome has already started the next screen
		// instead, no guide page is tapped.
		waitFor("the guide", () -> pager.getVisibility() == View.VISIBLE || peek(welcome) != null);
		if (pager.getVisibility() == View.VISIBLE)
			((View) pager.getAdapter().instantiateItem(pager, 2)).performClick();
		HomeActivity home = next(welcome, HomeActivity.class);
		// Home's update check offers the server's newer version; the user closes that dialog first
		waitFor("the update check", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		return home;
	}

	/** Robolectric's AlarmManager reset puts the JVM's default time zone back after a test; the phone stays on GMT+8. */
	@org.junit.Before
	public void onGmtPlus8() {
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
	}
}
