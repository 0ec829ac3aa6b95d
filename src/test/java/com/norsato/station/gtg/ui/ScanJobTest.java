/*
 * Drives the scan path from start to finish. scanAndChoose turns an encoded QR image into a camera
 * frame and passes it to ScanActivity's capture handler. It then records the destinations offered,
 * picks one, and waits until the coach list holds tomorrow's departures with their fares. open
 * taps the first coach to reach the purchase form class the caller names. The first test buys
 * through that form using BuyJobTest's fill and submit and expects the order amount to equal the
 * listed fare. The second test moves the main looper past the form's deadline and expects the
 * timeout toast only after it.
 */
package com.norsato.station.gtg.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.SurfaceView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.norsato.station.gtg.R;
import com.norsato.ticket.AbstractCoach;
import com.norsato.ticket.AbstractOrder;
import com.zxing.encoding.QrEncoder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job 6: a station QR code scanned leads to destination choice, the coaches and the purchase form. */
public class ScanJobTest extends AppTestBase {

	/** The camera preview frame (luminance plane) of code shown as the app's own QR image. */
	static byte[] frame(Bitmap qr) {
		// The luminance plane has one byte per pixel, so the frame is width × height bytes, for
		// example 62,500 for a 250×250 image.
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		byte[] frame = new byte[pixels.length];
		for (int i = 0; i < pixels.length; i++)
			frame[i] = (byte) (pixels[i] & 0xFF);
		return frame;
	}

	/** Scans code (stubs/data/scan.json), picks destination dest, and shows tomorrow's coaches with their fares. */
	static ScaneCoachActivity scanAndChoose(String code, int dest, List<String> destNames) {
		startToHome();
		ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
		// The surface callback is invoked by hand with the preview's holder, and it must come
		// before decodeFrame below.
		scan.surfaceCreated(((SurfaceView) scan.findViewById(R.id.preview_view)).getHolder());
		Bitmap qr = QrEncoder.createQrCode(code, 250);
		scan.captureHandler.decodeFrame(frame(qr), qr.getWidth(), qr.getHeight());
		ChooseDestActivity choose = next(scan, ChooseDestActivity.class);
		ListView list = (ListView) choose.findViewById(R.id.lvDest);
		// Copies the destination names into the caller's list in display order, so a test can
		// assert exactly what the screen offered.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			destNames.add((String) list.getAdapter().getItem(i));
		// Position and id are both dest, so dest indexes the list as shown.
		choose.onItemClick(list, null, dest, dest);
		ScaneCoachActivity coaches = next(choose, ScaneCoachActivity.class);
		click(coaches, R.id.btnNext);
		// Tomorrow is taken from the current clock, and only its DAY_OF_YEAR is compared below.
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		ExpandableListAdapter groups = ((ExpandableListView) coaches.findViewById(R.id.lvCoach)).getExpandableListAdapter();
		// Fares arrive after the coaches, and a fee of -1 means not yet known. The wait therefore
		// ends only when the first child both departs tomorrow and has a fee.
		waitFor("tomorrow's coaches and fares", () -> {
			if (groups.getGroupCount() == 0 || groups.getChildrenCount(0) == 0)
				return false;
			AbstractCoach c = (AbstractCoach) groups.getChild(0, 0);
			Calendar d = Calendar.getInstance();
			d.setTime(c.getDepartTime());
			return d.get(Calendar.DAY_OF_YEAR) == tomorrow.get(Calendar.DAY_OF_YEAR) && c.getFee() != -1;
		});
		return coaches;
	}

	static <T extends Activity> T open(ScaneCoachActivity coaches, Class<T> form) {
		// Taps group 0, child 0 (the first coach). The caller supplies the expected form class
		// because the edit screen that opens differs between the two scanned codes.
		coaches.onChildClick((ExpandableListView) coaches.findViewById(R.id.lvCoach), null, 0, 0, 0);
		return next(coaches, form);
	}

	@Test
	public void stationQrLeadsToDestinationCoachesAndPurchase() throws Exception {
		List<String> dests = new ArrayList<>();
		ScaneCoachActivity coaches = scanAndChoose("GTG-QR-0013-L1", 0, dests);
		assertEquals("[广州南站, 白云机场]", dests.toString());
		AbstractCoach first = (AbstractCoach) ((ExpandableListView) coaches.findViewById(R.id.lvCoach))
				.getExpandableListAdapter().getChild(0, 0);
		assertEquals("广州南站", first.getDestStation());
		OrderPmpBusEditActivity form = open(coaches, OrderPmpBusEditActivity.class);
		BuyJobTest.fill(form, "verifyToken", 1);
		AbstractOrder order = BuyJobTest.submit(form, OrderPmpBusDetailActivity.class);
		assertNotNull(order);
		assertEquals(first.getFee(), order.getAmount());
	}

	@Test
	public void formRefusesSubmitAfterThreeMinutes() throws Exception {
		OrderPmpPanyuBusEditActivity form = open(scanAndChoose("GTG-QR-9991-L2", 1, new ArrayList<>()),
				OrderPmpPanyuBusEditActivity.class);
		BuyJobTest.fill(form, "verifyToken", 1);
		// 170 seconds stays under the three-minute limit, so the submit must not show the timeout
		// toast.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(170));
		click(form, R.id.btnSubmit);
		assertNotEquals("填写订单超时", ShadowToast.getTextOfLatestToast());
		// 11 more seconds makes 181, past 180, so this submit must be refused with the timeout
		// toast.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		click(form, R.id.btnSubmit);
		assertEquals("填写订单超时", ShadowToast.getTextOfLatestToast());
	}
}
