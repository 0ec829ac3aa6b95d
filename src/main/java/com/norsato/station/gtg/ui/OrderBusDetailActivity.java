/*
 * Shows the detail screen of one bus ticket order and drives paying for it. The pay base class
 * hands over the loaded order through onOrderLoaded, and showDetail then fills every view and
 * wires the click listeners. For payable orders it also shows a pay panel with a countdown and
 * promo refresh. onClick dispatches each click by view id: coach-info toggle, password share, QR
 * screen, alarm toggle, navigation, express tracking, pay channel choice and pay confirm, which
 * starts a PayTask. The pay result callbacks either re-show the pay panel or switch to the
 * post-payment flow. currentOrder, payChannel, alarm, hasExpress and refreshed are shared across
 * these paths.
 */
package com.norsato.station.gtg.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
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
import com.norsato.ticket.BusTicketOrder;
import com.norsato.ticket.Coach96900;
import com.norsato.ticket.OrderAlarm;
import com.norsato.util.TimeUtils;

import java.util.Date;

public class OrderBusDetailActivity extends AbstractPayActivity implements
        View.OnClickListener {

    /**
     * Assigned in showDetail and overwritten in onPaySucceeded, so a successful payment relies on
     * showDetail having run first.
     */
    private TextView tvStatus;

    /**
     * Looked up in showDetail together with ivIndicator, so the boxCoachInfo toggle only works
     * once an order has been shown.
     */
    private TextView tvCoachInfoMore;
    private View ivIndicator;

    /**
     * Only assigned for payable orders; onCountdownTick checks it for null, so ticks do nothing
     * when no pay panel was set up.
     */
    private TextView tvRemainderTime;

    /**
     * Looked up only for payable orders. It is hidden while a PayTask runs, on expiry and at
     * countdown zero, and shown again by showPayContainer after a failed or cancelled payment.
     */
    private View payContainer;

    private Button btnShowQr;

    private TextView ivShare;

    /**
     * True when the order has a non-empty express address; it selects between the express display
     * and the self-pickup alarm and flow after payment.
     */
    private boolean hasExpress;

    /**
     * The cast assumes the loaded order is a BusTicketOrder.
     */
    @Override
    protected final void onOrderLoaded(AbstractOrder order) {
        showDetail((BusTicketOrder) order);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initPayPage(savedInstanceState, R.layout.order_bus_detail, "");
    }

    @Override
    public void onClick(View v) {
        // Ids not matched here fall through to the base class's onClick.
        switch (v.getId()) {
            case R.id.boxCoachInfo:
                // Each click flips both the text visibility and the indicator's selected state, so
                // the two always change together.
                if (tvCoachInfoMore.getVisibility() == View.VISIBLE) {
                    tvCoachInfoMore.setVisibility(View.GONE);
                    ivIndicator.setSelected(false);
                } else {
                    tvCoachInfoMore.setVisibility(View.VISIBLE);
                    ivIndicator.setSelected(true);
                }
                break;
            case R.id.iv_share:
                GtgUtil.sendSms(this, "", (((BusTicketOrder) currentOrder)
                        .getPassword()) + "");
                break;
            case R.id.btn_showqr: {// 显示二维码
                // The order is identified to the QR screen by its unite_id extra, the same key
                // OrderLocalActivity passes.
                Intent intent = new Intent(this, PmpOrderTicketActivity.class);
                intent.putExtra("unite_id",
                        ((BusTicketOrder) currentOrder).getUniteId());
                startActivity(intent);
                break;
            }
            case R.id.cbOpenAlarm:
                // Once the expiration time is reached, the alarm is forced off whatever its state.
                // Before that, the alarm flag and the checkbox are flipped together. This listener
                // is only attached in onPaySucceeded, after alarm has been set.
                if (System.currentTimeMillis() >= alarm.getExpirationTime()
                        .getTime()) { // 时间到了就提示时间已过，不能设置提醒
                    alarm.setAlarming(false);
                    ((CheckedTextView) v).setChecked(false);
                    Toast.makeText(this, "很抱歉，订单的取票时间已过",
                            Toast.LENGTH_LONG).show();
                } else {
                    boolean close = alarm.isAlarming();
                    alarm.setAlarming(!close);
                    ((CheckedTextView) v).setChecked(!close);
                }
                // Both branches persist the alarm by marking it dirty and then flushing.
                alarm.markDirty();
                alarm.flush();
                break;
            case R.id.btnGotoOrder:
                // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and drops the
                // activities above it. The ID card and OrderSearchActivity's simple name travel as
                // extras, and this screen then finishes.
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("object",
                        ((BusTicketOrder) currentOrder).getIdCard());
                intent.putExtra("index", OrderSearchActivity.class
                        .getSimpleName());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                break;
            case R.id.btnGoBack2:
                finish();
                break;
            case R.id.btn_follow_ticket:
                // An empty tracking link shows an error toast. Otherwise the link opens through
                // ACTION_VIEW, and any throwable from parsing or starting the activity is caught
                // and turned into a toast.
                String url = ((BusTicketOrder) currentOrder).getExpressLink();
                if (StringUtil.isEmpty(url)) {
                    showToast("链接数据出错，请稍后再试");
                } else {
                    try {
                        Uri uri = Uri.parse(url);
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(it);
                    } catch (Throwable ee) {
                        showToast("");
                    }
                }
                break;
            case R.id.lo_pay_wx: {
                // Choosing WeChat swaps the radio images and records the channel. Its promo detail
                // is shown only for a valid promo that has rules, and the UnionPay detail is
                // hidden in every case.
                ImageView iv_wx = (ImageView) findViewById(R.id.iv_wx_check);
                ImageView iv_yl = (ImageView) findViewById(R.id.iv_yl_check);
                iv_wx.setImageDrawable(getResources().getDrawable(
                        R.drawable.radio_choose));
                iv_yl.setImageDrawable(getResources().getDrawable(
                        R.drawable.radio_box));
                payChannel = WECHAT_PAY.id;
                if (null != wxPromo && wxPromo.isValid() && wxPromo.hasRules()) {
                    findViewById(R.id.lo_wx_detial).setVisibility(View.VISIBLE);
                }
                findViewById(R.id.lo_yl_detial).setVisibility(View.GONE);
                break;
            }
            case R.id.tv_wx_detial:
                openPromoDetail(WECHAT_PAY.id);
                break;
            case R.id.iv_wx_hide:
                findViewById(R.id.lo_wx_detial).setVisibility(View.GONE);
                break;
            // Mirror of the WeChat case: UnionPay becomes the channel, its promo detail shows only
            // for a valid promo with rules, and the WeChat detail is hidden.
            case R.id.lo_pay_yl: {
                ImageView iv_wx = (ImageView) findViewById(R.id.iv_wx_check);
                ImageView iv_yl = (ImageView) findViewById(R.id.iv_yl_check);
                iv_yl.setImageDrawable(getResources().getDrawable(
                        R.drawable.radio_choose));
                iv_wx.setImageDrawable(getResources().getDrawable(
                        R.drawable.radio_box));
                payChannel = UNION_PAY.id;
                if (null != unionPromo && unionPromo.isValid()
                        && unionPromo.hasRules()) {
                    findViewById(R.id.lo_yl_detial).setVisibility(View.VISIBLE);
                }
                findViewById(R.id.lo_wx_detial).setVisibility(View.GONE);
                break;
            }
            case R.id.tv_yl_detial:
                openPromoDetail(UNION_PAY.id);
                break;
            case R.id.iv_yl_hide:
                findViewById(R.id.lo_yl_detial).setVisibility(View.GONE);
                break;
            case R.id.lo_pay_confirm: {
                // An expired order hides the pay panel instead of paying.
                if (isOrderExpired()) {
                    payContainer.setVisibility(View.GONE);
                    Toast.makeText(this, "", Toast.LENGTH_LONG)
                            .show();
                } else {
                    // UnionPay proceeds only when checkPaySupport passes. WeChat first needs the
                    // installed app's reported API level to reach a fixed minimum and returns
                    // early otherwise. With no channel chosen, a toast asks for one.
                    if (payChannel == UNION_PAY.id) {
                        if (checkPaySupport()) {
                            payChannel = UNION_PAY.id;
                            new PayTask(this, "").execute();
                        }
                    } else if (payChannel == WECHAT_PAY.id) {
                        if (wxApi.getWXAppSupportAPI() < 570425345) {
                            showToast("没有安装微信或当前微信版本不支持微信支付！");
                            return;
                        }
                        payChannel = WECHAT_PAY.id;
                        new PayTask(this, "").execute();
                    } else {
                        showToast("请选择支付渠道！");
                    }
                }
                break;
            }
            default:
                super.onClick(v);
        }
    }

    /**
     * Hides the pay panel before the base request task starts, so it stays hidden while the
     * request runs. The failure and cancel callbacks bring it back.
     */
    protected final class PayTask extends PayRequestTask {
        @Override
        protected final void onPreExecute() {
            payContainer.setVisibility(View.GONE);
            super.onPreExecute();
        }

        PayTask(Activity parent, String tips) {
            super(parent, tips);
        }
    }

    /**
     * Relies on payContainer having been set, which showDetail does only for payable orders.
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

    /**
     * Fills the whole screen from an order. RefreshOrderTask calls it again on the same order, so
     * steps set both visible and gone states. A null order or a missing bus coach returns early,
     * leaving currentOrder unchanged.
     */
    protected final void showDetail(BusTicketOrder order) {
        if (order == null || order.getBusCoach() == null) {
            return;
        }
        currentOrder = order;
        Coach96900 coach = order.getBusCoach();
        findViewById(R.id.boxCoachInfo).setOnClickListener(this);
        ivIndicator = findViewById(R.id.ivIndicator);

        // 标题
        TextView tvSubject = ((TextView) findViewById(R.id.tvSubject));
        Date departDate = coach.getDepartTime();
        // The day count between departure and now picks GtgUtil's day label, which is appended to
        // the route in the title.
        int days = TimeUtils.daysBetween(departDate, new Date());
        tvSubject.setText(coach.getStartStation() + "-" + coach.getDestStation()
                + "(" + GtgUtil.getDayLabel(departDate, days) + ")");

        tvCoachInfoMore = (TextView) findViewById(R.id.tvCoachInfoMore);
        StringBuilder coachDetail = new StringBuilder();
        coachDetail.append("").append(GtgUtil.formatDateTimeDefault(departDate))
                .append('\n');
        coachDetail.append("").append(coach.getName()).append('(')
                .append(coach.getCarType()).append(')').append('\n');
        coachDetail.append("").append(coach.getRemark());
        tvCoachInfoMore.setText(coachDetail.toString());

        TextView tvPassword = (TextView) findViewById(R.id.tv_password);
        // isBookOrder comes from comparing the status with a fixed string. The password row shows
        // only when that matches, a password exists and there is no express address.
        boolean isBookOrder = order.getStatus().equals("");
        hasExpress = !StringUtil.isEmpty(order.getExpressAddress());
        boolean showPwd = (isBookOrder && !StringUtil.isEmpty(order.getPassword()) && !hasExpress);
        if (showPwd) {
            tvPassword.setText(order.getPassword());
        }
        findViewById(R.id.tr_password).setVisibility(
                showPwd ? View.VISIBLE : View.GONE);

        TextView tvRealName = ((TextView) findViewById(R.id.tvRealName));
        TextView tvMobile = ((TextView) findViewById(R.id.tvMobile));
        TextView tvIdCard = ((TextView) findViewById(R.id.tvIdCard));

        tvStatus = ((TextView) findViewById(R.id.tvStatus));
        TextView tvSumFee = (TextView) findViewById(R.id.tvSumFee);
        TextView tvTicketSum = (TextView) findViewById(R.id.tvTicketSum);
        TextView tvOrderNum = (TextView) findViewById(R.id.tvOrderNum);

        tvRealName.setText(order.getRealName());
        tvMobile.setText(order.getMobile());
        // When masking yields an empty value, the whole ID card field is hidden.
        String nickIdCard = GtgUtil.maskIdCard(order.getIdCard());
        if (!StringUtil.isEmpty(nickIdCard)) {
            tvIdCard.setText(nickIdCard);
            tvIdCard.setVisibility(View.VISIBLE);
        } else {
            tvIdCard.setVisibility(View.GONE);
        }

        tvStatus.setText(order.getStatus());
        tvTicketSum.setText(order.getTicketCount() + "");
        tvSumFee.setText((order.getAmount() / 100) + "");
        tvOrderNum.setText(order.getOrderNumber());
        // The barcode is shown here when present, but express orders hide it again further down.
        if (!TextUtils.isEmpty(order.getBarcode())) { // 有条形码就显示
            findViewById(R.id.barcodeContainer).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tvBarcode)).setText(order.getBarcode());
        }

        ivShare = (TextView) findViewById(R.id.iv_share);
        ivShare.setOnClickListener(this);

        // Payable orders get the pay panel, countdown, tips and channel listeners. The flow
        // container stays hidden until payment succeeds.
        if (order.isPayable()) {
            payContainer = findViewById(R.id.payContainer);
            payContainer.setVisibility(View.VISIBLE);
            tvRemainderTime = (TextView) findViewById(R.id.tvRemainderTime);

            // The remaining pay time is divided by 1000 before the countdown starts, since
            // onCountdownTick works in seconds; for example 900000 becomes 900.
            startCountdown(order.getPayRemainTime() / 1000);// 倒计时
            ((TextView) findViewById(R.id.tvPayTips))
                    .setText(order.getPayTips());
            findViewById(R.id.flowContainer).setVisibility(View.GONE);

            findViewById(R.id.lo_pay_wx).setOnClickListener(this);
            findViewById(R.id.lo_pay_yl).setOnClickListener(this);
            findViewById(R.id.iv_wx_hide).setOnClickListener(this);
            findViewById(R.id.iv_yl_hide).setOnClickListener(this);
            findViewById(R.id.tv_wx_detial).setOnClickListener(this);
            findViewById(R.id.tv_yl_detial).setOnClickListener(this);
            findViewById(R.id.lo_pay_confirm).setOnClickListener(this);

            // Promos are refreshed here and again on every countdown tick.
            refreshPromos();
        }

        // The QR button shows only for a matching status when the order has a QR code; express
        // orders hide it again below.
        btnShowQr = (Button) findViewById(R.id.btn_showqr);
        btnShowQr.setOnClickListener(this);
        // 状态相符且可显示二维码时才显示
        btnShowQr.setVisibility(isBookOrder && order.hasQrCode() ? View.VISIBLE
                : View.GONE);

        // Recomputed from the same address, so it holds the same value as earlier in this method.
        hasExpress = !StringUtil.isEmpty(order.getExpressAddress());// 是否有快递地址
        if (hasExpress) {
            TextView tvExpAddr = ((TextView) findViewById(R.id.tv_expAddr));
            ((View) tvExpAddr.getParent()).setVisibility(View.VISIBLE);
            tvExpAddr.setText(order.getExpressAddress());
            // A positive express fee is appended to the total fee text.
            if (order.getExpressFee() > 0.0) {
                tvSumFee.setText((order.getAmount() / 100) + "" + order.getExpressFee()
                        + "");
            }
            findViewById(R.id.btn_follow_ticket)
                    .setOnClickListener(this);
            findViewById(R.id.btn_follow_ticket).setVisibility(
                    StringUtil.isEmpty(order.getExpressLink()) ? View.GONE : View.VISIBLE);

            TextView tvtips = (TextView) findViewById(R.id.tvtips);

            // For a matching status the express block is shown. The order is fetched once more in
            // the background only while refreshed is false and the express company is still empty.
            // The fetch result calls showDetail again, and with refreshed then set no second fetch
            // starts.
            if (isBookOrder) {
                findViewById(R.id.v_express).setVisibility(View.VISIBLE);
                tvtips.setVisibility(View.GONE);
                showExpressInfo();
                // 查询一次快递信息
                if (!refreshed && StringUtil.isEmpty(order.getExpressCompany())) {
                    new RefreshOrderTask().execute();
                }
            } else {
                findViewById(R.id.v_express).setVisibility(View.GONE);
                tvtips.setVisibility(View.VISIBLE);
                tvtips.setText("1.选择快递车票时，将不能通过自助取票渠道取票。\n"
                        + "2.根据快递公司规定，如需收件人亲自签收，请在备注中说明，并保持电话畅通。"
                        + "否则一律视为默认可由他人代签收。由此导致的托寄物损毁、灭失或延误派送、无法派送等问题，快递公司将不负赔偿责任。");
            }

            // Express delivery hides the QR button and barcode, overriding the earlier settings.
            findViewById(R.id.btn_showqr).setVisibility(View.GONE);
            findViewById(R.id.barcodeContainer).setVisibility(View.GONE);
        } else {
            findViewById(R.id.v_express).setVisibility(View.GONE);
        }
    }

    /**
     * Request failure, cancellation and payment failure all just re-show the pay panel if time
     * remains.
     */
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

    /**
     * Stops the countdown and switches to the post-payment flow. Self-pickup orders get an alarm
     * at departure time, switched on, saved and handed to OrderAlarmService; if none is created,
     * the toggle is hidden. Express orders hide the flow instead. OrderRefreshTask runs last.
     */
    @Override
    protected final void onPaySucceeded() {
        stopCountdown();
        tvStatus.setText("");
        findViewById(R.id.flowContainer).setVisibility(View.VISIBLE);

        if (!hasExpress) {// 自助取票信息
            CheckedTextView titleWarn = (CheckedTextView) findViewById(R.id.cbOpenAlarm);
            AbstractCoach coach = ((BusTicketOrder) currentOrder).getBusCoach();
            Date remindTime = coach.getDepartTime();
            String name = "" + ((BusTicketOrder) currentOrder).getOrderNumber() + "("
                    + coach.getStartStation() + "-" + coach.getDestStation() + ""
                    + GtgUtil.formatDateTimeDefault(remindTime) + "";
            // Kept in the alarm field so later cbOpenAlarm clicks can toggle it.
            OrderAlarm orderAlarm = ticketService.createAlarm(remindTime, name);
            if (orderAlarm != null) {
                orderAlarm.setAlarming(true);
                orderAlarm.markDirty();
                orderAlarm.flush();
                startService(new Intent(this, OrderAlarmService.class));
                alarm = orderAlarm;
                titleWarn.setChecked(orderAlarm.isAlarming());
                titleWarn.setOnClickListener(this);
            } else {
                titleWarn.setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.flowContainer).setVisibility(View.GONE);
        }

        findViewById(R.id.v_ticketflow).setVisibility(
                hasExpress ? View.GONE : View.VISIBLE);
        findViewById(R.id.btnGotoOrder).setOnClickListener(this);
        findViewById(R.id.btnGoBack2).setOnClickListener(this);

        showExpressInfo();
        new OrderRefreshTask(this).execute(new Boolean[0]);
    }

    /**
     * Reads currentOrder, so showDetail must have set it. The company row shows only for a
     * non-empty company, while the tracking number is always written.
     */
    private void showExpressInfo() {
        findViewById(R.id.v_express).setVisibility(
                hasExpress ? View.VISIBLE : View.GONE);
        if (!StringUtil.isEmpty(((BusTicketOrder) currentOrder).getExpressCompany())) {
            ((TextView) findViewById(R.id.tv_expcompany))
                    .setText(((BusTicketOrder) currentOrder).getExpressCompany());
            ((View) findViewById(R.id.tv_expcompany).getParent())
                    .setVisibility(View.VISIBLE);
        } else {
            ((View) findViewById(R.id.tv_expcompany).getParent())
                    .setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.tv_expnum))
                .setText(((BusTicketOrder) currentOrder).getExpressNumber());
        findViewById(R.id.v_tips).setVisibility(View.GONE);
    }

    /**
     * Does nothing while finishing or when no pay panel was set up, and zero or less hides the
     * panel. Otherwise the seconds are split: 125 gives 2 minutes and 5 seconds. Zero parts are
     * left out, so 120 shows only minutes. The span colours the first 7 characters, the fixed
     * prefix, black.
     */
    @Override
    protected final void onCountdownTick(int remainSeconds) {
        if (!isFinishing() && tvRemainderTime != null) {
            if (remainSeconds <= 0) {
                payContainer.setVisibility(View.GONE);
            } else {
                int minutes = remainSeconds / 60;
                remainSeconds %= 60;// 秒
                SpannableStringBuilder sb = new SpannableStringBuilder();
                sb.append("剩余支付时间：");
                if (minutes > 0) {
                    sb.append(String.valueOf(minutes)).append("");
                }
                if (remainSeconds > 0) {
                    sb.append(String.valueOf(remainSeconds)).append("");
                }
                sb.setSpan(new ForegroundColorSpan(Color.BLACK), 0, 7,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvRemainderTime.setText(sb);
            }
            // Promos refresh on every tick, including the one that hides the panel.
            refreshPromos();
        }
    }

    /**
     * Loads the order by unite_id off the main thread. A non-null result sets refreshed and goes
     * to onProgressUpdate on the UI thread. A null result leaves refreshed false, so a later
     * showDetail can try again.
     */
    private final class RefreshOrderTask extends
            AsyncTask<Object, BusTicketOrder, Object> {
        @Override
        protected final Object doInBackground(Object... params) {
            BusTicketOrder order = (BusTicketOrder) ticketService
                    .getOrder(((BusTicketOrder) currentOrder).getUniteId());
            if (order != null) {
                refreshed = true;
                publishProgress(order);
            }
            return null;
        }

        @Override
        protected final void onProgressUpdate(BusTicketOrder... values) {
            // Only the express company and link are copied into currentOrder, which is marked
            // dirty before the screen is redrawn.
            BusTicketOrder order = values[0];
            ((BusTicketOrder) currentOrder).setExpressCompany(order.getExpressCompany());
            ((BusTicketOrder) currentOrder).setExpressLink(order.getExpressLink());
            ((BusTicketOrder) currentOrder).markDirty();
            showDetail(((BusTicketOrder) currentOrder));
            super.onProgressUpdate(values);
        }
    }

    // task 标记位 防止频繁请求
    private boolean refreshed = false;

    /**
     * Null until onPaySucceeded creates an alarm for a self-pickup order.
     */
    private OrderAlarm alarm;
}
