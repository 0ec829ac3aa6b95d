/*
 * Shared helpers for the order tests. They reach TicketService and StationStore through the
 * application core, pick tomorrow's first coach by route or by scan code, build a ticket request
 * carrying a captcha the server issued, open an order screen with its unite_id, and wait for and
 * press alert dialogs. The coach and request helpers call the running server, so a test chains
 * them: coach or scanCoach, then request, then a TicketService add call.
 */
package com.norsato.station.gtg.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.norsato.GTGApplication;
import com.norsato.system.Payload;
import com.norsato.system.StationStore;
import com.norsato.ticket.AbstractCoach;
import com.norsato.ticket.AbstractOrder;
import com.norsato.ticket.TicketInfo;
import com.norsato.ticket.TicketRequest;
import com.norsato.ticket.TicketService;

import java.util.Calendar;
import java.util.Date;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Orders for the jobs 7-10 tests, made through the app's own services against the running server.
 */
abstract class OrderJobBase extends AppTestBase {
	static final String ID_CARD = "11010519491231002X";

	static TicketService tickets() {
		return (TicketService) ((GTGApplication) RuntimeEnvironment.getApplication()).getCore().getService(TicketService.class);
	}

	/**
	 * Local time plus one calendar day, so the coaches searched are always a day ahead of the run.
	 */
	static Date tomorrow() {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, 1);
		return c.getTime();
	}

	/** The first coach tomorrow behind a station scan code (stubs/data/scan.json). */
	static AbstractCoach scanCoach(String scanCode) {
		TicketData t = TicketData.obtain(tickets().getQRCode(scanCode));
		t.setDate(tomorrow());
		// get(0) throws on an empty result, so a missing coach fails the test here at setup
		// instead of later.
		return (AbstractCoach) tickets().searchScanCoaches(t).get(0);
	}

	/** The first coach tomorrow from station to dest. */
	static AbstractCoach coach(String station, String dest) {
		return (AbstractCoach) tickets().searchCoaches(new TicketInfo(station, dest, tomorrow(), 0)).get(0);
	}

	/** A request for count tickets on coach, with the captcha the server issued. */
	static TicketRequest request(AbstractCoach coach, int count, String idCard) {
		StationStore store = (StationStore) ((GTGApplication) RuntimeEnvironment.getApplication()).getCore()
				.getService(StationStore.class);
		// The captcha is fetched from the store, and its code is asked of the test server by name,
		// so the request carries the code the server expects.
		Payload captcha = store.getVerify(null);
		return new TicketRequest(coach.getUniteId().getId(), count, "张三", "13800138000", idCard,
				server.captchaCode(captcha.name), captcha.name);
	}

	/** The screen cls opened on order, as the order screens open it (extra unite_id). */
	static <T extends Activity> T open(Class<T> cls, AbstractOrder order) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("unite_id", order.getUniteId());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	/** The alert dialog with that message, once it shows. */
	static AlertDialog dialog(String message) {
		// The dialog must be showing and its message must match exactly, since an earlier dialog
		// can still be the latest one.
		waitFor("the dialog " + message, () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		// Idling the main looper runs whatever the button handler posted before the caller looks
		// at the result.
		ShadowLooper.idleMainLooper();
	}
}
