/*
 * Walks order detail screens through payment. A test order is placed through OrderJobBase, its
 * detail screen is opened by unite_id, a pay method is picked and confirmed, and the pay screen's
 * result is handed back with receiveResult. The tests check four cases: a reported test payment
 * leaves an unconfirmed order unpaid; the WeChat and union pay choices respond when the plugin is
 * absent or its check fails; a server-confirmed payment becomes 交易完成 with pickup flow and alarm;
 * and a short pay window closes the pay panel.
 */
package com.norsato.station.gtg.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckedTextView;

import com.norsato.background.OrderAlarmService;
import com.norsato.station.gtg.R;
import com.norsato.ticket.AbstractOrder;
import com.norsato.ticket.OrderAlarm;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Job 7: an order's detail screen, its pay panel and the payment round trip through the stand-ins. */
public class PaymentJobTest extends OrderJobBase {

	@Test
	public void reportedTestPaymentRefreshesThroughNotifyPayAndStaysUnpaid() {
		AbstractOrder order = tickets().addPmpBusOrder(request(scanCoach("GTG-QR-0013-R7"), 2, ID_CARD)).order;
		OrderPmpBusDetailActivity detail = open(OrderPmpBusDetailActivity.class, order);
		waitFor("the order", () -> text(detail, R.id.tvOrderNum).equals(order.getOrderNumber()));
		assertEquals("待支付", text(detail, R.id.tvStatus));
		assertEquals("2", text(detail, R.id.tvTicketSum));
		assertEquals(String.valueOf(order.getAmount() / 100), text(detail, R.id.tvSumFee));
		// Remaining pay time in seconds. The countdown shows whole minutes of that time less 300
		// s, e.g. 900 s left shows 剩余支付时间：10 at first.
		int left = tickets().getOrder(order.getUniteId()).getPayRemainTime() / 1000;
		waitFor("the countdown", () -> text(detail, R.id.tvRemainderTime).startsWith("剩余支付时间：" + (left - 300) / 60));

		installUnionPayPlugin();
		click(detail, R.id.lo_pay_yl);
		click(detail, R.id.lo_pay_confirm);
		// The negative button of the pay-choice dialog starts the pay-test page for a result. Its
		// URL is the service URL with /union/c.m; swapped for /pay/test.
		press(dialog("请选择支付方式"), AlertDialog.BUTTON_NEGATIVE);
		Intent payTest = shadowOf(detail).getNextStartedActivityForResult().intent;
		assertTrue(payTest.getStringExtra("object").startsWith(server.getServiceUrl().replace("/union/c.m;", "/pay/test")));

		PayTestActivity pay = Robolectric.buildActivity(PayTestActivity.class, payTest).setup().get();
		click(pay, R.id.btnSuccess);
		assertTrue(pay.isFinishing());
		// Robolectric does not route a separately built activity's result back on its own, so the
		// test hands it to the detail screen.
		shadowOf(detail).receiveResult(payTest, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
		press(dialog("支付成功！"), AlertDialog.BUTTON_POSITIVE);
		// After a reported success the pickup flow shows and the alarm service starts, although
		// the server has not confirmed payment.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.flowContainer).getVisibility());
		assertEquals(OrderAlarmService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		// notifyPay asks the server, which has no confirmed payment, so the status settles at 待支付.
		waitFor("notifyPay", () -> text(detail, R.id.tvStatus).equals("待支付"));
		assertEquals("待支付", tickets().getOrder(order.getUniteId()).getStatus());
	}

	@Test
	public void standInsAnswerUnpaidAndTheMissingUnionPayPluginIsInstalledFromAssets() throws Exception {
		AbstractOrder order = tickets().addPmpPanyuOrder(request(scanCoach("GTG-QR-9991-R7"), 1, ID_CARD)).order;
		OrderPmpPanyuBusDetailActivity detail = open(OrderPmpPanyuBusDetailActivity.class, order);
		waitFor("the order", () -> text(detail, R.id.tvOrderNum).equals(order.getOrderNumber()));
		assertEquals("待支付", text(detail, R.id.tvStatus));

		click(detail, R.id.lo_pay_wx);
		assertEquals("微信支付随机立减", text(detail, R.id.tv_wx_promo));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.lo_wx_detial).getVisibility());
		click(detail, R.id.tv_wx_detial);
		assertEquals("活动规则：\n活动期间用微信支付购票，每单随机立减1至5元。\n每个微信账户每天限享一次。",
				text(next(detail, PayEventDetailActivity.class), R.id.tvContent));
		click(detail, R.id.lo_pay_confirm);
		// No WeChat app is installed under Robolectric, so confirming with WeChat pay only shows a
		// toast.
		assertEquals("没有安装微信或当前微信版本不支持微信支付！", ShadowToast.getTextOfLatestToast());

		// Without the plugin package, confirming union pay starts the installer for the APK
		// bundled in assets.
		click(detail, R.id.lo_pay_yl);
		click(detail, R.id.lo_pay_confirm);
		assertInstallerOpened(detail);

		installUnionPayPlugin();
		click(detail, R.id.lo_pay_confirm);
		// Even with the package installed, the positive choice leads to the plugin-check failure
		// dialog, and its OK opens the installer again.
		press(dialog("请选择支付方式"), AlertDialog.BUTTON_POSITIVE);
		press(dialog("，检测银联控件失败，是否安装银联安全支付控件~"), AlertDialog.BUTTON_POSITIVE);
		assertInstallerOpened(detail);
		assertEquals("待支付", tickets().getOrder(order.getUniteId()).getStatus());
	}

	private static void assertInstallerOpened(Activity from) throws Exception {
		Intent install = shadowOf(from).getNextStartedActivity();
		// The installer's file must match the bundled asset byte for byte, which shows the APK was
		// copied out of assets unchanged.
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		try (InputStream asset = from.getAssets().open("UPPayPluginEx.apk")) {
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(apk.toPath()));
		}
	}

	@Test
	public void orderPaidByTheTestShowsPaidWithPickupFlowAndAlarm() {
		AbstractOrder order = tickets().addPanyuOrder(request(coach("9991", ""), 1, ID_CARD)).order;
		OrderPanyuDetailActivity detail = open(OrderPanyuDetailActivity.class, order);
		waitFor("the order", () -> text(detail, R.id.tvOrderNum).equals(order.getOrderNumber()));
		installUnionPayPlugin();
		click(detail, R.id.lo_pay_yl);
		click(detail, R.id.lo_pay_confirm);
		press(dialog("请选择支付方式"), AlertDialog.BUTTON_NEGATIVE);
		Intent payTest = shadowOf(detail).getNextStartedActivityForResult().intent;
		// The pay page is set up with its intent and then receives a second intent whose URL adds
		// &status=success, which sets its result.
		ActivityController<PayTestActivity> pay = Robolectric.buildActivity(PayTestActivity.class, payTest).setup();

		// Payment is confirmed on the server first, so the later notifyPay sees a paid order.
		assertTrue(server.confirmPayment(order.getUniteId().getId()));
		pay.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(payTest.getStringExtra("object") + "&status=success")));
		shadowOf(detail).receiveResult(payTest, shadowOf(pay.get()).getResultCode(), shadowOf(pay.get()).getResultIntent());
		press(dialog("支付成功！"), AlertDialog.BUTTON_POSITIVE);
		waitFor("notifyPay", () -> text(detail, R.id.tvStatus).equals("交易完成"));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.flowContainer).getVisibility());
		assertTrue(((CheckedTextView) detail.findViewById(R.id.cbOpenAlarm)).isChecked());
		// The order's alarm is expected to be the first pending alarm.
		OrderAlarm alarm = (OrderAlarm) tickets().getPendingAlarms().get(0);
		assertTrue(alarm.getMessage().contains(order.getOrderNumber()));
		// Expected alarm time is two hours before departure. If that falls before 07:00, it moves
		// to hour 16 of the day before with the minutes kept, e.g. an 08:30 departure gives 06:30,
		// so the alarm is 16:30 the previous day, while a 14:00 departure gives 12:00.
		Calendar due = Calendar.getInstance();
		due.setTime(order.getCoach().getDepartTime());
		due.add(Calendar.HOUR_OF_DAY, -2);
		if (due.get(Calendar.HOUR_OF_DAY) < 7) {
			due.add(Calendar.DAY_OF_MONTH, -1);
			due.set(Calendar.HOUR_OF_DAY, 16);
		}
		assertEquals(due.getTime(), alarm.getAlarmTime());
	}

	@Test
	public void expiredOrderCanNoLongerBePaid() {
		// A 3 s pay window gives the screen a deadline to reach while the test waits. The finally
		// restores the ten-minute window.
		server.setPayWindowMillis(3000);
		AbstractOrder order;
		try {
			order = tickets().addBusOrder(request(coach("0011", "韶关"), 1, ID_CARD), false).order;
		} finally {
			server.setPayWindowMillis(10 * 60 * 1000L);
		}
		OrderBusDetailActivity detail = open(OrderBusDetailActivity.class, order);
		waitFor("the order", () -> text(detail, R.id.tvOrderNum).equals(order.getOrderNumber()));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.payContainer).getVisibility());
		assertEquals("请在3秒内完成支付，逾期订单将自动取消", text(detail, R.id.tvPayTips));
		// The pay panel hides once the screen's countdown passes the deadline.
		waitFor("the deadline", () -> detail.findViewById(R.id.payContainer).getVisibility() == View.GONE);
		// Idling the main looper three more seconds lets the posted timer work run before the pay
		// buttons are tried.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		click(detail, R.id.lo_pay_yl);
		click(detail, R.id.lo_pay_confirm);
		// With the panel gone, confirming starts no pay screen.
		assertNull(shadowOf(detail).getNextStartedActivity());
		waitFor("the server to expire it", () -> "已过期".equals(tickets().getOrder(order.getUniteId()).getStatus()));
		// Once the server has expired the order, payOrder with the union pay id returns null.
		assertNull(tickets().payOrder(order, AbstractPayActivity.UNION_PAY.id));
	}

	/**
	 * Registers the plugin package in the shadow package manager with versionCode 33 and one
	 * signature built from UNIONPAY_CERT, so the app finds the package installed.
	 */
	static void installUnionPayPlugin() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.unionpay.uppay";
		info.versionCode = 33;
		info.signatures = new Signature[] { new Signature(UNIONPAY_CERT) };
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/**
	 * Hex string handed to Signature(String), which parses it into the signature bytes the
	 * installed package reports.
	 */
	static final String UNIONPAY_CERT = "30820267308201d0a00302010202044ecb7d98300d06092a864886f70d01010505003078310b30090603550406130238363111300f060355040813085368616e676861693111300f060355040713085368616e6768616931173015060355040a130e4368696e6120556e696f6e50617931173015060355040b130e4368696e6120556e696f6e5061793111300f06035504031308556e696f6e506179301e170d3131313132323130343634385a170d3336313131353130343634385a3078310b30090603550406130238363111300f060355040813085368616e676861693111300f060355040713085368616e6768616931173015060355040a130e4368696e6120556e696f6e50617931173015060355040b130e4368696e6120556e696f6e5061793111300f06035504031308556e696f6e50617930819f300d06092a864886f70d010101050003818d0030818902818100c42e6236d5054ffccaaa430ecd929d562b1ff56cef0e21c87260c63ce3ca868bf5974c14d9255940da7b6cd07483f4b4243fd1825b270508eb9b5c67474d027fa03ce35109b11604083ab6bb4df2c46240f879f8cc1d6ed5e1b2cc00489215aec3fc2eac008e767b0215981cb5ee94ddc285669ec06b8a405dd4341eac4ea7030203010001300d06092a864886f70d0101050500038181001a3e74c601e3beb1b7ae4f9ab2872a0aaf1dbc2cba89c7528cd54aa526e7a37d8ba2311a1d3d2ab79b3fbeaf3ebb9e7da9e7cdd9be1ae5a53595f47b1fdf62b0f540fca5458b063af9354925a6c3505a18ff164b6b195f6e517eaee1fb78364c2f89fdffa16729c9779f99562bc189d2ce4722ba0faedb11aa22d0d9db228fda";
}
