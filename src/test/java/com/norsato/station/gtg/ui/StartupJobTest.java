/*
 * Checks the first start: Welcome imports the stations and shows a three-page guide, and tapping
 * the last page opens Home. A second Welcome in the same app state skips the guide and goes to
 * Home at once, which shows the guide is remembered after one showing.
 */
package com.norsato.station.gtg.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.norsato.GTGApplication;
import com.norsato.station.gtg.R;
import com.norsato.ticket.TicketService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the first start imports the stations and shows the guide once per version; later starts go straight to Home. */
public class StartupJobTest extends AppTestBase {

	@Test
	public void firstStartImportsStationsShowsGuideOnceThenHome() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		ViewPager pager = (ViewPager) welcome.findViewById(R.id.viewPager);
		waitFor("the guide", () -> pager.getVisibility() == View.VISIBLE);
		TicketService tickets = (TicketService) ((GTGApplication) RuntimeEnvironment.getApplication()).getCore()
				.getService(TicketService.class);
		// The station import has happened by the time the guide shows, and it yields 8 stations.
		assertEquals(8, tickets.listStations().size());
		assertEquals(3, pager.getAdapter().getCount());
		// While the guide shows, no other activity has been started yet.
		assertNull(shadowOf(welcome).peekNextStartedActivity());

		View last = (View) pager.getAdapter().instantiateItem(pager, 2);
		last.performClick();
		assertNotNull(next(welcome, HomeActivity.class));

		// The second start goes straight to Home, with no guide in between.
		WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertNotNull(next(again, HomeActivity.class));
	}
}
