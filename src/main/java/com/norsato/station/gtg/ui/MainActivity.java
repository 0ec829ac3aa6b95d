/*
 * Builds a column of tab buttons, one per page class, and opens the page named by an intent's
 * "index" extra as a separate activity. The opening intent waits in pendingIntent and is handed
 * over when that page resumes, which this activity sees through application-wide lifecycle
 * callbacks. The fourth button also shows the unread count: onCreate counts the unpublished
 * spreads, and addUnreadCount changes the count later. onCreate registers the receiver and the
 * callbacks before it calls openPage, and onDestroy unregisters both.
 */
package com.norsato.station.gtg.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.norsato.system.StationSpread;

import java.util.List;

/**
 * Page host. Extra "index" names a page by its simple class name; the page is started above this
 * screen and, once it resumes, gets the opening intent (extra "object") through IntentHandler.
 * Callers open it with CLEAR_TOP|SINGLE_TOP, which closes the screens above it and lands in
 * onNewIntent. The unread spread count follows the broadcast "gtg.update_spread_count".
 */
public class MainActivity extends BaseActivity implements Application.ActivityLifecycleCallbacks {

	/**
	 * A page that takes the intent MainActivity was opened with.
	 */
	public interface IntentHandler {
		void handleIntent(Intent intent);
	}

	/**
	 * PAGES and TITLES are parallel: index i of TITLES labels index i of PAGES, and each PAGES
	 * entry is the simple name that openPage looks up in this activity's package.
	 */
	private static final String[] PAGES = { CoachSearchActivity.class.getSimpleName(),
			OrderSearchActivity.class.getSimpleName(), StationActivity.class.getSimpleName(),
			SpreadActivity.class.getSimpleName(), MenuActivity.class.getSimpleName() };
	private static final String[] TITLES = { "车票查询", "订单查询", "车站列表", "最新消息", "更多" };

	private Intent pendingIntent;
	private int unreadCount;
	private Button spreadButton;
	private PayIntentExtraReceiver countReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout tabs = new LinearLayout(this);
		tabs.setOrientation(LinearLayout.VERTICAL);
		for (int i = 0; i < PAGES.length; i++) {
			Button button = new Button(this);
			button.setText(TITLES[i]);
			button.setTag(PAGES[i]);
			button.setOnClickListener(this);
			tabs.addView(button);
		}
		// Index 3 is the SpreadActivity button, the one whose label carries the unread count.
		spreadButton = (Button) tabs.getChildAt(3);
		setContentView(tabs);

		// Counts the spreads not yet published; e.g. five spreads with two unpublished give
		// TITLES[3] followed by "(2)".
		List spreads = systemService.listSpreads();
		for (int i = 0; i < spreads.size(); i++) {
			if (!((StationSpread) spreads.get(i)).isPublished()) {
				unreadCount++;
			}
		}
		showUnreadCount();
		countReceiver = new PayIntentExtraReceiver(this);
		registerReceiver(countReceiver, new IntentFilter("gtg.update_spread_count"));
		// The callbacks are registered before openPage, so a page started now is already watched
		// when it resumes.
		getApplication().registerActivityLifecycleCallbacks(this);
		openPage(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the latest request.
		setIntent(intent);
		openPage(intent);
	}

	@Override
	public void onClick(View v) {
		if (v.getTag() instanceof String) {
			openPage(new Intent().putExtra("index", (String) v.getTag()));
		} else {
			super.onClick(v);
		}
	}

	/**
	 * A missing index leaves pendingIntent unchanged and starts nothing. A new request replaces
	 * any intent still waiting, so only the latest one reaches its page. Example: index
	 * "SpreadActivity" starts com.norsato.station.gtg.ui.SpreadActivity.
	 */
	private void openPage(Intent intent) {
		String index = intent.getStringExtra("index");
		if (index != null) {
			pendingIntent = intent;
			startActivity(new Intent().setClassName(this, getClass().getPackage().getName() + "." + index));
		}
	}

	/**
	 * Static and visible to the package, so other classes here can change the count; delta may be
	 * negative, and any result of zero or less shows the bare title.
	 */
	static void addUnreadCount(MainActivity activity, int delta) {
		activity.unreadCount += delta;
		activity.showUnreadCount();
	}

	private void showUnreadCount() {
		spreadButton.setText(unreadCount > 0 ? TITLES[3] + "(" + unreadCount + ")" : TITLES[3]);
	}

	@Override
	protected void onDestroy() {
		// Both are unregistered before super.onDestroy, so the application no longer holds this
		// activity as a callback.
		getApplication().unregisterActivityLifecycleCallbacks(this);
		unregisterReceiver(countReceiver);
		super.onDestroy();
	}

	@Override
	public void onActivityResumed(Activity activity) {
		// The page named by the pending intent takes it once its own onResume has run.
		if (pendingIntent != null && activity instanceof IntentHandler
				&& activity.getClass().getSimpleName().equals(pendingIntent.getStringExtra("index"))) {
			// The field is cleared before the hand-over, so a later resume of the same page does
			// not get the intent again. A page whose class does not implement IntentHandler leaves
			// the intent waiting until the next openPage replaces it.
			Intent intent = pendingIntent;
			pendingIntent = null;
			((IntentHandler) activity).handleIntent(intent);
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
