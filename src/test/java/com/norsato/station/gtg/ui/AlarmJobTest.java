/*
 * Pickup alarms are made by hand through the shared ticket store. Each carries a message with its
 * order number and delay, so assertions can tell them apart. The first test starts
 * OrderAlarmService once and follows the notice activities it starts, feeding the second one to
 * the same notice as a new intent. The second test drives the alarm list: one click unchecks an
 * alarm and restarts the service, and a click on a passed alarm removes it. noticeFrom consumes
 * each started activity, so successive calls see successive notices.
 */
package com.norsato.station.gtg.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.norsato.background.OrderAlarmService;
import com.norsato.station.gtg.R;
import com.norsato.ticket.AbstractOrder;
import com.norsato.ticket.OrderAlarm;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** Job 10: pickup alarms: OrderAlarmService shows due alarms in AlarmNoticeActivity; the alarm list toggles them. */
public class AlarmJobTest extends OrderJobBase {

	@Test
	public void dueAlarmsFireThroughTheServiceIntoTheNotice() {
		// The first alarm is already a second overdue, so the service's first pass finds it; the
		// second becomes due 1.5 s later and reaches the notice as a second intent.
		OrderAlarm now = alarm(tickets().addBusOrder(request(coach("0015", "汕头"), 1, ID_CARD), false).order, -1000);
		OrderAlarm soon = alarm(tickets().addPanyuOrder(request(coach("9991", ""), 1, ID_CARD)).order, 1500);
		Application app = RuntimeEnvironment.getApplication();
		// One internal tone row; the notice looks up ringtones through this cursor, and the test
		// later checks that the cursor was closed.
		RoboCursor tones = new RoboCursor();
		tones.setColumnNames(Arrays.asList(MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA));
		tones.setResults(new Object[][] { { "Alarm_Beep_01", "/system/media/audio/alarms/Alarm_Beep_01.ogg" } });
		Robolectric.buildService(OrderAlarmService.class).create().startCommand(0, 1);

		ActivityController<AlarmNoticeActivity> notice = Robolectric.buildActivity(AlarmNoticeActivity.class,
				noticeFrom(app));
		// The provider and cursor are set up after the first notice intent arrives but before
		// setup creates the activity, so its lookup at creation hits this cursor.
		ShadowContentResolver.registerProviderInternal("media", null); // the phone's ringtones are these
		shadowOf(notice.get().getContentResolver()).setCursor(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, tones);
		notice.setup();
		assertEquals(now.getMessage(), text(notice.get(), R.id.tvMessage));
		notice.newIntent(noticeFrom(app));
		// Two due alarms are joined in firing order with a full-width semicolon and a line break.
		assertEquals(now.getMessage() + "；\n" + soon.getMessage(), text(notice.get(), R.id.tvMessage));
		assertTrue(tickets().getDueAlarms().isEmpty());
		assertTrue("the ringtone lookup's cursor is closed", tones.getCloseWasCalled());
		click(notice.get(), R.id.btnOk);
		assertTrue(notice.get().isFinishing());
	}

	@Test
	public void alarmListTogglesAlarmsAndRemovesPastOnes() throws Exception {
		AbstractOrder order = tickets().addBusOrder(request(coach("0016", ""), 1, ID_CARD), false).order;
		// alarm times are stored to the second, so one due in 2 s is still listed within the next second
		OrderAlarm passing = alarm(order, 2000);
		// The one-hour alarm stays in the future for the whole test, so it is the one left listed.
		OrderAlarm later = alarm(order, 3600000);
		OrderAlarmActivity screen = Robolectric.buildActivity(OrderAlarmActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.lvAlarm);
		assertEquals(2, list.getAdapter().getCount());

		// Clicking the second row unchecks it and starts the service again to take the change.
		shadowOf(list).performItemClick(1);
		assertFalse(((CheckedTextView) list.getChildAt(1)).isChecked());
		assertEquals(OrderAlarmService.class.getName(),
				shadowOf(screen).getNextStartedService().getComponent().getClassName());
		// Sleeping past the 2 s due time makes the first alarm's time lie in the past when it is
		// clicked.
		Thread.sleep(2200);
		shadowOf(list).performItemClick(0);
		assertEquals("很抱歉，订单的取票时间已过", ShadowToast.getTextOfLatestToast());
		assertEquals(1, list.getAdapter().getCount());

		OrderAlarm left = (OrderAlarm) tickets().getPendingAlarms().get(0);
		assertEquals(later.getMessage(), left.getMessage());
		assertFalse(left.isAlarming());
		assertTrue(tickets().getDueAlarms().isEmpty());
		assertFalse(passing.isAlarming());
	}

	/** The order's pickup alarm as the pay screens create it, due after the given millis. */
	private static OrderAlarm alarm(AbstractOrder order, long dueIn) {
		// The message is the order number with the delay in brackets, e.g. the order number
		// followed by "(1500)".
		OrderAlarm alarm = tickets().createAlarm(order.getCoach().getDepartTime(), order.getOrderNumber() + "(" + dueIn + ")");
		alarm.setAlarmTime(new Date(System.currentTimeMillis() + dueIn));
		alarm.setAlarming(true);
		// Marked dirty and flushed so the stored alarm carries the new time and flag before the
		// service reads it.
		alarm.markDirty();
		alarm.flush();
		return alarm;
	}

	private static Intent noticeFrom(Application app) {
		// Peeking first and then taking the intent means each call consumes exactly one started
		// activity.
		waitFor("the notice", () -> shadowOf(app).peekNextStartedActivity() != null);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(AlarmNoticeActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}
}
