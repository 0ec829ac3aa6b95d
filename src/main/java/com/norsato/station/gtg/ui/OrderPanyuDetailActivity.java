/*
 * Shows one loaded ticket order (coach, passenger, status, fee) and runs its payment and
 * after-payment screens. onOrderLoaded receives the order, fills the views, and for payable orders
 * opens the pay section and starts a countdown. Each countdown tick through onCountdownTick
 * updates the remaining time and the promos. onClick routes every tap by view id and passes
 * unknown ids to the superclass. Confirming payment runs ConfirmPayTask, which hides the pay
 * section; the failure and cancel callbacks bring it back, while onPaySucceeded builds the
 * post-payment view and a departure alarm kept in orderAlarm for the alarm toggle.
 */
package com.norsato.station.gtg.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norsato.background.OrderAlarmService;
import com.norsato.station.gtg.R;
import com.norsato.station.gtg.ui.format.GtgUtil;
import com.norsato.ticket.AbstractCoach;
import com.norsato.ticket.AbstractOrder;
import com.norsato.ticket.OrderAlarm;
import com.norsato.ticket.PanyuCoach;
import com.norsato.ticket.PanyuTicketOrder;
import com.norsato.tern.cache.StringUtil;
import com.norsato.util.TimeUtils;

import java.util.Date;

public class OrderPanyuDetailActivity extends AbstractPayActivity implements
		android.view.View.OnClickListener {

	/**
	 * Expandable detail text; each boxCoachInfo tap flips its visibility, and coachIndicator's
	 * selected state follows it.
	 */
	private TextView coachInfoMore;
	private View coachIndicator;
	/**
	 * Assigned only in onPaySucceeded when createAlarm returns an alarm, which is also the only
	 * place the cbOpenAlarm listener is registered.
	 */
	private OrderAlarm orderAlarm;

	/**
	 * Assigned only when the loaded order is payable; onCountdownTick checks remainderTimeView for
	 * null before using either field.
	 */
	private View payContainer;
	private TextView statusView;
	private TextView remainderTimeView;
	private Button qrButton;
	private TextView shareView;

	@Override
	protected final void onOrderLoaded(AbstractOrder order) {
		final PanyuTicketOrder ticketOrder = (PanyuTicketOrder) order;
		// Returns before any view is bound, so fields such as statusView and qrButton stay null
		// for a missing order or coach.
		if (ticketOrder == null || ticketOrder.getCoach() == null) {
			return;
		}
		final PanyuCoach coach = ticketOrder.getPanyuCoach();

		findViewById(R.id.boxCoachInfo).setOnClickListener(this);
		coachIndicator = findViewById(R.id.ivIndicator);
		TextView tvSubject = (TextView) findViewById(R.id.tvSubject);
		final Date bt = coach.getDepartTime();
		// The day difference between departure and now goes to getDayLabel, giving a subject like
		// "Start-Dest(label)".
		int diffDays = TimeUtils.daysBetween(bt, new Date());
		tvSubject.setText(new StringBuilder(String.valueOf(coach.getStartStation())).append("-")
				.append(coach.getDestStation()).append("(")
				.append(GtgUtil.getDayLabel(bt, diffDays)).append(")")
				.toString());

		coachInfoMore = (TextView) findViewById(R.id.tvCoachInfoMore);
		// Builds three lines: the formatted departure time, the coach name with its car type in
		// parentheses, then the remark.
		StringBuilder moreBuilder = new StringBuilder("");
		moreBuilder.append("").append(GtgUtil.formatDateTimeDefault(bt))
				.append('\n');
		moreBuilder.append("").append(coach.getName()).append('(')
				.append(coach.getCarType()).append(')').append('\n');
		moreBuilder.append("").append(coach.getRemark());
		coachInfoMore.setText(moreBuilder.toString());

		TextView tvPassword = (TextView) findViewById(R.id.tv_password);
		// The password text is set only when the status check passes and a ticket password is
		// present; otherwise the whole password row is GONE.
		boolean showPassword = ticketOrder.getStatus().equals("")
				&& !StringUtil.isEmpty(ticketOrder.getTicketPassword());

		if (showPassword) {
			tvPassword.setText(ticketOrder.getTicketPassword());
		}
		findViewById(R.id.tr_password).setVisibility(
				showPassword ? View.VISIBLE : View.GONE);

		TextView tvRealName = (TextView) findViewById(R.id.tvRealName);
		TextView tvMobile = (TextView) findViewById(R.id.tvMobile);
		TextView tvIdCard = (TextView) findViewById(R.id.tvIdCard);
		statusView = (TextView) findViewById(R.id.tvStatus);
		TextView tvSumFee = (TextView) findViewById(R.id.tvSumFee);
		TextView tvTicketSum = (TextView) findViewById(R.id.tvTicketSum);
		TextView tvOrderNum = (TextView) findViewById(R.id.tvOrderNum);

		tvRealName.setText(ticketOrder.getRealName());
		tvMobile.setText(ticketOrder.getMobile());

		// The id card is shown masked, and the view is hidden when masking yields an empty result.
		String maskedIdCard = GtgUtil.maskIdCard(ticketOrder.getIdCard());
		if (!StringUtil.isEmpty(maskedIdCard)) {
			tvIdCard.setText(maskedIdCard);
			tvIdCard.setVisibility(View.VISIBLE);
		} else {
			tvIdCard.setVisibility(View.GONE);
		}

		statusView.setText(ticketOrder.getStatus());
		tvTicketSum.setText(ticketOrder.getTicketCount() + "");
		// Integer division by 100 drops the remainder, so an amount of 1250 is shown as "12".
		tvSumFee.setText(ticketOrder.getAmount() / 100 + "");
		tvOrderNum.setText(ticketOrder.getOrderNumber());

		shareView = (TextView) findViewById(R.id.iv_share);
		shareView.setOnClickListener(this);

		if (ticketOrder.isPayable()) {
			payContainer = findViewById(R.id.payContainer);
			payContainer.setVisibility(View.VISIBLE);
			remainderTimeView = (TextView) findViewById(R.id.tvRemainderTime);
			// The remaining pay time is divided by 1000 before the countdown starts, so 90500
			// becomes 90 whole seconds.
			startCountdown(ticketOrder.getPayRemainTime() / 1000);
			((TextView) findViewById(R.id.tvPayTips)).setText(ticketOrder
					.getPayTips());
			findViewById(R.id.lo_pay_wx).setOnClickListener(this);
			findViewById(R.id.lo_pay_yl).setOnClickListener(this);
			findViewById(R.id.iv_wx_hide).setOnClickListener(this);
			findViewById(R.id.iv_yl_hide).setOnClickListener(this);
			findViewById(R.id.lo_pay_confirm).setOnClickListener(this);
			findViewById(R.id.tv_wx_detial).setOnClickListener(this);
			findViewById(R.id.tv_yl_detial).setOnClickListener(this);
			// Promos are loaded once here and again on every countdown tick.
			refreshPromos();
		}

		qrButton = (Button) findViewById(R.id.btn_showqr);
		qrButton.setOnClickListener(this);
		// The QR button is bound for every loaded order but is visible only when the order has a
		// QR code.
		qrButton.setVisibility(ticketOrder.hasQrCode() ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Page setup, including the layout, is delegated entirely to initPayPage.
		super.initPayPage(savedInstanceState, R.layout.order_panyu_detail, "");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.boxCoachInfo:
			if (coachInfoMore.getVisibility() == View.VISIBLE) {
				coachInfoMore.setVisibility(View.GONE);
				coachIndicator.setSelected(false);
			} else {
				coachInfoMore.setVisibility(View.VISIBLE);
				coachIndicator.setSelected(true);
			}
			break;
		case R.id.iv_share:
			// Sends an SMS whose body carries the ticket password of currentOrder.
			GtgUtil.sendSms(this, "",
					"" + ((PanyuTicketOrder) currentOrder).getTicketPassword());
			break;
		case R.id.btn_showqr: {
			Intent showqr = new Intent(this, PmpPanyuOrderTicketActivity.class);
			// The order's unite id is passed under "unite_id" for the ticket screen to load.
			showqr.putExtra("unite_id",
					((PanyuTicketOrder) currentOrder).getUniteId());
			startActivity(showqr);
		}
			break;
		case R.id.cbOpenAlarm: {
			// Once the alarm time is reached, the alarm is forced off and the check cleared;
			// before then, each tap flips it. Either way the change is marked dirty and flushed so
			// it is stored.
			if (System.currentTimeMillis() >= orderAlarm.getAlarmTime().getTime()) {
				orderAlarm.setAlarming(false);
				((CheckedTextView) v).setChecked(false);
				Toast.makeText(this, "\u5f88\u62b1\u6b49\uff0c\u8ba2\u5355\u7684\u53d6\u7968\u65f6\u95f4\u5df2\u8fc7", Toast.LENGTH_LONG).show();
			} else {
				final boolean enable = !orderAlarm.isAlarming();
				orderAlarm.setAlarming(enable);
				((CheckedTextView) v).setChecked(enable);
			}
			orderAlarm.markDirty();
			orderAlarm.flush();
		}
			break;
		case R.id.btnGotoOrder: {
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("object",
					((PanyuTicketOrder) currentOrder).getIdCard());
			intent.putExtra("index", OrderSearchActivity.class.getSimpleName());
			// CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity and drops activities
			// above it; this screen then finishes.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
			break;
		}
		case R.id.btnGoBack2:
			finish();
			break;
		case R.id.lo_pay_wx: {
			ImageView wx = (ImageView) findViewById(R.id.iv_wx_check);
			ImageView yl = (ImageView) findViewById(R.id.iv_yl_check);
			wx.setImageDrawable(getResources()
					.getDrawable(R.drawable.radio_choose));
			yl.setImageDrawable(getResources().getDrawable(R.drawable.radio_box));
			// Selecting a channel swaps the two radio images and sets payChannel. The promo detail
			// opens only for a valid promo with rules, and the other channel's detail is always
			// hidden.
			payChannel = WECHAT_PAY.id;
			if (wxPromo != null && wxPromo.isValid() && wxPromo.hasRules()) {
				findViewById(R.id.lo_wx_detial).setVisibility(View.VISIBLE);
			}
			findViewById(R.id.lo_yl_detial).setVisibility(View.GONE);
		}
			break;
		case R.id.tv_wx_detial: {
			openPromoDetail(WECHAT_PAY.id);
		}
			break;
		case R.id.iv_wx_hide: {
			findViewById(R.id.lo_wx_detial).setVisibility(View.GONE);
		}
			break;
		case R.id.lo_pay_yl: {
			ImageView wx = (ImageView) findViewById(R.id.iv_wx_check);
			ImageView yl = (ImageView) findViewById(R.id.iv_yl_check);
			yl.setImageDrawable(getResources()
					.getDrawable(R.drawable.radio_choose));
			wx.setImageDrawable(getResources().getDrawable(R.drawable.radio_box));
			payChannel = UNION_PAY.id;
			if (unionPromo != null && unionPromo.isValid() && unionPromo.hasRules()) {
				findViewById(R.id.lo_yl_detial).setVisibility(View.VISIBLE);
			}
			findViewById(R.id.lo_wx_detial).setVisibility(View.GONE);
		}
			break;
		case R.id.tv_yl_detial: {
			openPromoDetail(UNION_PAY.id);
		}
			break;
		case R.id.iv_yl_hide: {
			findViewById(R.id.lo_yl_detial).setVisibility(View.GONE);
		}
			break;
		case R.id.lo_pay_confirm: {
			// An expired order hides the pay section and toasts. Otherwise payChannel picks the
			// path, and a toast asks for a channel when none is set.
			boolean expired = isOrderExpired();
			if (!expired) {
				if (payChannel == UNION_PAY.id) {
					// 使用银联支付
					if (checkPaySupport()) {
						payChannel = UNION_PAY.id;
						new ConfirmPayTask(this, "").execute(new Void[0]);
					}
				} else if (payChannel == WECHAT_PAY.id) {
					// 使用微信支付
					if (wxApi.getWXAppSupportAPI() < 570425345) {
						showToast("\u6ca1\u6709\u5b89\u88c5\u5fae\u4fe1\u6216\u5f53\u524d\u5fae\u4fe1\u7248\u672c\u4e0d\u652f\u6301\u5fae\u4fe1\u652f\u4ed8\uff01");
					} else {
						payChannel = WECHAT_PAY.id;
						new ConfirmPayTask(this, "").execute(new Void[0]);
					}
				} else {
					showToast("\u8bf7\u9009\u62e9\u652f\u4ed8\u6e20\u9053\uff01");
				}
			} else {
				payContainer.setVisibility(View.GONE);
				Toast.makeText(this, "", Toast.LENGTH_LONG).show();
			}
			break;
		}
		default:
			super.onClick(v);
		}
	}

	/**
	 * Brings the pay section back after a failed or cancelled attempt, so the user can retry,
	 * unless the order has expired.
	 */
	private void refreshPayContainer() {
		boolean expired = isOrderExpired();
		if (!expired) {
			payContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hides the pay section before the request runs, so confirm cannot be tapped again while it is
	 * pending.
	 */
	protected final class ConfirmPayTask extends PayRequestTask {

		ConfirmPayTask(Activity activity, String message) {
			super(activity, message);
		}

		@Override
		protected final void onPreExecute() {
			payContainer.setVisibility(View.GONE);
			super.onPreExecute();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected final void onPayRequestFailed() {
		refreshPayContainer();
	}

	@Override
	protected final void onPayCancelled() {
		refreshPayContainer();
	}

	@Override
	protected final void onPayFailed() {
		refreshPayContainer();
	}

	@Override
	protected final void onPaySucceeded() {
		// The countdown stops so a later tick cannot hide or rewrite the pay area after payment.
		stopCountdown();
		statusView.setText("");
		findViewById(R.id.flowContainer).setVisibility(View.VISIBLE);

		final CheckedTextView cbAlarm = (CheckedTextView) findViewById(R.id.cbOpenAlarm);
		final AbstractCoach coach = ((PanyuTicketOrder) currentOrder).getCoach();
		Date bt = coach.getDepartTime();
		// The alarm key joins the order number, both stations and the formatted departure time.
		final String key = "" + ((PanyuTicketOrder) currentOrder).getOrderNumber() + "("
				+ coach.getStartStation() + "-" + coach.getDestStation() + "" + GtgUtil.formatDateTimeDefault(bt) + "" + "";
		// A null alarm hides the toggle. Otherwise the alarm is enabled and stored before
		// OrderAlarmService starts, and the toggle shows its state.
		OrderAlarm alarm = ticketService.createAlarm(bt, key);
		if (alarm != null) {
			alarm.setAlarming(true);
			alarm.markDirty();
			alarm.flush();
			Intent service = new Intent(this, OrderAlarmService.class);
			startService(service);
			orderAlarm = alarm;
			cbAlarm.setChecked(alarm.isAlarming());
			cbAlarm.setOnClickListener(this);
		} else {
			cbAlarm.setVisibility(View.GONE);
		}
		findViewById(R.id.btnGotoOrder).setOnClickListener(this);
		findViewById(R.id.btnGoBack2).setOnClickListener(this);
		// Reloads the order after payment.
		new OrderRefreshTask(this).execute(new Boolean[0]);
	}

	@Override
	protected final void onCountdownTick(int seconds) {
		// Ticks arriving while the activity finishes, or for an order that was never payable, are
		// ignored.
		if (!isFinishing() && remainderTimeView != null) {
			if (seconds <= 0) {
				payContainer.setVisibility(View.GONE);
			} else {
				// For 125 seconds, min is 2 and sec is 5. Each part is appended only when
				// positive, so 120 shows only the minutes.
				final int min = seconds / 60;
				final int sec = seconds % 60;
				SpannableStringBuilder ssb = new SpannableStringBuilder();
				ssb.append("\u5269\u4f59\u652f\u4ed8\u65f6\u95f4\uff1a");
				if (min > 0) {
					ssb.append(String.valueOf(min)).append("");
				}
				if (sec > 0) {
					ssb.append(String.valueOf(sec)).append("");
				}
				// Colours characters 0 to 6, the start of the fixed label appended first, in
				// black.
				ssb.setSpan(new ForegroundColorSpan(Color.BLACK), 0, 7,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				remainderTimeView.setText(ssb);
			}
			refreshPromos();
		}
	}

}
