/*
 * Shows the details of one booked-ticket order, looked up through serviceContainer by the UniteId
 * intent extra. If the record or its coach is missing, it returns after setting the layout and
 * leaves every field unfilled. Otherwise it fills in the route, passenger and status fields. It
 * works out the pickup deadline as departure time minus the coach's advance minutes. It then
 * builds two styled price strings in a single reused SpannableStringBuilder.
 */
package com.norsato.station.gtg.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.norsato.station.gtg.R;
import com.norsato.station.gtg.ui.format.GtgUtil;
import com.norsato.ticket.BookCoach;
import com.norsato.ticket.BookTicketOrder;
import com.norsato.tern.UniteId;

import java.util.Calendar;

public class OrderBookDetailActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_book_detail);
		setPageTitle("订单详情");

		UniteId uniteId = (UniteId) getIntent().getSerializableExtra("unite_id");
		// The cast requires the record for this id to be a BookTicketOrder.
		BookTicketOrder order = (BookTicketOrder) serviceContainer.getRecordFor(uniteId);
		if (order == null || order.getBookCoach() == null) {
			return;
		}

		TextView routeView = (TextView) findViewById(R.id.tvTitle);
		TextView carTypeView = (TextView) findViewById(R.id.tvCarType);
		TextView departTimeView = (TextView) findViewById(R.id.tvDepartTime);
		TextView sumFeeView = (TextView) findViewById(R.id.tvFee);
		TextView realNameView = (TextView) findViewById(R.id.tvRealName);
		TextView mobileView = (TextView) findViewById(R.id.tvMobile);
		TextView idCardView = (TextView) findViewById(R.id.tvIdCard);
		TextView advanceTimeView = (TextView) findViewById(R.id.tvAdvanceTime);
		TextView orderStatusView = (TextView) findViewById(R.id.tvStatus);
		TextView realFeeView = (TextView) findViewById(R.id.tvSumFee);
		TextView orderNumView = (TextView) findViewById(R.id.tvOrderNum);

		BookCoach coach = order.getBookCoach();
		routeView.setText(coach.getStartStation() + " - " + coach.getDestStation());
		carTypeView.setText(coach.getCarType());
		departTimeView.setText(GtgUtil.formatDateTimeDefault(coach
				.getDepartTime()));
		realNameView.setText(order.getRealName());
		mobileView.setText(order.getMobile());
		idCardView.setText(order.getIdCard());
		orderStatusView.setText(order.getStatus());
		orderNumView.setText(order.getOrderNumber());

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(coach.getDepartTime());
		// Example: a departure at 14:00 with 30 advance minutes gives a deadline of 13:30.
		calendar.add(Calendar.MINUTE, -coach.getAdvanceMinutes());
		advanceTimeView.setText("取票有效时间为"
				+ GtgUtil.formatDateTimeDefault(calendar.getTime()) + "前");

		SpannableStringBuilder ssb = new SpannableStringBuilder();
		ssb.append("票价￥");
		ssb.append(String.valueOf(coach.getFee() / 100));
		// Marks the end of the fee digits, so the spans stop before the "X" and the ticket count.
		int endIndex = ssb.length();
		ssb.append("X");
		ssb.append(String.valueOf(order.getTicketCount()));
		// Start index 2 is the currency sign after the two-character prefix. For fee text "35" and
		// count 2, the text is 票价￥35X2, endIndex is 5, and the span [2,5) covers ￥35. The true
		// flag makes the size 20 dip.
		ssb.setSpan(new AbsoluteSizeSpan(20, true), 2, endIndex,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#ff9c00")), 2,
				endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		sumFeeView.setText(ssb);

		// clear removes both text and spans, so the second string starts without the earlier
		// styling.
		ssb.clear();
		ssb.append("￥");
		// Multiplies before dividing. Example: 2 tickets at a fee of 3500 give 7000 / 100 = 70.
		ssb.append(String.valueOf(order.getTicketCount() * coach.getFee() / 100));
		// Shrinks only the leading currency sign, index 0 to 1, to 12 dip.
		ssb.setSpan(new AbsoluteSizeSpan(12, true), 0, 1,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		realFeeView.setText(ssb);
	}
}
