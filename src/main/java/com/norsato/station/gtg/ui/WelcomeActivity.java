/*
 * Runs the splash screen. A background task seeds bundled station data on the first install and
 * holds the splash for at least splashDelayMs. It then opens home, or shows a three-page guide
 * once per app version, and goes on with network refreshes off screen. The pager starts with an
 * empty adapter that is swapped for the guide pages only when needed. Tapping the last page marks
 * the guide as seen and opens home.
 */
package com.norsato.station.gtg.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.norsato.SysConfigRecord;
import com.norsato.background.OrderAlarmService;
import com.norsato.station.gtg.R;
import com.norsato.ticket.TicketService;
import com.norsato.tern.cache.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class WelcomeActivity extends BaseActivity {

	private ViewPager viewPager;

	/**
	 * Minimum splash time in milliseconds, counted from the start of the background work.
	 */
	private static int splashDelayMs = 2000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.welcome);
		viewPager = (ViewPager) findViewById(R.id.viewPager);

		viewPager.setAdapter(new RecommendPagerAdapter());
		new InitTask().execute();
		startService(new Intent(this, OrderAlarmService.class)); // 定时检查通知
	}

	@Override
	public void onClick(View v) {
		if ("last".equals(v.getTag())) {
			// Saving the per-version key means the guide is skipped on later launches until the
			// version changes.
			serviceContainer.saveSysConfig("recommend" + serviceContainer.getVersion(), "1");
			openHome();
		} else {
			super.onClick(v);
		}
	}

	private void openHome() {
		final Intent intent = new Intent(this, HomeActivity.class);
		startActivity(intent);
		finish();
	}

	final class InitTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected final Object doInBackground(final Object... params) {
			final long start = System.currentTimeMillis();

			final TicketService ticketService = (TicketService) serviceContainer.getService(TicketService.class);
			// A missing install_time marks the first run. The station list is then loaded from the
			// bundled string resource and the time is recorded, so this seeding happens only once.
			if (serviceContainer.loadSysConfig("install_time") == null) {

				final String text = getResources().getString(R.string.station_data);
				ticketService.saveStations(text);
				serviceContainer.saveSysConfig("install_time", StringUtil.formatDate(new Date()));
			}

			// The task sleeps only for the time left. If seeding took 500 ms the splash waits
			// another 1500 ms; if it took longer, there is no wait.
			final long remaining = splashDelayMs - (System.currentTimeMillis() - start);
			if (remaining > 0L) {
				SystemClock.sleep(remaining);
			}

			// Moves the UI on before the network refreshes, so home or the guide appears without
			// waiting for them. The refreshes keep running after the screen closes.
			publishProgress();

			ticketService.refreshStations();

			systemService.reportActivation();
			systemService.refreshDistricts();

			return null;
		}

		@Override
		protected final void onProgressUpdate(final Object... objects) {
			// Skips navigation when the activity is already closing, for example when the user
			// left during the splash.
			if (isFinishing() || isFinishingOrDestroyed()) {
				return;
			}
			final SysConfigRecord guideShown = serviceContainer.loadSysConfig("recommend"
					+ serviceContainer.getVersion());
			if (guideShown != null) {
				openHome();
			} else {
				viewPager.setAdapter(new RecommendPagerAdapter(WelcomeActivity.this));
				viewPager.startAnimation(AnimationUtils.loadAnimation(WelcomeActivity.this,
						android.R.anim.fade_in));
				viewPager.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected final void onPostExecute(Object obj) {
		}
	}

	final class RecommendPagerAdapter extends PagerAdapter {

		/**
		 * Empty by default, so the pager shows nothing until the guide pages are built.
		 */
		List pages = Collections.emptyList();

		RecommendPagerAdapter() {
		}

		RecommendPagerAdapter(Context context) {
			pages = new ArrayList(3);
			final LayoutInflater layoutInflater = (LayoutInflater) context
					.getSystemService(LAYOUT_INFLATER_SERVICE);
			ImageView imageView;

			imageView = (ImageView) layoutInflater.inflate(R.layout.recommend, null);
			imageView.setBackgroundResource(R.drawable.recommend1);
			pages.add(imageView);

			imageView = (ImageView) layoutInflater.inflate(R.layout.recommend, null);
			imageView.setBackgroundResource(R.drawable.recommend2);
			pages.add(imageView);

			imageView = (ImageView) layoutInflater.inflate(R.layout.recommend, null);
			imageView.setBackgroundResource(R.drawable.recommend3);
			// Only the last page is clickable. Its tag is what onClick checks to end the guide.
			imageView.setOnClickListener(WelcomeActivity.this);
			imageView.setTag("last");
			pages.add(imageView);
		}

		@Override
		public final void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) pages.get(position));
		}

		@Override
		public final int getCount() {
			return pages.size();
		}

		@Override
		public final Object instantiateItem(View container, int position) {
			((ViewPager) container).addView((View) pages.get(position));
			// The page view itself is returned as the key, so isViewFromObject can compare by
			// identity.
			return pages.get(position);
		}

		@Override
		public final boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}
}
