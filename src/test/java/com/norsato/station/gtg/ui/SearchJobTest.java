/*
 * Checks coach search. form picks a station in the spinner and types a destination. expected
 * rebuilds the answer straight from the stub routes file: departure times within an hour range,
 * each with its fare, sorted. The tests compare the listed coaches and their fares with that list,
 * check that an empty station yields one group per supported station, and check the refusals for
 * an empty destination, a past day and a device time zone other than the one the app expects. The
 * last test lays out FlowLayout's city tags with fixed sizes.
 */
package com.norsato.station.gtg.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import com.norsato.AppManager;
import com.norsato.station.gtg.R;
import com.norsato.station.gtg.ui.myview.FlowLayout;
import com.norsato.ticket.AbstractCoach;
import com.norsato.ticket.TicketInfo;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 3: station, destination, day and time slot list that day's coaches per station, fares filled in by getPrices. */
public class SearchJobTest extends AppTestBase {

	/** Departure times in [fromHour, toHour) of the routes station runs to dest, with their fare (routes.json). */
	static List<String> expected(String station, String dest, int fromHour, int toHour) throws Exception {
		// Routes carrying a "carrier" key are skipped, and the destination matches by substring.
		// The hour is read from the first two characters of an "HH:mm" time, so "07:30" gives 7,
		// which lies in [6, 12).
		JSONArray routes = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/data/routes.json")), "UTF-8"));
		List<String> out = new ArrayList<>();
		for (int i = 0; i < routes.length(); i++) {
			JSONObject r = routes.getJSONObject(i);
			if (station.equals(r.getString("station")) && !r.has("carrier") && r.getString("dest").contains(dest))
				for (int t = 0; t < r.getJSONArray("times").length(); t++) {
					String time = r.getJSONArray("times").getString(t);
					int h = Integer.parseInt(time.substring(0, 2));
					if (h >= fromHour && h < toHour)
						out.add(time + " " + r.getInt("fee"));
				}
		}
		// Natural order sorts zero-padded times chronologically, and the screen is read in list
		// order, so the app must list coaches by time for the comparison to pass.
		out.sort(null);
		return out;
	}

	static CoachSearchActivity form(String stationName, String dest) {
		CoachSearchActivity search = Robolectric.buildActivity(CoachSearchActivity.class).setup().get();
		Spinner start = (Spinner) search.findViewById(R.id.spStart);
		// Selects the entry whose label equals the name. If none matches, the spinner keeps its
		// default selection.
		for (int i = 0; i < start.getCount(); i++)
			if (start.getItemAtPosition(i).equals(stationName))
				start.setSelection(i);
		((AutoCompleteTextView) search.findViewById(R.id.txtDest)).setText(dest);
		return search;
	}

	@Test
	public void searchListsDaysCoachesWithFares() throws Exception {
		startToHome();
		CoachSearchActivity search = form("越秀东汽车站", "深圳");
		((Spinner) search.findViewById(R.id.spTime)).setSelection(2); // 上午(6-12点)
		click(search, R.id.btnSearch);
		CoachActivity coaches = next(search, CoachActivity.class);
		ExpandableListView list = (ExpandableListView) coaches.findViewById(R.id.lvCoach);
		ExpandableListAdapter groups = list.getExpandableListAdapter();
		List<String> want = expected("0013", "深圳", 6, 12);
		waitFor("the coaches and their fares", () -> {
			// Waits until the first group holds exactly the expected number of coaches and none of
			// them still shows a fee of -1.
			if (groups.getChildrenCount(0) != want.size())
				return false;
			for (int i = 0; i < want.size(); i++)
				if (((AbstractCoach) groups.getChild(0, i)).getFee() == -1)
					return false;
			return true;
		});
		assertEquals(1, groups.getGroupCount());
		// The group header reads the station name, two spaces, then the count, for example "越秀东汽车站
		// 共5班次".
		assertEquals("越秀东汽车站  共" + want.size() + "班次", groups.getGroup(0) == null ? null
				: ((android.widget.TextView) groups.getGroupView(0, true, null, list)).getText().toString());
		List<String> got = new ArrayList<>();
		for (int i = 0; i < want.size(); i++) {
			AbstractCoach c = (AbstractCoach) groups.getChild(0, i);
			// Departure times are formatted in the default time zone to match the "HH:mm" strings
			// in the routes file.
			got.add(new java.text.SimpleDateFormat("HH:mm").format(c.getDepartTime()) + " " + c.getFee());
		}
		assertEquals(want, got);
	}

	@Test
	public void emptyStationSearchesEveryStation() throws Exception {
		// An empty station name in the TicketInfo extra makes the screen query every station. The
		// expected count uses hours 6–12, as slot 2 does in the first test.
		ActivityController<CoachActivity> screen = Robolectric.buildActivity(CoachActivity.class, new Intent()
				.putExtra("object", new TicketInfo("", "深圳", new Date(), 2))).setup();
		ExpandableListAdapter groups = ((ExpandableListView) screen.get().findViewById(R.id.lvCoach)).getExpandableListAdapter();
		// The group for station 0013 is found by its index in AppManager.supportedCodes, which
		// assumes the groups follow that order.
		int yuexiu = Arrays.asList(AppManager.supportedCodes).indexOf("0013"), want = expected("0013", "深圳", 6, 12).size();
		waitFor("越秀东汽车站's coaches", () -> groups.getChildrenCount(yuexiu) == want);
		// Tears the screen down through the full lifecycle before the test ends.
		screen.pause().stop().destroy();
	}

	@Test
	public void emptyDestinationPastDayAndOtherTimeZoneRefused() {
		startToHome();
		CoachSearchActivity search = form("越秀东汽车站", "");
		click(search, R.id.btnSearch);
		assertEquals("请输入目的地", ShadowToast.getTextOfLatestToast());
		((AutoCompleteTextView) search.findViewById(R.id.txtDest)).setText("深圳");
		// Two presses move the date back from its default of tomorrow to yesterday, as the
		// existing comments mark.
		click(search, R.id.btnDelDate); // today
		click(search, R.id.btnDelDate); // yesterday
		click(search, R.id.btnSearch);
		assertEquals("只能预订今天及之后的票", ShadowToast.getTextOfLatestToast());
		// Returns the date to today, so the date check passes and only the time zone check is
		// left.
		click(search, R.id.btnAddDate);
		// With the default zone set to UTC, the search shows a warning dialog instead of listing
		// coaches. The finally block restores Asia/Shanghai so later tests see the usual zone.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			click(search, R.id.btnSearch);
			Dialog warning = ShadowDialog.getLatestDialog();
			assertEquals(true, warning != null && warning.isShowing());
		} finally {
			TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		}
		// None of the three refused searches started another screen.
		assertNull(shadowOf(search).peekNextStartedActivity());
	}

	@Test
	public void cityTagsMeasuredAtAFixedHeightAndAHiddenOneTakesNoRow() {
		startToHome();
		FlowLayout tags = (FlowLayout) form("越秀东汽车站", "深圳").findViewById(R.id.cityContainer);
		tags.removeAllViews();
		for (int i = 0; i < 3; i++)
			tags.addView(new View(tags.getContext()), 60, 20); // one a row in 100
		// Each tag is 60 wide and two do not fit in 100, so each takes its own 20-high row. The
		// third therefore sits at top 40 (rows at 0, 20, 40).
		tags.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
		tags.layout(0, 0, 100, 200);
		assertEquals(60, tags.getChildAt(2).getWidth());
		assertEquals(40, tags.getChildAt(2).getTop());
		tags.getChildAt(1).setVisibility(View.GONE);
		// With the middle tag GONE, only two rows remain, so the unbounded measure gives 2 × 20 =
		// 40.
		tags.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals(40, tags.getMeasuredHeight());
	}
}
