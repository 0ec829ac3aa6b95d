/*
 * Starts the app the way a launcher would and prints each screen's visible text. It first prints
 * the replacement server's URL, then resolves the manifest's launch intent to an activity class
 * and builds that activity. If the guide pager appears, it taps the last page. It then waits for
 * Home and its update-check dialog and prints both. show and print walk the decor view tree depth
 * first and print only visible, non-empty TextViews.
 */
package com.norsato.station.gtg.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norsato.station.gtg.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start command (the host's part): the replacement server, then the app from the launcher
 * activity its manifest declares, printing what each screen shows from Welcome to Home.
 * Run: mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		System.out.println("server: " + server.getServiceUrl());
		// The launcher activity is whatever the manifest declares, so its class is loaded by name
		// rather than named here.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity welcome = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		show(welcome);
		ViewPager pager = (ViewPager) welcome.findViewById(R.id.viewPager);
		// Either the guide appears or, when it is not shown, Welcome goes straight on to the next
		// activity.
		waitFor("the guide or Home", () -> pager.getVisibility() == View.VISIBLE
				|| shadowOf(welcome).peekNextStartedActivity() != null);
		if (pager.getVisibility() == View.VISIBLE) {
			int pages = pager.getAdapter().getCount();
			System.out.println("  guide: " + pages + " pages; tapping the last one");
			((View) pager.getAdapter().instantiateItem(pager, pages - 1)).performClick();
		}
		Activity home = next(welcome, HomeActivity.class);
		// The wait comes before show(home) so the printout and the dialog line below reflect the
		// finished update check.
		waitFor("the update check", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		show(home);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("  dialog: " + shadowOf(d).getTitle() + " | " + shadowOf(d).getMessage());
	}

	private static void show(Activity a) {
		System.out.println("== " + a.getClass().getSimpleName());
		print(a.getWindow().getDecorView());
	}

	private static void print(View v) {
		// A view that is not visible is skipped together with its whole subtree, so hidden text
		// inside a visible parent never prints.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
