/*
 * Shows one bus ticket order and lets the user pay for it while it is still payable. onOrderLoaded
 * fills the views from the order, and onClick handles every click, passing unknown view ids to the
 * base class. When the order is payable, a countdown and a choice of WeChat Pay or UnionPay
 * appear, and payChannel holds the choice until the confirm click starts a PayTask. A failed or
 * cancelled payment shows the pay panel again unless the order has expired. A successful payment
 * stops the countdown, creates and saves a departure alarm, starts OrderAlarmService and reloads
 * the order.
 */
package com.norsato.station.gtg.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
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
import com.norsato.ticket.CoachPmp;
import com.norsato.ticket.OrderAlarm;
import com.norsato.ticket.PmpBusTicketOrder;
import com.norsato.util.TimeUtils;

import java.util.Date;

public class OrderPmpBusDetailActivity extends AbstractPayActivity implements View.OnClickListener {
	
	/**
	 * Hidden and shown by clicks on boxCoachInfo, with indicator's selected state kept in step.
	 */
	private TextView coachInfoMore ;
	private View indicator;
	private View payContainer ;
	private TextView remainderTimeView;
	private TextView statusView ;
	
	private TextView shareView ;
	private Button showQrButton ;
	/**
	 * Set only in onPaySucceeded, which is also where cbOpenAlarm gets its listener, so the alarm
	 * click case always finds it assigned.
	 */
	private OrderAlarm alarm;
	
	@Override
	protected final void onOrderLoaded(final AbstractOrder order) {
		PmpBusTicketOrder pmp = (PmpBusTicketOrder) order;
		// With no order or no coach, the method returns and nothing is bound or wired.
		if ((pmp == null) || (pmp.getCoach() == null)) return ;
		
		final CoachPmp coach = pmp.getPmpCoach() ;
		findViewById(R.id.boxCoachInfo).setOnClickListener(this) ;
		this.indicator = findViewById(R.id.ivIndicator);
		
		TextView v = (TextView) findViewById(R.id.tvSubject);
		Date departDate = coach.getDepartTime() ;
		// The day count between departure and now picks the day label shown after the route in the
		// subject.
		int daysBetweenDepartAndToday = TimeUtils.daysBetween(departDate, new Date());
		v.setText(coach.getStartStation()+"-"+coach.getDestStation()+"("+GtgUtil.getDayLabel(departDate, daysBetweenDepartAndToday)+")");

		coachInfoMore = (TextView) findViewById(R.id.tvCoachInfoMore) ;
		// Three lines: the formatted departure time, then the coach name with its number in
		// brackets, then the remark.
		StringBuilder sb = new StringBuilder();
		sb.append("").append(GtgUtil.formatDateTimeDefault(departDate)).append('\n');
		sb.append("").append(coach.getName()).append('(').append(coach.getNumber()).append(')').append('\n');
		sb.append("").append(coach.getRemark());

		coachInfoMore.setText(sb.toString());
		
		// password
		boolean showPassword = pmp.getStatus().equals("") && !StringUtil.isEmpty(pmp.getTicketPassword());
		// The password row is hidden unless showPassword holds, so the text is set only when it
		// will be seen.
		TextView tvPwd = (TextView) findViewById(R.id.tv_password) ;
		if(showPassword){
			tvPwd.setText(pmp.getTicketPassword());
		}
		findViewById(R.id.tr_password).setVisibility(showPassword?View.VISIBLE:View.GONE);
		
		TextView passengerName = (TextView) findViewById(R.id.tvRealName);
		TextView phone = (TextView) findViewById(R.id.tvMobile);
		TextView idCard = (TextView) findViewById(R.id.tvIdCard);
		statusView = (TextView) findViewById(R.id.tvStatus) ;
		TextView price = (TextView) findViewById(R.id.tvSumFee);
		TextView seatNum = (TextView) findViewById(R.id.tvTicketSum);
		TextView orderNum = (TextView) findViewById(R.id.tvOrderNum) ;

		passengerName.setText(pmp.getRealName());
		phone.setText(pmp.getMobile());
		// When the masked id card is empty the field is hidden rather than left blank.
		String mid = GtgUtil.maskIdCard(pmp.getIdCard());
		if(!StringUtil.isEmpty(mid)){
			idCard.setText(mid);
			idCard.setVisibility(View.VISIBLE);
		}else{
			idCard.setVisibility(View.GONE);
		}
		
		statusView.setText(pmp.getStatus());
		
		seatNum.setText(pmp.getTicketCount()+"");
		price.setText(pmp.getAmount()/100+"");
		orderNum.setText(pmp.getOrderNumber());
		
		// The barcode container is made visible only for a non-empty barcode; otherwise it keeps
		// its layout visibility.
		if (!TextUtils.isEmpty(pmp.getBarcode())) {
			this.findViewById(R.id.barcodeContainer).setVisibility(View.VISIBLE) ;
			((TextView) this.findViewById(R.id.tvBarcode)).setText(pmp.getBarcode());
		}

		((TextView)findViewById(R.id.tvtips)).setText(
				"1.请在检票时出示电子凭证，直接检票上车。\n"+
				"2.如需纸质车票，请于“珠江通”或站场窗口取票。\n"+
				"3.从收到取票密码短信起2小时后，至车辆发车前均可取票"
				);

		this.shareView = (TextView)findViewById(R.id.iv_share);
		shareView.setOnClickListener(this) ;

		// payContainer and remainderTimeView are assigned only in this branch, and the countdown
		// and pay callbacks later rely on them.
		if (pmp.isPayable()) {
			payContainer = findViewById(R.id.payContainer);
			payContainer.setVisibility(View.VISIBLE);
			remainderTimeView = (TextView) findViewById(R.id.tvRemainderTime);
			// The remaining time is divided by 1000 here because onCountdownTick counts whole
			// seconds, splitting them by 60 into minutes.
			startCountdown(pmp.getPayRemainTime()/1000);

			TextView tvPayTips = (TextView)findViewById(R.id.tvPayTips) ;
			tvPayTips.setText(pmp.getPayTips()) ;

			findViewById(R.id.lo_pay_wx).setOnClickListener(this);
			findViewById(R.id.lo_pay_yl).setOnClickListener(this);
			findViewById(R.id.iv_wx_hide).setOnClickListener(this);
			findViewById(R.id.iv_yl_hide).setOnClickListener(this);
			findViewById(R.id.lo_pay_confirm).setOnClickListener(this);
			findViewById(R.id.tv_wx_detial).setOnClickListener(this);
			findViewById(R.id.tv_yl_detial).setOnClickListener(this);

			// Also called on each countdown tick that shows a time, so the promo display follows
			// the countdown.
			refreshPromos();
		}

		if ("".equals(((PmpBusTicketOrder) currentOrder).getStatus())){
			showQrButton = (Button) findViewById(R.id.btn_showqr);
			showQrButton.setVisibility(View.VISIBLE) ;
			showQrButton.setOnClickListener(this) ;
		}

	}

	/**
	 * Hands setup to initPayPage with the layout that holds every view id looked up in this class.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.initPayPage(savedInstanceState,R.layout.order_bus_detail, "") ;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.boxCoachInfo:
				if (coachInfoMore.getVisibility() == View.VISIBLE) {
					coachInfoMore.setVisibility(View.GONE) ;
					indicator.setSelected(false);
				}else{
					coachInfoMore.setVisibility(View.VISIBLE) ;
					indicator.setSelected(true);
				}
				break ;
			case R.id.iv_share:
				// Sends an SMS whose body ends with the ticket password.
				GtgUtil.sendSms(this, "",
						"" +
								 ((PmpBusTicketOrder) currentOrder).getTicketPassword());
				break;
			case R.id.btn_showqr:{
				Intent it = new Intent(this, PmpOrderTicketActivity.class);
				it.putExtra("unite_id", ((PmpBusTicketOrder) currentOrder).getUniteId());
				startActivity(it);
				break;
			}
			case R.id.cbOpenAlarm : {
				// Once the alarm's expiration time has passed, the box is forced off and a toast
				// is shown; before that, each click flips the alarming state.
				if(System.currentTimeMillis()>=alarm.getExpirationTime().getTime()) {//已过取票时间
					alarm.setAlarming(false);
					CheckedTextView cb = (CheckedTextView)v;
					cb.setChecked(false) ;
					Toast.makeText(OrderPmpBusDetailActivity.this, "很抱歉，订单的取票时间已过", Toast.LENGTH_LONG).show() ;
				}else{
					boolean checked = !alarm.isAlarming();
					alarm.setAlarming(checked) ;
					CheckedTextView cb = (CheckedTextView)v;
					cb.setChecked(checked) ;
				}
				// The alarm is marked dirty and flushed in both branches, so the stored state
				// matches the checkbox.
				alarm.markDirty() ;
				alarm.flush() ;
			}
			break ;
			case R.id.btnGotoOrder:{
				Intent it = new Intent(OrderPmpBusDetailActivity.this, MainActivity.class);
				// MainActivity gets the id card and the search screen's class name. CLEAR_TOP with
				// SINGLE_TOP reuses an existing MainActivity, and this screen then finishes.
				it.putExtra("object",((PmpBusTicketOrder) currentOrder).getIdCard()) ;
				it.putExtra("index",OrderSearchActivity.class.getSimpleName());
				it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
						Intent.FLAG_ACTIVITY_SINGLE_TOP) ;
				startActivity(it);
				finish();
			}
			break ;
			case R.id.btnGoBack2 :
				finish() ;
				break ;
			case R.id.lo_pay_wx:
				// The two radio images are swapped so that only the chosen channel shows as
				// selected.
				ImageView iv_wx_check = (ImageView) findViewById(R.id.iv_wx_check);
				ImageView iv_yl_check = (ImageView) findViewById(R.id.iv_yl_check);
				iv_wx_check.setImageDrawable(getResources().getDrawable(R.drawable.radio_choose));
				iv_yl_check.setImageDrawable(getResources().getDrawable(R.drawable.radio_box));
				payChannel = WECHAT_PAY.id;
				// The promo detail panel opens only for a promo that is present, valid and has
				// rules, while the other channel's panel is always hidden.
				if(null != wxPromo && wxPromo.isValid() && wxPromo.hasRules()){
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
				ImageView iv_wx_check2 = (ImageView) findViewById(R.id.iv_wx_check);
				ImageView iv_yl_check2 = (ImageView) findViewById(R.id.iv_yl_check);
				iv_yl_check2.setImageDrawable(getResources().getDrawable(R.drawable.radio_choose));
				iv_wx_check2.setImageDrawable(getResources().getDrawable(R.drawable.radio_box));
				payChannel = UNION_PAY.id;
				if(null != unionPromo && unionPromo.isValid() && unionPromo.hasRules()){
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
				// An expired order hides the pay panel; otherwise the request goes to the channel
				// held in payChannel, after that channel's support check.
				if (this.isOrderExpired()) {
					payContainer.setVisibility(View.GONE) ;
					Toast.makeText(OrderPmpBusDetailActivity.this, "", Toast.LENGTH_LONG).show() ;
				}else if(payChannel == UNION_PAY.id){
					if(!checkPaySupport()){
						return;
					}
					payChannel = UNION_PAY.id;
					new PayTask(this,"").execute() ;
				}else if(payChannel == WECHAT_PAY.id){
					if(wxApi.getWXAppSupportAPI() < 0x22000001){//微信API版本检测
						showToast("没有安装微信或当前微信版本不支持微信支付！");
						return;
					}
					payChannel = WECHAT_PAY.id;
					new PayTask(this,"").execute() ;
				}else{
					// Reached when neither channel has been chosen yet.
					showToast("请选择支付渠道！");
				}
				break ;
			default:
				super.onClick(v) ;
		}
	}

	/**
	 * Called after a failed or cancelled payment, and needs payContainer from the payable branch
	 * of onOrderLoaded.
	 */
	private void showPayContainerIfUnpaid() {

		if(isOrderExpired()){
			return;
		}

		payContainer.setVisibility(View.VISIBLE) ;

	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected final void onPayRequestFailed() {
		this.showPayContainerIfUnpaid() ;
	}

	@Override
	protected final void onPayCancelled() {
		this.showPayContainerIfUnpaid() ;
	}

	@Override
	protected final void onPayFailed() {
		this.showPayContainerIfUnpaid() ;
	}

	@Override
	protected final void onPaySucceeded() {
		// The countdown stops first, so later ticks cannot hide the panel or rewrite the remaining
		// time.
		stopCountdown() ;

		statusView.setText("") ;
		findViewById(R.id.flowContainer).setVisibility(View.VISIBLE) ;

		CheckedTextView cb = (CheckedTextView) findViewById(R.id.cbOpenAlarm) ;
		AbstractCoach coach = ((PmpBusTicketOrder) currentOrder).getCoach() ;
		Date departDate = coach.getDepartTime() ;
		// The alarm text joins the order number, the route and the formatted departure time.
		String lockNumber = "" +
				((PmpBusTicketOrder) currentOrder).getOrderNumber() + "(" +
				coach.getStartStation() + "-" + coach.getDestStation() + "" +
				GtgUtil.formatDateTimeDefault(departDate) +
				"" ;

		// When createAlarm returns null, the alarm checkbox is hidden and no service is started.
		OrderAlarm orderAlarm = ticketService.createAlarm(departDate, lockNumber) ;
		if (orderAlarm != null) {
			orderAlarm.setAlarming(true) ;
			//点击到了订单详情界面，默认打开提醒处理
			orderAlarm.markDirty() ;
			orderAlarm.flush() ;
			// The service starts only after the alarm has been flushed.
			this.startService(new Intent(OrderPmpBusDetailActivity.this, OrderAlarmService.class)) ;

			this.alarm = orderAlarm ;
			cb.setChecked(orderAlarm.isAlarming()) ;
			cb.setOnClickListener(this);
		}else{
			cb.setVisibility(View.GONE) ;
		}

		findViewById(R.id.btnGotoOrder).setOnClickListener(this) ;
		findViewById(R.id.btnGoBack2).setOnClickListener(this) ;

		// Reloads the order so the screen reflects its paid state.
		new OrderRefreshTask(OrderPmpBusDetailActivity.this).execute() ;
	}


	@Override
	protected final void onCountdownTick(int remainder) {
		// The raw value is adjusted by TicketData.offsetFromBase before any check.
		remainder = TicketData.offsetFromBase(remainder) ;
		if (isFinishing() || remainderTimeView == null) return ;

		// At zero or below the pay panel is hidden. At 60 or below the text is blanked and the
		// method returns before refreshPromos.
		if (remainder <= 0) {
			payContainer.setVisibility(View.GONE) ;
		}else if (remainder<=60){
			remainderTimeView.setText("") ;
			return ;
		}else{
			// One minute is taken off the display, so 185 shows as 125, which is 2 minutes and 5
			// seconds. Parts equal to zero are skipped, so 180 becomes 120 and shows only the
			// minutes.
			remainder = remainder - 60;
			int min = remainder / 60 ;
			int secs = remainder % 60 ;
			SpannableStringBuilder sb = new SpannableStringBuilder();
			sb.append("剩余支付时间：");
			if (min > 0) sb.append(String.valueOf(min)).append("");
			if (secs > 0) sb.append(String.valueOf(secs)).append("");
			ForegroundColorSpan fcs = new ForegroundColorSpan(Color.BLACK);//颜色
			// Span length 7 is the length of the label prefix, so only the label is coloured.
			sb.setSpan(fcs, 0, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			remainderTimeView.setText(sb);
		}
		refreshPromos();
	}

	/**
	 * Hides the pay panel before the request runs; the failure and cancel callbacks show it again.
	 */
	protected final class PayTask extends PayRequestTask{

		PayTask(Activity context,String mobile) {
			super(context,mobile);
		}

		@Override
		protected final void onPreExecute() {
			payContainer.setVisibility(View.GONE) ;
			super.onPreExecute();
		}
	}
}
