/*
 * Runs the order-entry page for a coach ticket, from reading the chosen coach through submitting
 * the order and opening its detail page. The page starts a countdown, loads a verification image
 * and fills the mobile, name and ID-card fields from saved input history. Submit checks the input
 * and shows a confirmation dialog; that dialog's OK button checks again and sends a TicketRequest.
 * The request carries the token from the last verification image fetch. A failed submit fetches a
 * new image, and a successful one with state 1 opens the order detail page and closes this one.
 */
package com.norsato.station.gtg.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norsato.station.gtg.R;
import com.norsato.station.gtg.ui.format.GtgUtil;
import com.norsato.system.Payload;
import com.norsato.tern.UniteId;
import com.norsato.tern.cache.StringUtil;
import com.norsato.ticket.CoachPmp;
import com.norsato.ticket.PmpBusTicketOrder;
import com.norsato.ticket.TicketRequest;
import com.norsato.ticket.TicketResult;
import com.norsato.ticket.TicketService;
import com.norsato.util.TimeUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * Coach details come from the service container under the unite id in the launching intent. The
 * ticket data must arrive as the "object" extra.
 */
public class OrderPmpBusEditActivity extends AbstractOrderEditActivity {

    private TicketService ticketService;
    private CoachPmp coachPmp;
    private EditText verifyCodeInput;
    private AutoCompleteTextView mobileInput;
    private AutoCompleteTextView realNameInput;
    private AutoCompleteTextView idCardInput;
    private TextView ticketCountView;
    private ProgressBar progressBar;
    private View coachInfoIndicator;
    private TextView remainTimeView;
    private ImageView verifyImageView;
    private TextView coachInfoMore;
    private View timerView;
    /**
     * Non-null only while a fetch is running, so the tap handler and the submit-failure path never
     * start a second fetch.
     */
    private VerifyImageTask verifyImageTask;
    private SubmitOrderTask submitTask;
    /**
     * Starts as the value passed to the countdown in milliseconds; each onTick then overwrites it
     * with the whole seconds left.
     */
    private int remainSeconds;
    /**
     * Set only by RemainTimer.onFinish; once true, both the submit button and the dialog's OK
     * button refuse the order.
     */
    private boolean orderExpired;
    private CheckBox saveInputCheck;
    /**
     * Written on the fetch task's background thread and read on the UI thread at submit; volatile
     * makes each write visible across the two.
     */
    private volatile String verifyToken;
    /**
     * Kept so onPreExecute can clear the view and recycle the previous image before a new one is
     * fetched.
     */
    private Bitmap verifyBitmap;
    private TicketData ticketData;
    private CountDownTimer remainTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_edit);
        setPageTitle("填写订单");
        this.ticketService = ((TicketService) this.serviceContainer.getService(TicketService.class));

        // The same unite id is sent back with the request through coachPmp.getUniteId().
        UniteId uniteId = (UniteId) getIntent().getSerializableExtra("unite_id");
        CoachPmp coach = (CoachPmp) this.serviceContainer.getRecordFor(uniteId);
        this.coachPmp = coach;
        new CoachRefreshTask(coach).execute();
        this.timerView = findViewById(R.id.v_time);
        this.timerView.setVisibility(View.VISIBLE);

        this.remainTimeView = ((TextView) findViewById(R.id.tvRemainTime));
        this.ticketCountView = ((TextView) findViewById(R.id.tvCount));
        this.ticketCountView.setOnClickListener(this);

        this.mobileInput = ((AutoCompleteTextView) findViewById(R.id.txtMoblie));
        this.realNameInput = ((AutoCompleteTextView) findViewById(R.id.txtRealName));
        this.idCardInput = ((AutoCompleteTextView) findViewById(R.id.txtIdCard));
        this.verifyCodeInput = ((EditText) findViewById(R.id.txtVerifyNum));

        findViewById(R.id.btnSubmit).setOnClickListener(this);
        this.verifyImageView = ((ImageView) findViewById(R.id.ivVerifyImage));
        this.verifyImageView.setOnClickListener(this);

        this.progressBar = ((ProgressBar) findViewById(R.id.pbWait));

        this.saveInputCheck = ((CheckBox) findViewById(R.id.cbSaveInput));

        ((TextView) findViewById(R.id.tvFee)).setText(new StringBuilder().append(coach.getFee() / 100).append("元").toString());

        findViewById(R.id.boxCoachInfo).setOnClickListener(this);
        this.coachInfoIndicator = findViewById(R.id.ivIndicator);
        TextView subjectView = (TextView) findViewById(R.id.tvSubject);
        Date departureDate = coach.getDepartTime();
        // The day count between departure and now is passed with the date to GtgUtil.getDayLabel
        // to build the label in the subject line.
        int days = TimeUtils.daysBetween(departureDate, new Date());
        subjectView.setText(
                new StringBuilder().append(coach.getStartStation()).append("-").append(coach.getDestStation()).append("(").append(GtgUtil.getDayLabel(departureDate, days)).append(")").toString());

        this.coachInfoMore = ((TextView) findViewById(R.id.tvCoachInfoMore));

        StringBuilder builder = new StringBuilder();
        builder.append("发车时间：").append(GtgUtil.formatDateTimeDefault(departureDate)).append('\n');
        builder.append("班次：").append(coach.getName()).append('(').append(coach.getNumber()).append(')').append('\n');
        builder.append("车型：").append(coach.getCarType());
        this.coachInfoMore.setText(builder.toString());

        // Without ticket data the page closes at once, and the countdown, history binding and
        // image fetch below never start.
        TicketData ticketData = (TicketData) getIntent().getSerializableExtra("object");
        if (ticketData == null) {
            showToast("数据异常");
            finish();
        } else {
            this.ticketData = ticketData;
            this.remainSeconds = TicketData.getThreeMinuteMillis();
            // The timer ticks once a second and updates the remaining-time label until onFinish
            // marks the order expired.
            this.remainTimer = new RemainTimer(this.remainSeconds).start();
            // The keys 1, 2 and 3 match those used with saveInputHistory at submit: 1 for ID card,
            // 2 for mobile, 3 for real name.
            bindHistoryView(1, this.idCardInput);
            bindHistoryView(2, this.mobileInput);
            bindHistoryView(3, this.realNameInput);

            if (this.verifyImageTask == null) {
                this.verifyImageTask = new VerifyImageTask();
                this.verifyImageTask.execute(new String[0]);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        TextView tipsText;
        // Dialog 2 is the purchase notice opened by the submit button. Its OK button comes back to
        // onClick here, and every other id, including 1001 and 1002, is built by the superclass.
        if (2 == id) {
            dialog = new Dialog(this, R.style.theme_mydialog);
            // FEATURE_NO_TITLE must be requested before setContentView.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.order_alert_dialog);
            dialog.findViewById(R.id.btnOk).setOnClickListener(this);
            tipsText = (TextView) dialog.findViewById(R.id.tipsTxt);
            String str = "1.购票成功后请提前半小时到站进行乘车。扫一扫购票支持无纸质车票进站乘车，您可在安检口、检票口出示电子票号/二维码车票，进站检票上车。\n2.本软件暂不支持购买免费携带儿童票、半价儿童票，以及优待票。如您需购买此类车票，请前往客运站窗口购买。\n3. 如您需要报销凭证，请购票后到易行点打印纸质车票。如您超过发车日期后，需补领报销凭证，可联系乐行平台客服或致电00000处理。\n4.您的有效支付时间为10分钟，请准备好支付银行卡卡号，提交订单后进入支付流程。";
            tipsText.setText(str);
            dialog.setCancelable(true);
            return dialog;
        } else {
            return super.onCreateDialog(id);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        default:
            super.onClick(view);
            return;
        case R.id.btnOk:
            dismissDialog(2);
            // A non-null submitTask means a submission is running, so a second tap on OK sends
            // nothing. Both onTaskFailed and onTaskSucceeded reset it. A countdown that ended
            // while the dialog was open refuses the order as the submit button does.
            if (this.orderExpired) {
                showToast("填写订单超时");
            } else if (this.submitTask == null && validateInput()) {
                String mobile = this.mobileInput.getText().toString();
                String realName = this.realNameInput.getText().toString();
                // An ID number picked from history wins over the typed text, the same choice
                // validateInput makes, so the checked value is the one sent.
                String idCard = this.selectedHistory;
                if (StringUtil.isBlank(idCard)) {
                    idCard = this.idCardInput.getText().toString();
                }
                String count = this.ticketCountView.getText().toString();
                String verifyCode = this.verifyCodeInput.getText().toString();
                // History is saved before the request is sent, so it is kept even if the order
                // later fails.
                if (this.saveInputCheck.isChecked()) {
                    this.systemService.saveInputHistory(mobile, 2);
                    this.systemService.saveInputHistory(idCard, 1);
                    this.systemService.saveInputHistory(realName, 3);
                }
                this.submitTask = new SubmitOrderTask(this, "提交中...");
                this.submitTask.execute(new TicketRequest[] {
                        new TicketRequest(this.coachPmp.getUniteId().getId(), StringUtil.toInt(count), realName, mobile, idCard,
                                verifyCode, this.verifyToken) });
            }
            break;
        case R.id.boxCoachInfo:
            // The indicator's selected state follows the panel's visibility.
            if (this.coachInfoMore.getVisibility() == View.VISIBLE) {
                this.coachInfoMore.setVisibility(View.GONE);
                this.coachInfoIndicator.setSelected(false);
            } else {
                this.coachInfoMore.setVisibility(View.VISIBLE);
                this.coachInfoIndicator.setSelected(true);
            }
            break;
        // Input is checked here before the dialog opens and again on OK, since fields can change
        // in between.
        case R.id.btnSubmit:
            if (this.orderExpired) {
                showToast("填写订单超时");
            } else if (validateInput()) {
                showDialog(2);
            }
            break;
        // The chosen count comes back through onTicketCountChosen.
        case R.id.tvCount:
            showDialog(1001);
            break;
        // The image view is also disabled while a fetch runs, so a tap during a fetch does
        // nothing.
        case R.id.ivVerifyImage:
            if (this.verifyImageTask == null) {
                this.verifyImageTask = new VerifyImageTask();
                this.verifyImageTask.execute(new String[0]);
                break;
            }
            break;
        }
    }

    @Override
    protected void onDestroy() {
        // The countdown ends with the page.
        if (this.remainTimer != null) {
            this.remainTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected final void onTicketCountChosen(String count) {
        this.ticketCountView.setText(count);
    }

    /**
     * Checks run in a fixed order: mobile, name, ID card, count, verification code. The first
     * failure shows a toast, moves focus to that field except for the code, and returns false;
     * true means all five passed.
     */
    private boolean validateInput() {
        String mobile = this.mobileInput.getText().toString();
        String realName = this.realNameInput.getText().toString();
        String id = this.selectedHistory;
        if (StringUtil.isBlank(id)) id = this.idCardInput.getText().toString();
        String count = this.ticketCountView.getText().toString();
        String verifyCode = this.verifyCodeInput.getText().toString();
        Calendar.getInstance().add(Calendar.HOUR_OF_DAY, 4);

        if (!GtgUtil.isValidPhone(mobile)) {
            Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_LONG).show();
            this.mobileInput.requestFocus();
            return false;
        }
        if (TextUtils.isEmpty(realName)) {
            Toast.makeText(this, "请输入真实姓名", Toast.LENGTH_LONG).show();
            this.realNameInput.requestFocus();
            return false;
        }
        if (!GtgUtil.isValidIdCard(id)) {
            Toast.makeText(this, "请输入正确的身份证号码", Toast.LENGTH_LONG).show();
            this.idCardInput.requestFocus();
            return false;
        }
        // The count comes from the text set by onTicketCountChosen and is parsed with StringUtil.toInt
        // at submit.
        if (TextUtils.isEmpty(count)) {
            Toast.makeText(this, "请输入购票张数", Toast.LENGTH_LONG).show();
            this.ticketCountView.requestFocus();
            return false;
        }
        if (TextUtils.isEmpty(verifyCode)) {
            Toast.makeText(this, "请输入正确的验证码", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Fetches a new verification image and token, swapping the old token for the new one.
     */
    final class VerifyImageTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object... params) {
            // The current token is taken and cleared before the call, so while the fetch runs a
            // submit would send a null token rather than a stale one.
            String str = OrderPmpBusEditActivity.this.verifyToken;
            OrderPmpBusEditActivity.this.verifyToken = null;
            return OrderPmpBusEditActivity.this.systemService.getVerify(str);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // On a payload, its name becomes the token for the next submit and its bytes are
            // decoded into the shown image. Without one, the fallback drawable is shown and the
            // token stays null.
            Payload payload = (Payload) result;
            // Clearing the field here lets a tap or a failed submit start the next fetch.
            OrderPmpBusEditActivity.this.verifyImageTask = null;
            OrderPmpBusEditActivity.this.progressBar.setVisibility(View.GONE);
            OrderPmpBusEditActivity.this.verifyImageView.setEnabled(true);
            if (payload != null) {
                OrderPmpBusEditActivity.this.verifyToken = payload.name;
                OrderPmpBusEditActivity.this.verifyBitmap = BitmapFactory.decodeByteArray(payload.data, 0, payload.data.length);
                OrderPmpBusEditActivity.this.verifyImageView.setImageBitmap(OrderPmpBusEditActivity.this.verifyBitmap);
            } else {
                OrderPmpBusEditActivity.this.verifyImageView
                        .setImageBitmap(BitmapFactory.decodeResource(OrderPmpBusEditActivity.this.getResources(), R.drawable.noverify));
            }
        }

        @Override
        protected final void onPreExecute() {
            // The view lets go of the old bitmap before it is recycled, so it never draws a
            // recycled image.
            if (OrderPmpBusEditActivity.this.verifyBitmap != null) {
                OrderPmpBusEditActivity.this.verifyImageView.setImageBitmap(null);
                OrderPmpBusEditActivity.this.verifyBitmap.recycle();
                OrderPmpBusEditActivity.this.verifyBitmap = null;
            }
            OrderPmpBusEditActivity.this.progressBar.setVisibility(View.VISIBLE);
            OrderPmpBusEditActivity.this.verifyImageView.setEnabled(false);
        }
    }

    /**
     * Sends the order on a background thread behind a progress message, then handles the result on
     * the UI thread.
     */
    final class SubmitOrderTask extends BaseActivity.ProgressTask {
        TicketResult ticketResult;

        public SubmitOrderTask(Activity activity, String message) {
            super(activity, message, false);
        }

        @Override
        public final void onTaskFailed() {
            OrderPmpBusEditActivity.this.submitTask = null;
            if (OrderPmpBusEditActivity.this.verifyImageTask == null) {
                OrderPmpBusEditActivity.this.verifyImageTask = new VerifyImageTask();
                OrderPmpBusEditActivity.this.verifyImageTask.execute(new String[0]);
            }
        }

        @Override
        public final void onTaskSucceeded() {
            OrderPmpBusEditActivity.this.submitTask = null;
            // State 1 opens the detail page for the returned order, which is cast to
            // PmpBusTicketOrder, and closes this page. Any other state shows dialog 1002 and
            // leaves the input in place.
            if (1 == ticketResult.state) {
                Intent intent = new Intent(OrderPmpBusEditActivity.this, OrderPmpBusDetailActivity.class);
                intent.putExtra("unite_id", ((PmpBusTicketOrder) this.ticketResult.order).getUniteId());
                OrderPmpBusEditActivity.this.startActivity(intent);
                OrderPmpBusEditActivity.this.finish();
            } else {
                OrderPmpBusEditActivity.this.showDialog(1002);
            }
        }

        @Override
        protected final Object doInBackground(Object... params) {
            // The Boolean only tells whether the service returned a result; its state is checked
            // in onTaskSucceeded.
            this.ticketResult = OrderPmpBusEditActivity.this.ticketService.addPmpBusOrder(((TicketRequest[]) params)[0]);
            if (ticketResult != null) {
                return Boolean.valueOf(true);
            }
            return Boolean.valueOf(false);
        }
    }

    /**
     * Counts down the time left to fill in the order, one tick per second.
     */
    private final class RemainTimer extends CountDownTimer {
        public RemainTimer(long millisInFuture) {
            super(millisInFuture, 1000L);
        }

        @Override
        public final void onFinish() {
            OrderPmpBusEditActivity.this.remainSeconds = 0;
            if ((!OrderPmpBusEditActivity.this.isFinishing()) && (!OrderPmpBusEditActivity.this.isFinishingOrDestroyed())) {
                OrderPmpBusEditActivity.this.remainTimeView.setText("00分:00秒");
                OrderPmpBusEditActivity.this.orderExpired = true;
            }
        }

        @Override
        public final void onTick(long millisUntilFinished) {
            // Integer division drops the remainder, so 179500 ms left gives 179 seconds for the
            // label.
            OrderPmpBusEditActivity.this.remainSeconds = ((int) (millisUntilFinished / 1000L));
            if ((!OrderPmpBusEditActivity.this.isFinishing()) && (!OrderPmpBusEditActivity.this.isFinishingOrDestroyed())) {
                OrderPmpBusEditActivity.this.remainTimeView.setText(TimeUtils.formatMinutes(OrderPmpBusEditActivity.this.remainSeconds));
            }
        }
    }
}
