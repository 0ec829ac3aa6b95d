/*
 * Drives the home screen under Robolectric. Each menu button is tapped and the screen it starts is
 * checked; most pages are reached through MainActivity as a host. The contact dialog is followed
 * through to a dial intent. The update check is compared against the stub version data and the
 * bundled properties file. The back-key exit dialog is run twice, once with its keep box ticked
 * and once with it cleared. The next, click, waitFor, startToHome and server helpers are inherited
 * from AppTestBase.
 */
package com.norsato.station.gtg.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.norsato.background.PushService;
import com.norsato.station.gtg.R;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

/** Job 2: Home opens its pages through MainActivity, lists the station phones, reports an update and exits. */
public class HomeJobTest extends AppTestBase {

	/**
	 * Builds and sets up a fresh HomeActivity directly, so its startup work runs each time it is
	 * called: the PushService start and the update dialog that the tests below observe.
	 */
	private static HomeActivity home() {
		return Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	@Test
	public void buttonsOpenPagesAndContactDialsStationPhone() {
		HomeActivity home = startToHome();
		// Buy, order search and station intro go through MainActivity first, so each check follows
		// two starts: home to MainActivity, then MainActivity to the page.
		click(home, R.id.btnBuyTicket);
		assertNotNull(next(next(home, MainActivity.class), CoachSearchActivity.class));
		click(home, R.id.btnSearchOrder);
		assertNotNull(next(next(home, MainActivity.class), OrderSearchActivity.class));
		click(home, R.id.btnStationIntro);
		assertNotNull(next(next(home, MainActivity.class), StationActivity.class));
		// Group profile is started straight from home, with no host in between.
		click(home, R.id.btnGroupProfile);
		assertNotNull(next(home, GroupProfileActivity.class));
		// getNextStartedActivity pops the scanner start, so the peek after the second tap sees
		// only what that tap added.
		click(home, R.id.btnScaner);
		assertEquals(ScanActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		click(home, R.id.btnScaner); // a second tap within 3 s is dropped
		assertEquals(null, shadowOf(home).peekNextStartedActivity());

		click(home, R.id.btnContactUs);
		// Item 1 of the contact dialog opens a second dialog listing the station phones, which
		// then becomes the latest dialog.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AlertDialog phones = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter rows = phones.getListView().getAdapter();
		assertEquals(8, rows.getCount());
		View row = rows.getView(0, null, phones.getListView());
		assertEquals("广州北站客运站", ((TextView) row.findViewById(R.id.tvName)).getText().toString());
		// A row with two numbers shows them on separate lines, while the dial URI below joins the
		// same two with a comma after tel:.
		assertEquals("020-86101011\n020-86101012", ((TextView) row.findViewById(R.id.tvPhone)).getText().toString());
		shadowOf(phones).clickOnItem(0);
		Intent dial = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:020-86101011,020-86101012", dial.getData().toString());
	}

	@Test
	public void updateCheckReportsServersNewerVersion() throws Exception {
		// The regex pulls the version field out of the stub JSON. (?s) lets .* span line breaks,
		// and $1 keeps only the quoted value, so the whole file collapses to that one string.
		String latest = new String(Files.readAllBytes(Paths.get("stubs/data/version.json")), "UTF-8")
				.replaceAll("(?s).*\"version\"\\s*:\\s*\"([^\"]+)\".*", "$1");
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream("src/main/assets/gtg.properties")) {
			props.load(in);
		}
		// The rest of the test only holds if the stub server's version sorts after the bundled
		// Implementation-Version; String.compareTo orders the two character by character.
		assertTrue(latest + " newer than " + props.getProperty("Implementation-Version"),
				latest.compareTo(props.getProperty("Implementation-Version")) > 0);
		home();
		// The dialog appears some time after setup returns, so it is polled for instead of read at
		// once.
		waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("有新的版本，是否更新？", shadowOf(update).getTitle().toString());
		// The message must begin with v, the server version and a tab character.
		assertTrue(shadowOf(update).getMessage().toString().startsWith("v" + latest + "\t"));
	}

	@Test
	public void exitStopsOrKeepsPushServiceAsTicked() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Each pass builds a new home, so each pass has its own PushService start to consume
		// before the exit is checked.
		for (boolean keep : new boolean[] { true, false }) {
			HomeActivity home = home();
			assertEquals(PushService.class.getName(), app.getNextStartedService().getComponent().getClassName());
			home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
			// The exit dialog's custom view is the keep checkbox, and it starts ticked.
			CheckBox box = (CheckBox) shadowOf(exit).getView();
			assertTrue(box.isChecked());
			box.setChecked(keep);
			exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Idling the main looper runs the work the positive button posted, including the
			// finish and the service start or stop.
			shadowOf(android.os.Looper.getMainLooper()).idle();
			assertTrue(home.isFinishing());
			// Keeping the box ticked sends PushService a new start with option false; clearing it
			// stops the service instead.
			if (keep) {
				Intent started = app.getNextStartedService();
				assertEquals(PushService.class.getName(), started.getComponent().getClassName());
				assertFalse(started.getBooleanExtra("option", true));
			} else {
				assertEquals(PushService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
			}
		}
	}
}
