/*
 * Exercises order lookup. Orders for one ID card are placed on the server through TicketService,
 * then the search screen lists them, split into valid and invalid orders, and a tap opens the
 * matching detail screen. Malformed ID cards must be refused with a toast and no screen started. A
 * saved ID card picked from the dropdown must be the one searched. The local list must show only
 * the completed order kept on the phone. The text helper reads each row by building its adapter
 * view afresh.
 */
package com.norsato.station.gtg.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.station.gtg.R;
import com.norsato.station.gtg.ui.format.GtgUtil;
import com.norsato.ticket.AbstractOrder;
import com.norsato.ticket.BookCoach;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job 9: find my orders by ID card on the server, and the completed orders kept on the phone. */
public class MyOrdersJobTest extends OrderJobBase {

	@Test
	public void idCardListsValidAndInvalidOrdersAndATapOpensTheDetail() {
		String id = "440106800101123";
		// The bus order is left unpaid, so it stays valid and lists as awaiting payment.
		AbstractOrder live = tickets().addBusOrder(request(coach("0013", "深圳"), 1, id), false).order;
		BookCoach booked = (BookCoach) coach("0025", "从化");
		assertTrue(tickets().addBookOrder(request(booked, 2, id)));
		// A zero pay window makes the next order lapse at once, so it lands in the invalid list.
		// The finally restores the ten-minute window for later orders and tests.
		server.setPayWindowMillis(0);
		AbstractOrder expired;
		try {
			expired = tickets().addPanyuOrder(request(coach("9991", ""), 2, id)).order;
		} finally {
			server.setPayWindowMillis(10 * 60 * 1000L);
		}
		OrderActivity orders = next(search(id), OrderActivity.class);
		ListView list = (ListView) orders.findViewById(R.id.lvOrder);
		waitFor("the valid orders", () -> list.getAdapter().getCount() == 2);
		// Row order is not relied on: the unpaid row's index is found by its status, and the
		// booked row is always 1 - bus.
		int bus = text(list, 0, R.id.tvStatus).equals("待支付") ? 0 : 1;
		assertRow(list, bus, live, "待支付");
		// The amount is divided by 100 with integer division, e.g. 2500 shows as 共:25元.
		assertEquals("共:" + live.getAmount() / 100 + "元", text(list, bus, R.id.tvSumFee));
		assertEquals("交易完成", text(list, 1 - bus, R.id.tvStatus));
		shadowOf(list).performItemClick(1 - bus);
		OrderBookDetailActivity detail = next(orders, OrderBookDetailActivity.class);
		assertEquals(booked.getStartStation() + " - " + booked.getDestStation(), text(detail, R.id.tvTitle));
		assertEquals("交易完成", text(detail, R.id.tvStatus));
		// The pickup deadline is departure minus the advance minutes, e.g. a 10:00 departure with
		// 30 advance minutes shows 09:30.
		assertEquals("取票有效时间为" + GtgUtil.formatDateTimeDefault(
				new Date(booked.getDepartTime().getTime() - booked.getAdvanceMinutes() * 60000L)) + "前", text(detail, R.id.tvAdvanceTime));

		click(orders, R.id.btnInvalidOrder);
		// The invalid list holds only the expired order, whose count column shows its two tickets.
		waitFor("the invalid orders", () -> list.getAdapter().getCount() == 1 && text(list, 0, R.id.tvCount).equals("2张"));
		assertRow(list, 0, expired, "已过期");
	}

	@Test
	public void badIdCardsAreRefused() {
		// Every malformed string must give the same toast and start no screen.
		for (String bad : new String[] { "11010519491231002Y", "110105194912310021", "110105491331002", "990105491231002", "1101054912", "440102l98506150011", "4x0102198506150011" }) {
			OrderSearchActivity search = search(bad);
			assertEquals(bad, "请输入正确的身份证号码", ShadowToast.getTextOfLatestToast());
			assertNull(bad, shadowOf(search).getNextStartedActivity());
		}
	}

	@Test
	public void savedIdCardPickedFromTheTypedOutDropdownIsTheOneSearched() {
		// The saveIdCards and pickSecondIdCard helpers are shared with BuyJobTest, so both
		// screens' ID card dropdowns are checked the same way.
		BuyJobTest.saveIdCards();
		OrderSearchActivity search = Robolectric.buildActivity(OrderSearchActivity.class).setup().get();
		String id = BuyJobTest.pickSecondIdCard((AutoCompleteTextView) search.findViewById(R.id.txtIdCard));
		click(search, R.id.btnSearch);
		assertEquals(id, shadowOf(search).getNextStartedActivity().getStringExtra("object"));
	}

	@Test
	public void localListShowsOnlyCompletedOrdersKeptOnThePhone() {
		// The first order is left unpaid and only the second is paid, so the local list must hold
		// exactly one row.
		tickets().addPmpBusOrder(request(scanCoach("GTG-QR-0013-L1"), 1, ID_CARD));
		AbstractOrder paid = tickets().addPmpBusOrder(request(scanCoach("GTG-QR-0013-L1"), 1, ID_CARD)).order;
		assertTrue(server.confirmPayment(paid.getUniteId().getId()));
		// The paid order is fetched once after the server confirms payment, before the local
		// screen is opened.
		tickets().getOrder(paid.getUniteId());

		OrderSearchActivity search = Robolectric.buildActivity(OrderSearchActivity.class).setup().get();
		click(search, R.id.btnSearchbd);
		OrderLocalActivity local = next(search, OrderLocalActivity.class);
		ListView list = (ListView) local.findViewById(R.id.lvOrder);
		assertEquals(1, list.getAdapter().getCount());
		assertRow(list, 0, paid, "交易完成");
		// Here the sum column shows only the number, unlike the 共:…元 form of the server list.
		assertEquals(String.valueOf(paid.getAmount() / 100), text(list, 0, R.id.tvSumFee));
		shadowOf(list).performItemClick(0);
		OrderPmpBusDetailActivity detail = next(local, OrderPmpBusDetailActivity.class);
		waitFor("the detail", () -> text(detail, R.id.tvOrderNum).equals(paid.getOrderNumber()));
	}

	/**
	 * Types the ID card and taps search. The caller then checks either the started screen or the
	 * refusal toast.
	 */
	private static OrderSearchActivity search(String idCard) {
		OrderSearchActivity search = Robolectric.buildActivity(OrderSearchActivity.class).setup().get();
		((TextView) search.findViewById(R.id.txtIdCard)).setText(idCard);
		click(search, R.id.btnSearch);
		return search;
	}

	private static void assertRow(ListView list, int i, AbstractOrder order, String status) {
		assertEquals(order.getCoach().getStartStation() + " - " + order.getCoach().getDestStation(), text(list, i, R.id.tvTitle));
		assertEquals(status, text(list, i, R.id.tvStatus));
	}

	/**
	 * Builds the row's view fresh from the adapter with no recycled view, so it reflects the
	 * adapter's current data.
	 */
	private static String text(ListView list, int i, int id) {
		View row = list.getAdapter().getView(i, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
