/*
 * Collects the passenger details for booking one coach, then submits the order. onCreate loads the
 * coach named by the "unite_id" extra and fills in its summary. It starts a countdown that locks
 * the form when it ends, and fetches the first verification image. Submitting is a two-step path:
 * btnSubmit validates and shows notice dialog 2, and that dialog's btnOk validates again before
 * SubmitTask sends a TicketRequest. VerifyImageTask and SubmitTask run on background threads and
 * share verifyToken with the UI thread; each task's field is non-null only while it runs, which
 * stops a second one from starting.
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
import com.norsato.tern.UniteId;
import com.norsato.tern.cache.StringUtil;
import com.norsato.ticket.PmpPanyuCoach;
import com.norsato.ticket.PmpPanyuTicketOrder;
import com.norsato.ticket.TicketRequest;
import com.norsato.ticket.TicketResult;
import com.norsato.ticket.TicketService;
import com.norsato.system.Payload;
import com.norsato.util.TimeUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class OrderPmpPanyuBusEditActivity extends AbstractOrderEditActivity {
	private PmpPanyuCoach coach;
	private View coachIndicator;
	private TextView coachInfoMore;
	private TextView countInput;
	private AutoCompleteTextView mobileInput;
	private AutoCompleteTextView realNameInput;
	private AutoCompleteTextView idCardInput;
	private ImageView verifyImage;

	private EditText verifyInput;
	private CheckBox saveInputBox;
	private TicketService ticketService;
	/**
	 * Written by VerifyImageTask.doInBackground on a worker thread and read on the UI thread when
	 * the request is built, so it is volatile.
	 */
	private volatile String verifyToken;
	private TicketData ticketData;

	private TextView remainTimeText;
	/**
	 * Starts as the countdown's total length and is then overwritten with whole seconds left on
	 * each tick.
	 */
	private int remainSeconds;
	private ProgressBar loadingBar;

	/**
	 * Non-null only while a fetch is running; onPostExecute clears it, so taps on the image during
	 * a fetch start no second request.
	 */
	private VerifyImageTask verifyImageTask;
	private Bitmap verifyBitmap;

	/**
	 * Non-null only while an order is being submitted, which stops btnOk from sending a duplicate
	 * order.
	 */
	private SubmitTask submitTask;
	/**
	 * Set once by CoachCountdown.onFinish and never cleared, so both submit paths stay blocked for
	 * the rest of this screen's life.
	 */
	private boolean timedOut;
	private CountDownTimer countdown;

	private View timeLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_edit);
		setPageTitle("填写订单");
		ticketService = (TicketService)serviceContainer.getService(TicketService.class);

		UniteId coachId = (UniteId)getIntent().getSerializableExtra("unite_id");
		coach = (PmpPanyuCoach)serviceContainer.getRecordFor(coachId);
		new CoachRefreshTask(coach).execute();

		timeLayout = findViewById(R.id.v_time);
		timeLayout.setVisibility(View.VISIBLE);

		remainTimeText  = (TextView)findViewById(R.id.tvRemainTime);
		countInput = (TextView)findViewById(R.id.tvCount);
		countInput.setOnClickListener(this);

		mobileInput = (AutoCompleteTextView)findViewById(R.id.txtMoblie);

		realNameInput = (AutoCompleteTextView)findViewById(R.id.txtRealName);

		idCardInput = (AutoCompleteTextView)findViewById(R.id.txtIdCard);

		verifyInput = (EditText)findViewById(R.id.txtVerifyNum);
		findViewById(R.id.btnSubmit).setOnClickListener(this);

		verifyImage = (ImageView)findViewById(R.id.ivVerifyImage);
		verifyImage.setOnClickListener(this);

		loadingBar = (ProgressBar)findViewById(R.id.pbWait);

		saveInputBox = (CheckBox)findViewById(R.id.cbSaveInput);

		TextView coachFee = (TextView)findViewById(R.id.tvFee);
		// Integer division keeps only the whole part, so a fee of 2550 is shown as "25元".
		coachFee.setText(coach.getFee() / 100 + "元");

		findViewById(R.id.boxCoachInfo).setOnClickListener(this);

		coachIndicator = findViewById(R.id.ivIndicator);

		TextView coachSubject = (TextView)findViewById(R.id.tvSubject);
		Date startDate = coach.getDepartTime();
		// The day count goes with the departure date to GtgUtil.getDayLabel for the bracketed part
		// of the "start-dest(label)" subject.
		int days = TimeUtils.daysBetween(startDate, new Date());
		coachSubject.setText(new StringBuilder(String.valueOf(coach.getStartStation())).append("-").append(coach.getDestStation())
				.append("(").append(GtgUtil.getDayLabel(startDate, days)).append(")").toString());

		coachInfoMore = (TextView)findViewById(R.id.tvCoachInfoMore);
		StringBuilder buf = new StringBuilder();
		buf.append("发车时间：").append(GtgUtil.formatDateTimeDefault(startDate)).append('\n');
		buf.append("班次：").append(coach.getName()).append('(').append(coach.getNumber()).append(')').append('\n');
		buf.append("车型：").append(coach.getCarType());
		coachInfoMore.setText(buf.toString());

		// These type numbers match the ones passed to saveInputHistory on submit: 1 for ID card, 2
		// for mobile, 3 for name.
		bindHistoryView(1, idCardInput);
		bindHistoryView(2, mobileInput);
		bindHistoryView(3, realNameInput);

		Serializable extra = getIntent().getSerializableExtra("object");
		// Without the "object" extra the screen closes before the countdown and the verification
		// fetch start.
		if (extra == null) {
			showToast("数据异常");
			finish();
			return;
		}
		ticketData = (TicketData)extra;

		// The value is passed to CoachCountdown as its total length in milliseconds.
		remainSeconds = TicketData.getThreeMinuteMillis();
		countdown = new CoachCountdown(remainSeconds).start();

		// The same null guard as the image's click handler, so only one fetch can be in flight.
		if (verifyImageTask == null) {
			verifyImageTask = new VerifyImageTask();
			verifyImageTask.execute();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id)
		{
			case 2:
			{
				dialog = new Dialog(this, R.style.theme_mydialog);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.order_alert_dialog);
				dialog.findViewById(R.id.btnOk).setOnClickListener(this);
				TextView tipsText = (TextView)dialog.findViewById(R.id.tipsTxt);
				tipsText.setText("1.购票成功后请提前半小时到站进行乘车。扫一扫购票支持无纸质车票进站乘车，您可在安检口、检票口出示电子票号/二维码车票，进站检票上车。\n"
				+ "2.本软件暂不支持购买免费携带儿童票、半价儿童票，以及优待票。如您需购买此类车票，请前往客运站窗口购买。\n"
				+ "3. 如您需要报销凭证，请购票后到发车站窗口换取纸质车票。如您超过发车日期后，需补领报销凭证，可联系示例出行客服处理。\n"
				+ "4.您的有效支付时间为10分钟，请准备好支付银行卡卡号，提交订单后进入支付流程。");
				dialog.setCancelable(true);
			}
			break;

			default:
				dialog = super.onCreateDialog(id);

		}
		return dialog;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
			// The second step of submitting: the notice dialog is dismissed first, then the
			// timeout, a running submit and the inputs are all checked again.
			case R.id.btnOk:
			{
				this.dismissDialog(2);
				if (timedOut) {
					showToast("填写订单超时");
				} else if (submitTask == null && validateInput()) {
					String mobile = mobileInput.getText().toString();
					String realName = realNameInput.getText().toString();
					// A non-empty selectedHistory takes precedence over the text in the ID card
					// field, the same rule validateInput checks.
					String idCard = selectedHistory;
					if (StringUtil.isEmpty(idCard)) {
						idCard = idCardInput.getText().toString();
					}
					String count = countInput.getText().toString();
					String verifyNum = verifyInput.getText().toString();
					// History is saved before the request is sent, so it is kept even if the
					// submit fails.
					if (saveInputBox.isChecked()) {
						systemService.saveInputHistory(mobile, 2);
						systemService.saveInputHistory(idCard, 1);
						systemService.saveInputHistory(realName, 3);
					}

					submitTask = new SubmitTask(this, "提交中...");
					submitTask.execute(new TicketRequest[]{new TicketRequest(coach.getUniteId().getId(),
						StringUtil.toInt(count), realName, mobile, idCard, verifyNum, verifyToken)});
				}
			}
			break;

			case R.id.boxCoachInfo:
			{
				if (coachInfoMore.getVisibility() == View.VISIBLE) {
					coachInfoMore.setVisibility(View.GONE);
					coachIndicator.setSelected(false);
				} else {
					coachInfoMore.setVisibility(View.VISIBLE);
					coachIndicator.setSelected(true);
				}
			}
			break;

			// Only validates and shows the notice dialog; the order itself is sent from that
			// dialog's btnOk.
			case R.id.btnSubmit:
			{
				if (timedOut) {
					showToast("填写订单超时");
				} else if (validateInput()) {
					showDialog(2);
				}
			}
			break;

			// The chosen count comes back through onTicketCountChosen, which writes it into this
			// field.
			case R.id.tvCount:
				showDialog(1001);
				break;
			case R.id.ivVerifyImage:
				if (verifyImageTask == null) {
					verifyImageTask = new VerifyImageTask();
					verifyImageTask.execute();
				}
				break;
			default:
				super.onClick(v);
		}
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops the ticks so they no longer touch the views after the activity is gone.
		if (countdown != null) {
			countdown.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected final void onTicketCountChosen(String value) {
		countInput.setText(value);
	}

	/**
	 * Checks run in a fixed order and stop at the first failure, which shows a toast and, except
	 * for the verification code, moves focus to the faulty field.
	 */
	private boolean validateInput() {
		String mobile = mobileInput.getText().toString();
		String realName = realNameInput.getText().toString();
		String idCard = selectedHistory;
		if (StringUtil.isEmpty(idCard)) {
			idCard = idCardInput.getText().toString();
		}
		String count = countInput.getText().toString();
		String verifyNum = verifyInput.getText().toString();

		Calendar.getInstance().add(Calendar.HOUR_OF_DAY, 4);

		if (!GtgUtil.isValidPhone(mobile)) {
			Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_LONG).show();
			mobileInput.requestFocus();
			return false;
		}
		if (TextUtils.isEmpty(realName)) {
			Toast.makeText(this, "请输入真实姓名", Toast.LENGTH_LONG).show();
			realNameInput.requestFocus();
			return false;
		}
		if (!GtgUtil.isValidIdCard(idCard)) {
			Toast.makeText(this, "请输入正确的身份证号码", Toast.LENGTH_LONG).show();
			idCardInput.requestFocus();
			return false;
		}
		if (TextUtils.isEmpty(count)) {
			Toast.makeText(this, "请输入购票张数", Toast.LENGTH_LONG).show();
			countInput.requestFocus();
			return false;
		}
		if (TextUtils.isEmpty(verifyNum)) {
			Toast.makeText(this, "请输入正确的验证码", Toast.LENGTH_LONG).show();
			return false;
		}

		return true;
	}

	/**
	 * Ticks once per second; it updates the remaining time and, at the end, locks the form through
	 * timedOut.
	 */
	private final class CoachCountdown extends CountDownTimer
	{
		public CoachCountdown(long millis) {
			super(millis, 1000);
		}

		@Override
		public final void onFinish() {
			remainSeconds = 0;
			// View updates and the timedOut flag are skipped once the activity is finishing or
			// destroyed; remainSeconds is still reset.
			if (!isFinishing() && !isFinishingOrDestroyed()) {
				remainTimeText.setText("00分:00秒");
				timedOut = true;
			}
		}

		@Override
		public final void onTick(long millisUntilFinished) {
			// Whole seconds are kept by truncation, so 125400 ms left gives 125.
			remainSeconds = (int)(millisUntilFinished / 1000);
			if (!isFinishing() && !isFinishingOrDestroyed()) {
				remainTimeText.setText(TimeUtils.formatMinutes(remainSeconds));
			}
		}
	}

	/**
	 * Fetches a new verification image and its token; the token returned with the image is what
	 * the next TicketRequest carries.
	 */
	final class VerifyImageTask extends AsyncTask
	{
		@Override
		protected final Object doInBackground(Object[] params) {
			// The old token goes to getVerify and the field is cleared, so until the new image
			// arrives no stale token is sent.
			String oldToken = verifyToken;
			verifyToken = null;
			return systemService.getVerify(oldToken);
		}

		@Override
		protected final void onPostExecute(Object value) {
			Payload img = (Payload)value;
			verifyImageTask = null;
			loadingBar.setVisibility(View.GONE);
			verifyImage.setEnabled(true);
			if (img != null) {
				verifyToken = img.name;
				// The bitmap is kept in a field so onPreExecute can recycle it before the next
				// fetch.
				verifyBitmap = BitmapFactory.decodeByteArray(img.data, 0, img.data.length);
				verifyImage.setImageBitmap(verifyBitmap);
			} else {
				verifyImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.noverify));
			}
		}

		@Override
		protected final void onPreExecute() {
			// The view is cleared before the old bitmap is recycled, so it never draws a recycled
			// bitmap.
			if (verifyBitmap != null) {
				verifyImage.setImageBitmap(null);
				verifyBitmap.recycle();
				verifyBitmap = null;
			}

			loadingBar.setVisibility(View.VISIBLE);
			verifyImage.setEnabled(false);
		}
	}

	final class SubmitTask extends ProgressTask
	{
		TicketResult submitResult;

		@Override
		protected final Object doInBackground(Object[] params) {
			// The request array holds one element, built in onClick. The return value is true only
			// when addPmpPanyuOrder gave back a result.
			submitResult = ticketService.addPmpPanyuOrder(((TicketRequest[]) params)[0]);
			return submitResult != null;
		}

		public SubmitTask(Activity activity, String message) {
			super(activity, message, false);
		}

		@Override
		public final void onTaskSucceeded() {
			submitTask = null;
			// State 1 opens the order's detail screen and closes this form; any other state shows
			// dialog 1002.
			if (1 == submitResult.state) {
				Intent intent = new Intent(OrderPmpPanyuBusEditActivity.this, OrderPmpPanyuBusDetailActivity.class);
				intent.putExtra("unite_id", ((PmpPanyuTicketOrder)submitResult.order).getUniteId());
				startActivity(intent);
				finish();
			} else {
				showDialog(1002);
			}
		}

		/**
		 * Clearing submitTask allows another attempt, and a fresh image and token are requested
		 * unless a fetch is already running.
		 */
		@Override
		public final void onTaskFailed() {
			submitTask = null;
			if (verifyImageTask == null) {
				verifyImageTask = new VerifyImageTask();
				verifyImageTask.execute();
			}
		}
	}
}
