/*
 * Checks the station screens against a fixed phone location. importStations loads the station
 * resource into TicketService, and metres computes the same straight-line distance the app should
 * show. The first test holds back AsyncTasks until the fix is delivered, then compares every row
 * of the distance-sorted list. It opens the nearest station's page, sends a question (which must
 * carry and clear the crash log) and asks for a route plan. The other tests plan in both
 * directions for two depots, resolve ambiguous place names through two choice dialogs, and show
 * that a listener removing itself during dispatch still lets the station page get the fix.
 */
package com.norsato.station.gtg.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.GTGApplication;
import com.norsato.location.LocationCallback;
import com.norsato.location.LocationFix;
import com.norsato.location.LocationTracker;
import com.norsato.station.gtg.R;
import com.norsato.station.gtg.ui.format.GtgUtil;
import com.norsato.ticket.BookStation;
import com.norsato.ticket.TicketService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Job 11: stations by distance from the phone's fix, a station's page, asking it, route plans. */
public class StationJobTest extends AppTestBase {

	static List<BookStation> importStations() {
		GTGApplication app = (GTGApplication) RuntimeEnvironment.getApplication();
		TicketService tickets = (TicketService) app.getCore().getService(TicketService.class);
		// Saves the station data from the app's string resource, then copies the result into a new
		// list so callers can sort it freely.
		tickets.saveStations(app.getString(R.string.station_data));
		return new ArrayList<BookStation>(tickets.listStations());
	}

	static int metres(Location fix, BookStation s) {
		float[] d = new float[1];
		// distanceBetween writes metres into d[0], and the cast truncates, so 999.9 becomes 999.
		Location.distanceBetween(fix.getLatitude(), fix.getLongitude(), s.getPoint().getLatitude(), s.getPoint().getLongitude(), d);
		return (int) d[0];
	}

	private static String row(ListView list, int i) {
		// A row reads as "name|distance". An empty distance leaves nothing after '|', which the
		// wait below relies on.
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tvName)).getText() + "|"
				+ ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tvDistance)).getText();
	}

	@Test
	public void stationsByDistanceThenStationPageAskAndRoutePlan() throws Exception {
		List<BookStation> stations = importStations();
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(23.1500);
		fix.setLongitude(113.3300);
		fix.setAccuracy(30);
		fix.setTime(System.currentTimeMillis());

		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// the fix comes within the location poll's first second (Robolectric's sleep takes no time)
		List<Runnable> held = new ArrayList<>();
		// While overridden, AsyncTasks started during setup are collected instead of run. After
		// the fix has been simulated and the looper idled, the executor is reset and the held
		// tasks run on the thread pool, so the location poll finds the fix already present.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		StationActivity page = Robolectric.buildActivity(StationActivity.class).setup().get();
		ListView list = (ListView) page.findViewById(R.id.lvStation);
		shadowOf(lm).simulateLocation(fix);
		ShadowLooper.idleMainLooper();
		ShadowPausedAsyncTask.overrideExecutor(null);
		held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
		waitFor("the distances", () -> row(list, 0).length() > row(list, 0).indexOf('|') + 1);

		// Sorts by the same distances to match the screen's order. Under 1000 metres shows plain
		// metres, under 100,000 shows whole kilometres (1500 gives "1千米"), and anything farther
		// shows ">99千米".
		stations.sort(Comparator.comparingInt(s -> metres(fix, s)));
		for (int i = 0; i < stations.size(); i++) {
			int m = metres(fix, stations.get(i));
			assertEquals(stations.get(i).getName() + "|" + (m < 1000 ? m + "米" : m < 100000 ? m / 1000 + "千米" : ">99千米"),
					row(list, i));
		}

		// the nearest station's page: name, address, photo and the distance from the same fix
		BookStation near = stations.get(0);
		list.performItemClick(null, 0, 0);
		StationIntroActivity intro = next(page, StationIntroActivity.class);
		assertEquals(near.getName(), text(intro, R.id.tvStationName));
		assertEquals(near.getAddress(), text(intro, R.id.tvAddress));
		// The station page shows plain metres with no kilometre step, computed from the same fix
		// as the list.
		assertEquals(metres(fix, near) + "米", text(intro, R.id.tvDistance));
		assertTrue(((android.widget.ImageView) intro.findViewById(R.id.ivStationPhoto)).getDrawable() != null);

		// ask the station: the message reaches the server with the crash log, the log and the input are cleared
		crashOnAThread("job11 crash");
		((TextView) intro.findViewById(R.id.txtContent)).setText("几点开始检票？");
		click(intro, R.id.btnSubmit);
		waitFor("the answer toast", () -> "感谢您的反馈，我们会尽快答复您".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", text(intro, R.id.txtContent));
		// The newest message to the station's depot holds the typed text at [0] and the attached
		// log at [1].
		List<String[]> asked = server.messagesTo(near.getDepot());
		assertEquals("几点开始检票？", asked.get(asked.size() - 1)[0]);
		assertTrue(asked.get(asked.size() - 1)[1].contains("job11 crash"));
		assertNull(GtgUtil.readLogGzip());

		// a route plan from a place to this station (lines.json: B15路, 4 stops of 4 minutes, 2 yuan)
		click(intro, R.id.btnSearch);
		assertEquals("请输入出发地点", ShadowToast.getTextOfLatestToast());
		((TextView) intro.findViewById(R.id.txtPoi)).setText("越秀公园");
		click(intro, R.id.btnSearch);
		PlanActivity plan = next(intro, PlanActivity.class);
		ListView plans = (ListView) plan.findViewById(R.id.lvPlan);
		waitFor("the plans", () -> plans.getAdapter() != null);
		assertEquals("越秀公园→天河北", text(plan, R.id.tvTitle));
		assertEquals(1, plans.getAdapter().getCount());
		TextView item = (TextView) plans.getAdapter().getView(0, null, plans).findViewById(R.id.tvAddition);
		// 4 stops of 4 minutes give 16 minutes, and the fare is 2 yuan, from the lines data noted
		// above.
		assertEquals("约 16 分钟  /  约 2 元", item.getText().toString());
	}

	@Test
	public void panyuAndEastStationPagesPlanToAndFromTheStation() {
		for (BookStation s : importStations()) {
			// Only depots 9991 and 0028 are checked, so every other station is skipped.
			if (!"9991".equals(s.getDepot()) && !"0028".equals(s.getDepot()))
				continue;
			ActivityController<StationIntroActivity> page = Robolectric.buildActivity(StationIntroActivity.class,
					new android.content.Intent().putExtra("unite_id", s.getUniteId())).setup();
			StationIntroActivity intro = page.get();
			((TextView) intro.findViewById(R.id.txtPoi)).setText("长隆");
			// The first search plans from 长隆 to the station. btnSwitch then reverses the
			// direction, so the second plans from the station to 长隆.
			for (String way : new String[] { "长隆→", "→长隆" }) {
				click(intro, R.id.btnSearch);
				PlanActivity plan = next(intro, PlanActivity.class);
				ListView plans = (ListView) plan.findViewById(R.id.lvPlan);
				waitFor("a plan " + way + " " + s.getDepot(), () -> plans.getAdapter() != null);
				assertTrue(text(plan, R.id.tvTitle), text(plan, R.id.tvTitle).contains(way) && plans.getAdapter().getCount() > 0);
				click(intro, R.id.btnSwitch);
			}
			page.pause();
		}
	}

	@Test
	public void ambiguousPlaceAsksTheUserToChoose() {
		PlanActivity plan = Robolectric.buildActivity(PlanActivity.class,
				new android.content.Intent().putExtra("array", new String[] { "广州", "广州", "广州", "天河北客运站" })).setup().get();
		waitFor("the origin choice", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		AlertDialog origins = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter names = origins.getListView().getAdapter();
		assertEquals(3, names.getCount());
		assertEquals("广州北站", ((TextView) names.getView(0, null, origins.getListView())).getText().toString());
		shadowOf(origins).clickOnItem(0);
		// Waits for a dialog other than the origin one, which must be the destination choice.
		waitFor("the destination choice", () -> ShadowAlertDialog.getLatestAlertDialog() != origins
				&& ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

		// 广州北站 → 天河北: 地铁2号线 2 stops (6 min) to 越秀公园, B15路 4 stops (16 min), 5 min to change
		ListView plans = (ListView) plan.findViewById(R.id.lvPlan);
		waitFor("the plans", () -> plans.getAdapter() != null);
		assertEquals("广州北站→天河北", text(plan, R.id.tvTitle));
		assertEquals(1, plans.getAdapter().getCount());
		TextView item = (TextView) plans.getAdapter().getView(0, null, plans).findViewById(R.id.tvAddition);
		// 6 minutes by metro, 16 by bus and 5 to change give 27 minutes in all.
		assertEquals("约 27 分钟  /  约 6 元", item.getText().toString());

		// a later answer that asks again (as a reverse search may get): the shown plans go, its own stations are listed
		plan.new PlanQueryTask().execute((Object[]) new String[] { null, null, "天河北", "公园" });
		waitFor("the origin choice again", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		// A new ambiguous answer clears the plans shown before.
		assertEquals(0, plans.getCount());
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(1, again.getListView().getAdapter().getCount());
		shadowOf(again).clickOnItem(0);
		waitFor("the destination choice again", () -> ShadowAlertDialog.getLatestAlertDialog() != again
				&& ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitFor("the plans again", () -> plans.getAdapter() != null);
		assertEquals("天河北→公园前", text(plan, R.id.tvTitle));
	}

	@Test
	public void aListenerLeavingOnItsFixLeavesTheFixToTheStationPage() {
		BookStation station = importStations().get(0);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		LocationTracker tracker = ((GTGApplication) RuntimeEnvironment.getApplication()).getLocationTracker();
		tracker.addListener(new LocationCallback() {
			public void onLocation(LocationFix fix) {
				// Removes itself from inside the dispatch, so the tracker must still deliver the
				// same fix to the station page's listener.
				tracker.removeListener(this); // one fix is all it wants
			}
		});
		StationIntroActivity intro = Robolectric.buildActivity(StationIntroActivity.class,
				new android.content.Intent().putExtra("unite_id", station.getUniteId())).setup().get();
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(station.getPoint().getLatitude());
		fix.setLongitude(station.getPoint().getLongitude());
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
		ShadowLooper.idleMainLooper();
		// The fix sits exactly on the station's point, so the distance shows as 0 metres.
		assertEquals("0米", text(intro, R.id.tvDistance));
	}
}
