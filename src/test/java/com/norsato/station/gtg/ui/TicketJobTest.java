/*
 * Checks the e-ticket screens for scan orders. paid confirms payment on the stub server, opens the
 * order's edit screen until it shows the completed status, and reloads the order. assertTickets
 * splits the order's QR info into tickets and fields, then checks each row's ticket number and
 * password. It decodes the row's QR bitmap with ZXing against the ticket's first field and checks
 * that the share button starts an SMS carrying the number and password. A separate test tracks the
 * system brightness mode across rotation, back, and being stopped and resumed.
 */
package com.norsato.station.gtg.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.norsato.station.gtg.R;
import com.norsato.station.gtg.ui.format.GtgUtil;
import com.norsato.ticket.AbstractOrder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 8: a paid scan order's e-tickets, one row per ticket with its QR code and SMS share. */
public class TicketJobTest extends OrderJobBase {

	@Test
	public void paidPmpOrderShowsOneQrRowPerTicket() throws Exception {
		// Two tickets, each with six '|'-separated fields in this order type. The Panyu order
		// below has five.
		AbstractOrder order = paid(tickets().addPmpBusOrder(request(scanCoach("GTG-QR-0013-S8"), 2, ID_CARD)).order);
		assertTickets(open(PmpOrderTicketActivity.class, order), order, 6);
	}

	@Test
	public void paidPmpPanyuOrderShowsItsFiveFieldTickets() throws Exception {
		AbstractOrder order = paid(tickets().addPmpPanyuOrder(request(scanCoach("GTG-QR-9991-S8"), 3, ID_CARD)).order);
		assertTickets(open(PmpPanyuOrderTicketActivity.class, order), order, 5);
	}

	/** Each ticket screen turns auto brightness off while it shows and gives it back when it is turned and left, or put behind another app. */
	@Test
	public void ticketScreensGiveAutoBrightnessBack() {
		AbstractOrder order = tickets().addPmpBusOrder(request(scanCoach("GTG-QR-0013-S8"), 1, ID_CARD)).order;
		ContentResolver settings = RuntimeEnvironment.getApplication().getContentResolver();
		// Starts from automatic brightness, so each screen must switch it off while showing and
		// restore it afterwards.
		Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS, 100);
		Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		for (Class<? extends Activity> cls : java.util.Arrays.asList(PmpOrderTicketActivity.class, PmpPanyuOrderTicketActivity.class)) {
			Intent i = new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("unite_id", order.getUniteId());
			// recreate stands in for turning the phone, and brightness must still be manual
			// afterwards.
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(cls, i).setup().recreate();
			assertFalse(ScreenBrightnessHelper.isAutoBrightness(settings));
			screen.get().onBackPressed();
			screen.pause().stop().destroy();
			assertTrue(ScreenBrightnessHelper.isAutoBrightness(settings));

			screen = Robolectric.buildActivity(cls, i).setup();
			// Stopping models being put behind another app: auto brightness returns on stop and is
			// taken again on resume.
			screen.pause().stop();
			assertTrue(ScreenBrightnessHelper.isAutoBrightness(settings));
			screen.start().resume();
			assertFalse(ScreenBrightnessHelper.isAutoBrightness(settings));
			screen.pause().stop().destroy();
			assertTrue(ScreenBrightnessHelper.isAutoBrightness(settings));
		}
	}

	/** Paid by the test's own call; the app learns it as a user would, by opening the order. */
	private static AbstractOrder paid(AbstractOrder order) {
		// The payment is confirmed on the server only. The app has to discover it by loading the
		// order through its edit screen.
		assertTrue(server.confirmPayment(order.getUniteId().getId()));
		Activity detail = open(GtgUtil.getEditActivity(order.getClass()), order);
		waitFor("the paid order", () -> text(detail, R.id.tvStatus).equals("交易完成"));
		return tickets().getOrder(order.getUniteId());
	}

	/** The screen's QR codes are drawn unrotated and unblurred; read as such (without it, about 1 in 200 clean codes fails to decode). */
	private static final java.util.Map<DecodeHintType, Object> PURE = java.util.Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE);

	private static void assertTickets(Activity screen, AbstractOrder order, int fields) throws Exception {
		ListView list = (ListView) screen.findViewById(R.id.lv_erweima);
		// Tickets are comma-separated, and each is '|'-separated: field 0 is the QR payload, field
		// 1 the ticket number, and the last field the pickup password. For six fields that last
		// one is f[5].
		String[] tickets = order.getQrCodeInfo().split(",");
		assertEquals(order.getTicketCount(), tickets.length);
		assertEquals(tickets.length, list.getAdapter().getCount());
		for (int i = 0; i < tickets.length; i++) {
			String[] f = tickets[i].split("\\|");
			assertEquals(fields, f.length);
			View row = list.getAdapter().getView(i, null, list);
			assertEquals("电子票号：" + f[1], ((TextView) row.findViewById(R.id.tv_ticketnumber)).getText().toString());
			assertEquals("取票密码：" + f[fields - 1], ((TextView) row.findViewById(R.id.tv_password)).getText().toString());
			Bitmap qr = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.iv_erweima)).getDrawable()).getBitmap();
			int[] px = new int[qr.getWidth() * qr.getHeight()];
			qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
			// RGBLuminanceSource reads the ARGB pixels directly, and the PURE hint tells the
			// reader the code is unrotated and unblurred.
			assertEquals(f[0], new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
					new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px))), PURE).getText());

			row.findViewById(R.id.btn_share).performClick();
			// Sharing must start an SENDTO intent with an smsto URI and an sms_body extra holding
			// this ticket's number and password.
			Intent sms = shadowOf(screen).getNextStartedActivity();
			assertEquals(Intent.ACTION_SENDTO, sms.getAction());
			assertEquals("smsto", sms.getData().getScheme());
			String body = sms.getStringExtra("sms_body");
			assertTrue(body, body.contains(f[1]) && body.contains(f[fields - 1]));
		}
	}
}
