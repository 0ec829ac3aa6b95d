/*
 * Booking tests reach the booking form the way a user does: from Home through the coach search,
 * with the date moved to the departure day and the matching BookCoach clicked in the result list.
 * hourAfter and daysAheadAt pick departures on the hourly route, either inside or outside the
 * four-hour limit. An accepted booking is checked against the stub station data and against the
 * pickup alarm it offers. A second booking then relies on the ID saved by the first, so the two
 * parts of that test must run in order. The refusal test covers the time limit and a mistyped
 * captcha, reusing BuyJobTest's form helpers.
 */
package com.norsato.station.gtg.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsato.background.OrderAlarmService;
import com.norsato.station.gtg.R;
import com.norsato.station.gtg.ui.format.GtgUtil;
import com.norsato.ticket.AbstractCoach;
import com.norsato.ticket.BookCoach;
import com.norsato.util.TimeUtils;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 4: booking a coach (花都新华 to 从化, hourly) with the captcha, more than 4 h ahead, and the pickup alarm. */
public class BookJobTest extends AppTestBase {

	/** The booking form of the coach leaving at depart, found as a user finds it. */
	static OrderBookEditActivity form(Date depart) {
		startToHome();
		CoachSearchActivity search = SearchJobTest.form("花都新华客运站", "从化");
		// Whole days between the two dates' starts, e.g. a departure two days ahead at 10:00 gives
		// 2.
		int days = (int) ((TimeUtils.startOfDay(depart).getTime() - TimeUtils.startOfDay(new Date()).getTime()) / 86400000L);
		// The search date moves one click per extra day: two days ahead gives one Add Date click,
		// and a departure today gives one Del Date click.
		for (int i = 1; i < days; i++)
			click(search, R.id.btnAddDate);
		if (days == 0)
			click(search, R.id.btnDelDate);
		click(search, R.id.btnSearch);
		CoachActivity coaches = next(search, CoachActivity.class);
		ExpandableListView list = (ExpandableListView) coaches.findViewById(R.id.lvCoach);
		ExpandableListAdapter groups = list.getExpandableListAdapter();
		// The wait needs more than one child and a BookCoach first, so a list still showing
		// another coach kind is not used.
		waitFor("the booking coaches", () -> groups.getChildrenCount(0) > 1 && groups.getChild(0, 0) instanceof BookCoach);
		for (int i = 0; i < groups.getChildrenCount(0); i++)
			if (((AbstractCoach) groups.getChild(0, i)).getDepartTime().equals(depart))
				coaches.onChildClick(list, null, 0, i, i);
		return next(coaches, OrderBookEditActivity.class);
	}

	/** The first whole hour at least minutes from now (the route runs hourly). */
	static Date hourAfter(int minutes) {
		Calendar c = Calendar.getInstance();
		// Adding minutes + 59 and clearing the minutes rounds up to the hour: at 10:15 with 70
		// minutes, 10:15 + 129 min is 12:24, cut to 12:00, the first whole hour no earlier than
		// 11:25.
		c.add(Calendar.MINUTE, minutes + 59);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	/** days from today, at hour o'clock. */
	static Date daysAheadAt(int days, int hour) {
		Calendar c = Calendar.getInstance();
		// Counted from TimeUtils.startOfDay of today, so only the hour field is set afterwards.
		c.setTime(TimeUtils.startOfDay(new Date()));
		c.add(Calendar.DAY_OF_MONTH, days);
		c.set(Calendar.HOUR_OF_DAY, hour);
		return c.getTime();
	}

	@Test
	public void bookingAheadOffersPickupAlarm() throws Exception {
		OrderBookEditActivity form = form(daysAheadAt(2, 10));
		BuyJobTest.fill(form, "verifyToken", 2);
		((CheckBox) form.findViewById(R.id.cbSaveInput)).setChecked(true);
		assertNotNull(((ImageView) form.findViewById(R.id.ivVerifyImage)).getDrawable());
		click(form, R.id.btnSubmit);
		waitFor("the booking result", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.cbAlarm) != null);
		Dialog done = ShadowDialog.getLatestDialog();
		JSONObject station = null;
		JSONArray stations = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/data/stations.json")), "UTF-8"));
		for (int i = 0; i < stations.length(); i++)
			if ("0025".equals(stations.getJSONObject(i).getString("id")))
				station = stations.getJSONObject(i);
		// Service times are stored as minutes from midnight and shown as HH:MM, e.g. 450 becomes
		// 07:30.
		String hours = String.format("(%02d:%02d-%02d:%02d)", station.getInt("start_time") / 60, station.getInt("start_time") % 60,
				station.getInt("end_time") / 60, station.getInt("end_time") % 60);
		assertTrue(((TextView) done.findViewById(R.id.tvTips)).getText().toString().contains(station.getString("name") + "服务时间为" + hours));
		CheckBox alarm = (CheckBox) done.findViewById(R.id.cbAlarm);
		assertEquals(View.VISIBLE, alarm.getVisibility());
		alarm.setChecked(true);
		done.findViewById(R.id.btnOk).performClick();
		// Ticking the alarm box and confirming starts OrderAlarmService.
		assertEquals(OrderAlarmService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		Intent orders = shadowOf(form).getNextStartedActivity();
		// The form then opens the order search with the booked ID passed as the object extra.
		assertEquals(OrderSearchActivity.class.getSimpleName(), orders.getStringExtra("index"));
		assertEquals(BuyJobTest.ID_CARD, orders.getStringExtra("object"));

		// the next booking offers the saved ID, shown masked, and books with it
		OrderBookEditActivity again = form(daysAheadAt(2, 11));
		assertEquals(GtgUtil.maskIdCard(BuyJobTest.ID_CARD), text(again, R.id.txtIdCard));
		BuyJobTest.fill(again, "verifyToken", 1);
		click(again, R.id.btnSubmit);
		// Waiting for a dialog other than done keeps the first booking's dialog from ending the
		// wait.
		waitFor("the second booking", () -> ShadowDialog.getLatestDialog() != done
				&& ShadowDialog.getLatestDialog().findViewById(R.id.cbAlarm) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
		assertEquals(BuyJobTest.ID_CARD, shadowOf(again).getNextStartedActivity().getStringExtra("object"));
	}

	@Test
	public void wrongCaptchaAndCoachWithinFourHoursRefused() throws Exception {
		// Seventy minutes ahead is within four hours, so the form refuses before any booking is
		// sent.
		OrderBookEditActivity soon = form(hourAfter(70));
		BuyJobTest.fill(soon, "verifyToken", 1);
		click(soon, R.id.btnSubmit);
		assertEquals("无法预定四小时内的班次", ShadowToast.getTextOfLatestToast());

		OrderBookEditActivity form = form(daysAheadAt(3, 9));
		BuyJobTest.fill(form, "verifyToken", 1);
		Object first = BuyJobTest.mistypeCaptcha(form, "verifyToken");
		click(form, R.id.btnSubmit);
		BuyJobTest.waitForNewCaptcha(form, "verifyToken", first);
		assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), ShadowToast.getTextOfLatestToast().contains("验证码错误"));
		// After the refused captcha the form must not have opened the order search; a missing
		// started activity compares as null.
		assertNotEquals(OrderSearchActivity.class.getSimpleName(),
				shadowOf(form).peekNextStartedActivity() == null ? null : shadowOf(form).peekNextStartedActivity().getStringExtra("index"));
	}
}
