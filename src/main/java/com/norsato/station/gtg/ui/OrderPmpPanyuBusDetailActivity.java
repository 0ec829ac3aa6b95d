/*
 * Shows one coach-ticket order once onOrderLoaded receives it, filling route, passenger, amount
 * and order-number views and, for payable orders, a payment panel with a countdown and two pay
 * channels. A single onClick handler serves every view this class registers and passes other ids
 * to the superclass. Choosing a channel stores payChannel, and the confirm button starts a PayTask
 * that hides the panel; the failure and cancel callbacks show it again unless the order has
 * expired. On success the countdown stops, an order alarm is created and saved, the alarm service
 * starts and the order is refreshed.
 */
package com.norsato.station.gtg.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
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
import com.norsato.tern.cache.StringUtil;
import com.norsato.ticket.AbstractCoach;
import com.norsato.ticket.AbstractOrder;
import com.norsato.ticket.OrderAlarm;
import com.norsato.ticket.PmpPanyuCoach;
import com.norsato.ticket.PmpPanyuTicketOrder;
import com.norsato.util.TimeUtils;

import java.util.Date;

public class OrderPmpPanyuBusDetailActivity extends AbstractPayActivity implements View.OnClickListener {

	/**
	 * Assigned only when the order is payable; the pay listeners, the PayTask and the countdown
	 * that use it are all set up in that same branch.
	 */
	private View payContainer;
	/**
	 * Also assigned only for payable orders; onCountdownTick returns early while it is null, which
	 * keeps ticks from touching payContainer before it exists.
	 */
	private TextView remainderTimeText;
	
	private TextView statusText;
	private Button showQrButton;
	private TextView shareView;


	@Override
	protected final void onOrderLoaded(AbstractOrder order) {
		PmpPanyuTicketOrder tcOrder = (PmpPanyuTicketOrder) order;

		// Returns early and leaves every view unfilled, so no listeners are set for an order
		// without a coach.
		if(tcOrder == null || tcOrder.getCoach() == null) {
			return;
		}


		PmpPanyuCoach coach = tcOrder.getPmpPanyuCoach();

		// Setting the listener before assigning coachInfoText and indicatorView is fine, because a
		// click cannot be handled until this method has returned.
		findViewById(R.id.boxCoachInfo).setOnClickListener(this);
		indicatorView = findViewById(R.id.ivIndicator);

		TextView tvSubject = (TextView) findViewById(R.id.tvSubject);
		Date date = coach.getDepartTime();
		// The day count from departure to now goes to getDayLabel, so the subject shows the route
		// together with a label for the departure day.
		int interval = TimeUtils.daysBetween(date, new Date());
		tvSubject.setText(coach.getStartStation() + "-" + coach.getDestStation() + "(" +
				GtgUtil.getDayLabel(date,interval) + ")");

		coachInfoText = (TextView) findViewById(R.id.tvCoachInfoMore);
		StringBuilder sb = new StringBuilder();
		sb.append("").append(GtgUtil.formatDateTimeDefault(date)).append('\n');
		sb.append("").append(coach.getName()).append('(').append(coach.getNumber()).append(')').append('\n');
		sb.append("").append(coach.getRemark());
		coachInfoText.setText(sb.toString());


		//real name, mobile, id card
		TextView realNameView = (TextView) findViewById(R.id.tvRealName);
		TextView mobileView = (TextView) findViewById(R.id.tvMobile);
		TextView idCardView = (TextView) findViewById(R.id.tvIdCard);
		statusText = (TextView) findViewById(R.id.tvStatus);

		TextView tvSum = (TextView) findViewById(R.id.tvSumFee);
		TextView tvTicketSum = (TextView) findViewById(R.id.tvTicketSum);

		TextView tvOrderNum = (TextView) findViewById(R.id.tvOrderNum);

		realNameView.setText(tcOrder.getRealName());
		mobileView.setText(tcOrder.getMobile());

		// The masked ID card is used for display only; when masking leaves nothing, the whole row
		// is hidden instead of showing an empty field.
		final String mIdCard = GtgUtil.maskIdCard(tcOrder.getIdCard());

		if (!StringUtil.isEmpty(mIdCard)) {
			idCardView.setText(mIdCard);
			idCardView.setVisibility(View.VISIBLE);
		} else {
			idCardView.setVisibility(View.GONE);
		}

		statusText.setText(tcOrder.getStatus());
		tvTicketSum.setText(tcOrder.getTicketCount() + "");
		// The amount is divided by 100 before display.
		tvSum.setText((tcOrder.getAmount() / 100) + "");
		tvOrderNum.setText(tcOrder.getOrderNumber());

		//密码
		TextView tv_password = (TextView) findViewById(R.id.tv_password);
		// The password row appears only when the status check passes and a password is present;
		// otherwise the row stays hidden and its text is left unset.
		boolean isShowPassword = tcOrder.getStatus().equals("") && !StringUtil.isEmpty(tcOrder.getTicketPassword());
		if (isShowPassword)
			tv_password.setText(tcOrder.getTicketPassword());
		findViewById(R.id.tr_password).setVisibility(isShowPassword ? View.VISIBLE : View.GONE);

		shareView = (TextView)findViewById(R.id.iv_share);
  		shareView.setOnClickListener(this);


		if (tcOrder.isPayable()) {
			payContainer = findViewById(R.id.payContainer);
			payContainer.setVisibility(View.VISIBLE);
			remainderTimeText = (TextView) findViewById(R.id.tvRemainderTime);
	
			// The remaining pay time is divided by 1000 before it starts the countdown, which then
			// drives onCountdownTick.
			startCountdown(tcOrder.getPayRemainTime() / 1000);
	
			((TextView) findViewById(R.id.tvPayTips)).setText(tcOrder.getPayTips());
	
			// listeners for payment page
			findViewById(R.id.lo_pay_wx).setOnClickListener(this);
			findViewById(R.id.lo_pay_yl).setOnClickListener(this);
			findViewById(R.id.iv_wx_hide).setOnClickListener(this);
			findViewById(R.id.iv_yl_hide).setOnClickListener(this);
			findViewById(R.id.lo_pay_confirm).setOnClickListener(this);
			findViewById(R.id.tv_wx_detial).setOnClickListener(this);
			findViewById(R.id.tv_yl_detial).setOnClickListener(this);
	
			refreshPromos();
		}
		

		((TextView) findViewById(R.id.tvtips)).setText("" +
				"1.请在检票时出示电子凭证，直接检票上车。\n" +
				"2.如需纸质车票，请于发车前到售票窗口凭订单号及身份凭证取票。");


		// The QR button stays hidden unless the status matches here, so the btn_showqr case in
		// onClick only runs for such orders.
		String s = ((PmpPanyuTicketOrder)currentOrder).getStatus();

		if("".equals(s)) {
			showQrButton = (Button) findViewById(R.id.btn_showqr);
			showQrButton.setVisibility(View.VISIBLE);
			showQrButton.setOnClickListener(this);
		}
	}
	
	/**
	 * Assigned in onOrderLoaded; the boxCoachInfo click toggles its visibility together with the
	 * indicator's selected state.
	 */
	private TextView coachInfoText;
	private View indicatorView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.initPayPage(savedInstanceState, R.layout.order_panyu_detail, "");
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.boxCoachInfo:
			// Collapses or expands the extra coach text and mirrors that state on the indicator's
			// selected flag.
			if(coachInfoText.getVisibility() == View.VISIBLE) {
				coachInfoText.setVisibility(View.GONE);
				indicatorView.setSelected(false);
			} else {
				coachInfoText.setVisibility(View.VISIBLE);
				indicatorView.setSelected(true);
			}
			break;
		case R.id.iv_share:
			// Sends the ticket password by SMS through GtgUtil.
			GtgUtil.sendSms(this, "", "" + ((PmpPanyuTicketOrder) currentOrder).getTicketPassword());
			break;
		case R.id.btn_showqr:
			Intent intent = new Intent(this, PmpPanyuOrderTicketActivity.class);
			// The ticket screen receives the order's unite id under the key "unite_id".
			intent.putExtra("unite_id", ((PmpPanyuTicketOrder) currentOrder).getUniteId());
			startActivity(intent);
			break;
		case R.id.cbOpenAlarm:
			// After the expiration time the alarm is forced off and a toast explains why; before
			// it, each click flips the alarm. Either way the change is marked dirty and flushed so
			// it is saved. This listener is only set in onPaySucceeded after orderAlarm is
			// assigned.
			if (System.currentTimeMillis() >= orderAlarm.getExpirationTime().getTime()) {
				boolean enable = false;
				orderAlarm.setAlarming(enable);
			
				CheckedTextView cb = (CheckedTextView) v;
				cb.setChecked(enable);
				Toast.makeText(this, "很抱歉，订单的取票时间已过", Toast.LENGTH_LONG).show();
			} else {
				boolean enable = !orderAlarm.isAlarming();
				orderAlarm.setAlarming(enable);
				CheckedTextView cb = (CheckedTextView) v;
				cb.setChecked(enable);
			}
			orderAlarm.markDirty();
			orderAlarm.flush();
			break;
		case R.id.btnGotoOrder:
			Intent orderIntent = new Intent(this, MainActivity.class);
			orderIntent.putExtra("object", ((PmpPanyuTicketOrder) currentOrder).getIdCard());
			orderIntent.putExtra("index", OrderSearchActivity.class.getSimpleName());
			// CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity and drops the
			// activities above it; finish also closes this screen.
			orderIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|
					Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(orderIntent);
			finish();
			break;
		case R.id.btnGoBack2:
			OrderPmpPanyuBusDetailActivity.this.finish();
			break;

		//support pay methods
		case R.id.lo_pay_wx:
			ImageView iv_wx_check = (ImageView) findViewById(R.id.iv_wx_check);
			ImageView iv_yl_check = (ImageView) findViewById(R.id.iv_yl_check);
			// Switches the radio images to WeChat, records the channel, opens the WeChat promo
			// panel only for a valid promo that has rules, and always hides the UnionPay panel.
			iv_wx_check.setImageDrawable(getResources().getDrawable(R.drawable.radio_choose));
			iv_yl_check.setImageDrawable(getResources().getDrawable(R.drawable.radio_box));
			payChannel = WECHAT_PAY.id;

			// show wx promotion
			if (wxPromo != null && wxPromo.isValid() && wxPromo.hasRules()) {
				findViewById(R.id.lo_wx_detial).setVisibility(View.VISIBLE);
			}
			findViewById(R.id.lo_yl_detial).setVisibility(View.GONE);
			break;
		case R.id.tv_wx_detial:
			openPromoDetail(WECHAT_PAY.id);
			break;
		case R.id.iv_wx_hide:
			findViewById(R.id.lo_wx_detial).setVisibility(View.GONE);
			break;
		case R.id.lo_pay_yl:
			ImageView yl_wx_check = (ImageView) findViewById(R.id.iv_wx_check);
			ImageView yl_yl_check = (ImageView) findViewById(R.id.iv_yl_check);
			// The same as the WeChat case with the roles swapped.
			yl_yl_check.setImageDrawable(getResources().getDrawable(R.drawable.radio_choose));
			yl_wx_check.setImageDrawable(getResources().getDrawable(R.drawable.radio_box));
			payChannel = UNION_PAY.id;

			if (unionPromo != null && unionPromo.isValid() && unionPromo.hasRules()) {
				findViewById(R.id.lo_yl_detial).setVisibility(View.VISIBLE);
			}
			findViewById(R.id.lo_wx_detial).setVisibility(View.GONE);
			break;
		case R.id.tv_yl_detial:
			openPromoDetail(UNION_PAY.id);
			break;
		case R.id.iv_yl_hide:
			findViewById(R.id.lo_yl_detial).setVisibility(View.GONE);
			break;
		case R.id.lo_pay_confirm:
			// Expiry is checked first, so an expired order hides the pay panel whatever channel is
			// selected.
			if (isOrderExpired()) {
				payContainer.setVisibility(View.GONE);
				Toast.makeText(this, "", Toast.LENGTH_LONG).show();
			} else if (payChannel == UNION_PAY.id) {
				if (checkPaySupport()) {
					payChannel = UNION_PAY.id;
					new PayTask(this, "").execute();
				}
			} else if (payChannel == WECHAT_PAY.id) {
				// check whether wechat is installed
				if (wxApi.getWXAppSupportAPI() < 0x22000001) { // 570425345
					showToast("没有安装微信或当前微信版本不支持微信支付！");
				} else {
					payChannel = WECHAT_PAY.id;
					new PayTask(this, "").execute();
				}
			} else {
				// Reached when neither channel has been chosen yet.
				showToast("请选择支付渠道！");
			}
			break;
		default:
			// Ids this class does not handle go to the superclass handler.
			super.onClick(v);
			break;
		}
	}


	/**
	 * Shows the pay panel again after a failed or cancelled payment, but never for an expired
	 * order.
	 */
	private void showPayContainer() {
		if (!isOrderExpired()) {
			payContainer.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private OrderAlarm orderAlarm;
	
	/**
	 * Hides the pay panel before the superclass request starts, so the user cannot start a second
	 * payment while one is running.
	 */
	final protected class PayTask extends PayRequestTask {
		PayTask(Activity context, String text) {
			super(context, text);
		}
		
		@Override
		protected final void onPreExecute() {
			payContainer.setVisibility(View.GONE);
			super.onPreExecute();
		}
	}

	@Override
	protected final void onPayRequestFailed() {
		showPayContainer();
	}

	@Override
	protected final void onPayCancelled() {
		showPayContainer();
	}

	@Override
	protected final void onPayFailed() {
		showPayContainer();
	}

	@Override
	protected final void onPaySucceeded() {
		stopCountdown();
		// Stopping the countdown first keeps later ticks from hiding or rewriting the now-finished
		// pay panel.
		statusText.setText("");
		findViewById(R.id.flowContainer).setVisibility(View.VISIBLE);

		CheckedTextView openAlarmView = (CheckedTextView) findViewById(R.id.cbOpenAlarm);
		AbstractCoach coach = ((PmpPanyuTicketOrder)currentOrder).getCoach();
		Date takenDate = coach.getDepartTime();
		// The alarm key joins the order number, the route and the formatted departure time.
		String key = "" + ((PmpPanyuTicketOrder)currentOrder).getOrderNumber() + "(" + coach.getStartStation() + "-" + coach.getDestStation() + "" + GtgUtil.formatDateTimeDefault(takenDate) + "";
		// This local shadows the field and is copied into it only when creation succeeds; if it is
		// null, the alarm toggle is hidden and never gets a listener.
		OrderAlarm orderAlarm = ticketService.createAlarm(takenDate, key);
		
		if (orderAlarm != null) {
			orderAlarm.setAlarming(true);
			
			orderAlarm.markDirty();
			orderAlarm.flush();

			startService(new Intent(this, OrderAlarmService.class));
			this.orderAlarm = orderAlarm;
			
			openAlarmView.setChecked(orderAlarm.isAlarming());
			openAlarmView.setOnClickListener(this);
		} else {
			openAlarmView.setVisibility(View.GONE);
		}

		findViewById(R.id.btnGotoOrder).setOnClickListener(this);
		findViewById(R.id.btnGoBack2).setOnClickListener(this);
		
		// Reloads the order so its state after payment is fetched again.
		new OrderRefreshTask(this).execute();
	}

	@Override
	protected final void onCountdownTick(int curTime) {
		int remainderTime = TicketData.offsetFromBase(curTime);
		if (isFinishing() || remainderTimeText == null) {
			return;
		}
		if (remainderTime <= 0) {
			payContainer.setVisibility(View.GONE);
		} else if (remainderTime <= 60) {
			remainderTimeText.setText("");
			return;
		} else {
			// Sixty seconds are taken off before display: for 185 remaining seconds, dsps is 125,
			// giving 2 minutes and 5 seconds; a zero part is left out.
			int dsps = remainderTime - 60;
			int mins = dsps / 60;
			int sec = dsps % 60;
			SpannableStringBuilder msg = new SpannableStringBuilder();
			msg.append("剩余支付时间：");
			if (mins>0) {
				msg.append(String.valueOf(mins)).append("");
			}
			if (sec>0) {
				msg.append(String.valueOf(sec)).append("");
			}
			// Characters 0 to 7 cover exactly the seven-character label appended above, so only
			// the label is colored black.
			msg.setSpan(new ForegroundColorSpan(Color.BLACK), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			remainderTimeText.setText(msg);
		}
		
		refreshPromos();
	}
}
