/*
 * Shows the booking form for one coach trip: the trip record is looked up from the intent's unite
 * id and refreshed, its details fill the summary views, and a captcha image is loaded in the
 * background. Submitting checks the inputs in a fixed order, can save them to input history, and
 * sends a TicketRequest through SubmitOrderTask together with the current verifyToken. On success
 * an alarm for the ticket pickup time may be created and dialog 2 confirms the order; on failure a
 * new captcha is loaded. loadImageTask and verifyToken are shared by every path that starts a
 * captcha load or submits.
 */
package com.norsato.station.gtg.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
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

import com.norsato.background.OrderAlarmService;
import com.norsato.station.gtg.R;
import com.norsato.station.gtg.ui.format.GtgUtil;
import com.norsato.system.Payload;
import com.norsato.tern.UniteId;
import com.norsato.tern.cache.StringUtil;
import com.norsato.ticket.BookCoach;
import com.norsato.ticket.BookStation;
import com.norsato.ticket.OrderAlarm;
import com.norsato.ticket.TicketRequest;
import com.norsato.ticket.TicketService;
import com.norsato.util.TimeUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * 预定车票的订单填写页面。
 */
public class OrderBookEditActivity extends AbstractOrderEditActivity {
	/**
	 * Trip record found through the unite id in the intent; all trip text, the four-hour check,
	 * the pickup time and the request id come from it.
	 */
	private BookCoach bookCoach;

	private AutoCompleteTextView mobileInput;

	private AutoCompleteTextView realNameInput;

	private AutoCompleteTextView idCardInput;

	private TextView countView;

	private ProgressBar progressBar;

	private ImageView verifyImageView;

	private EditText verifyCodeInput;

	private CheckBox saveInputCheckBox;

	private CheckBox alarmCheckBox;

	/**
	 * Set only in onTaskSucceeded, and only when createAlarm returns non-null; dialog 2 keeps the
	 * alarm checkbox only in that case.
	 */
	private OrderAlarm orderAlarm;

	private TicketService ticketService;

	/**
	 * Captcha token, read and cleared on the background thread and set again on the UI thread;
	 * volatile makes each write visible to the other thread.
	 */
	private volatile String verifyToken;

	/**
	 * Decoded captcha image, recycled before the next load replaces it.
	 */
	private Bitmap verifyBitmap;

	/**
	 * Non-null while a captcha load runs and cleared in onPostExecute; every place that starts a
	 * load checks it first, so only one load runs at a time.
	 */
	private LoadVerifyImageTask loadImageTask;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_edit);
		setPageTitle("填写订单");
		ticketService = (TicketService) serviceContainer.getService(TicketService.class);

		UniteId uid = (UniteId) getIntent().getSerializableExtra(
				"unite_id");
		bookCoach = (BookCoach) serviceContainer.getRecordFor(uid);
		// 刷新车次数据
		new CoachRefreshTask(bookCoach).execute();

		countView = (TextView) findViewById(R.id.tvCount);
		countView.setOnClickListener(this);

		mobileInput = (AutoCompleteTextView) findViewById(R.id.txtMoblie);
		realNameInput = (AutoCompleteTextView) findViewById(R.id.txtRealName);
		idCardInput = (AutoCompleteTextView) findViewById(R.id.txtIdCard);
		findViewById(R.id.btnSubmit).setOnClickListener(this);

		verifyImageView = (ImageView) findViewById(R.id.ivVerifyImage);
		verifyImageView.setOnClickListener(this);
		progressBar = (ProgressBar) findViewById(R.id.pbWait);
		verifyCodeInput = (EditText) findViewById(R.id.txtVerifyNum);

		saveInputCheckBox = (CheckBox) findViewById(R.id.cbSaveInput);

		// 设定行程数据
		Date day = bookCoach.getDepartTime();
		TextView dayField = (TextView) findViewById(R.id.tvDay);
		int days = TimeUtils.daysBetween(day, new Date());
		dayField.setText(new StringBuilder(String.valueOf(GtgUtil.formatDate(day))).append("(")
				.append(GtgUtil.getRelativeDay(day, days)).append(")")
				.toString());

		((TextView) findViewById(R.id.tvSubject)).setText(bookCoach.getStartStation()
				+ "-" + bookCoach.getDestStation());
		((TextView) findViewById(R.id.tvCarType)).setText(bookCoach.getCarType());
		((TextView) findViewById(R.id.tvFee)).setText(bookCoach.getFee() / 100
				+ "元");
		((TextView) findViewById(R.id.tvDepartTime)).setText(timeFormat
				.format(bookCoach.getDepartTime()));

		// The keys 1, 2 and 3 match the ones used by saveInputHistory in onClick for id card,
		// mobile and real name.
		bindHistoryView(1, idCardInput);
		bindHistoryView(2, mobileInput);
		bindHistoryView(3, realNameInput);

		if (loadImageTask == null) {
			loadImageTask = new LoadVerifyImageTask();
			loadImageTask.execute();
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		final Dialog dlg;
		// 表示预定成功的确认对话框
		if (2 == id) {
			dlg = new Dialog(this, R.style.theme_mydialog);
			dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dlg.setContentView(R.layout.order_confirm_dialog);
			dlg.findViewById(R.id.btnOk).setOnClickListener(this);
			dlg.setCancelable(false);

			TextView textView = ((TextView) dlg.findViewById(R.id.tvTips));
			BookStation bookStation = bookCoach.getBookStation();
			StringBuilder sb = new StringBuilder();

			sb.append("订票结果以短信通知为准，请保持手机畅通。\n");
			sb.append(bookStation.getName()).append("服务时间为(");
			appendTime(sb, bookStation.getStartTime());
			sb.append('-');
			appendTime(sb, bookStation.getEndTime());
			sb.append(")，若不在客运站服务时间内，订单将会在次日为您办理。");
			textView.setText(sb.toString());

			// With an alarm, the service-hours text and the checkbox stay. Without one, the text
			// becomes the pickup deadline and the checkbox is hidden, alarmCheckBox stays null,
			// and btnOk skips the alarm.
			if (orderAlarm != null) {
				alarmCheckBox = (CheckBox) dlg.findViewById(R.id.cbAlarm);
			} else {
				Calendar calendar = Calendar.getInstance();
				// 取票时间在离开时间之前
				calendar.setTime(bookCoach.getDepartTime());
				// Pickup deadline is departure minus takeTicketMinutes, e.g. a 14:00 departure
				// with 30 minutes gives 13:30.
				calendar.add(Calendar.MINUTE, -bookCoach.getTakeTicketMinutes());
				textView.setText("取票时间为"
						+ GtgUtil.formatDateTimeDefault(calendar.getTime())
						+ "前");
				dlg.findViewById(R.id.cbAlarm).setVisibility(View.GONE);
			}
		} else {
			// Other ids, such as 0 and 1001 shown from onClick, are built by the base class.
			dlg = super.onCreateDialog(id);
		}

		return dlg;
	}

	/**
	 * Splits a minute count into zero-padded hours and minutes, e.g. 510 becomes "08:30"; the hour
	 * is not wrapped, so 1500 gives "25:00".
	 */
	private static void appendTime(final StringBuilder sb, final int time) {
		int hour = time / 60;
		int min = time % 60;

		if (hour < 10) {
			sb.append('0');
		}
		sb.append(hour);
		sb.append(':');
		if (min < 10) {
			sb.append('0');
		}
		sb.append(min);
	}

	/* package */final class LoadVerifyImageTask extends
			AsyncTask<String, Void, Object> {
		@Override
		protected final Object doInBackground(final String... p) {
			// The previous token goes to getVerify and the field is cleared, so a failed load
			// leaves no stale token for submission.
			String token = verifyToken;
			verifyToken = null;// 清除上次获取的验证码数据
			// 获取验证码
			return systemService.getVerify(token);
		}

		@Override
		protected final void onPreExecute() {
			// The view's image is cleared before recycling so it never draws a recycled bitmap.
			if (verifyBitmap != null) {
				verifyImageView.setImageBitmap(null);
				verifyBitmap.recycle();
				verifyBitmap = null;
			}

			progressBar.setVisibility(View.VISIBLE);
			// Disabled while loading, so taps on the image don't reach onClick until the load
			// ends.
			verifyImageView.setEnabled(false);
		}

		@Override
		protected final void onPostExecute(Object o) {
			Payload payload = (Payload) o;
			// Clearing this lets onClick or onTaskFailed start the next load.
			loadImageTask = null;

			progressBar.setVisibility(View.GONE);
			verifyImageView.setEnabled(true);

			if (payload != null) {
				// The payload's name becomes the token sent with the order, and its data is the
				// image bytes.
				verifyToken = payload.name;
				verifyBitmap = BitmapFactory.decodeByteArray(payload.data, 0,
						payload.data.length);
				verifyImageView.setImageBitmap(verifyBitmap);
			} else {
				// 获取失败时显示无验证码图片
				verifyImageView.setImageBitmap(BitmapFactory.decodeResource(
						getResources(), R.drawable.noverify));
			}
		}
	}

	/* package */final class SubmitOrderTask extends
			BaseActivity.ProgressTask {

		public SubmitOrderTask(Activity activity, String message) {
			super(activity, message);
		}

		@Override
		protected final Object doInBackground(final Object... params) {
			// params[0] is the TicketRequest built in onClick.
			return ticketService.addBookOrder((TicketRequest) params[0]);
		}

		@Override
		public final void onTaskSucceeded() {
			Calendar calendar = Calendar.getInstance();
			// 取票时间在离开时间之前
			calendar.setTime(bookCoach.getDepartTime());
			calendar.add(Calendar.MINUTE, -bookCoach.getTakeTicketMinutes());
			Date time = calendar.getTime();
			String message = "您的订单(" + bookCoach.getStartStation() + "-" + bookCoach.getDestStation()
					+ ")，请于" + GtgUtil.formatDateTimeDefault(time) + "前取票";
			// createAlarm may return null; only a non-null alarm is persisted, by markDirty
			// followed by flush.
			orderAlarm = ticketService.createAlarm(time, message);
			if (orderAlarm != null) {
				orderAlarm.markDirty();
				orderAlarm.flush();
			}
			showDialog(2);
		}

		@Override
		public final void onTaskFailed() {
			// 刷新验证码
			if (loadImageTask == null) {
				loadImageTask = new LoadVerifyImageTask();
				loadImageTask.execute();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSubmit: {
			// Outside GMT+8 only dialog 0 is shown and no input is checked.
			if (!TimeUtils.isGmtPlus8()) {
				showDialog(0);
				break;
			}
			String mobile = mobileInput.getText().toString();
			String realName = realNameInput.getText().toString();
			// A chosen history entry shows masked in the field, so it is read first, as on the other forms.
			String idCard = StringUtil.isEmpty(selectedHistory) ? idCardInput.getText().toString() : selectedHistory;
			String countStr = countView.getText().toString();
			String verifyNum = verifyCodeInput.getText().toString();

			Calendar calendar = Calendar.getInstance();
			// 之前需有4小时的预留时间
			calendar.add(Calendar.HOUR_OF_DAY, 4);
			// Departure must be more than four hours away: at 10:00, a 14:00 trip is refused and a
			// 14:01 trip passes.
			if (calendar.getTime().getTime() >= bookCoach.getDepartTime().getTime()) {
				Toast.makeText(this, "无法预定四小时内的班次", Toast.LENGTH_LONG).show();
			} else if (!GtgUtil.isValidPhone(mobile)) {
				Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_LONG).show();
				mobileInput.requestFocus();
			} else if (TextUtils.isEmpty(realName)) {
				Toast.makeText(this, "请输入真实姓名", Toast.LENGTH_LONG).show();
				realNameInput.requestFocus();
			} else if (!GtgUtil.isValidIdCard(idCard)) {
				Toast.makeText(this, "请输入正确的身份证号码", Toast.LENGTH_LONG).show();
				idCardInput.requestFocus();
			} else if (TextUtils.isEmpty(countStr)) {
				Toast.makeText(this, "请输入购票张数", Toast.LENGTH_LONG).show();
				countView.requestFocus();
			} else if (TextUtils.isEmpty(verifyNum)) {
				Toast.makeText(this, "请输入正确的验证码", Toast.LENGTH_LONG).show();
			} else {
				if (saveInputCheckBox.isChecked()) {// 将当前输入信息保存到历史记录中
					systemService.saveInputHistory(mobile, 2);
					systemService.saveInputHistory(idCard, 1);
					systemService.saveInputHistory(realName, 3);
				}
				// countStr comes from the count set in onTicketCountChosen and has already been
				// checked as non-empty.
				int count = StringUtil.toInt(countStr);
				// verifyToken may be null here if the last captcha load returned no payload.
				new SubmitOrderTask(this, "提交中...")
						.execute(new TicketRequest(bookCoach.getUniteId()
								.getId(), count, realName, mobile,
								idCard, verifyNum, verifyToken));
			}
			break;
		}
		case R.id.tvCount:
			// The count dialog is built by the base class; the chosen value comes back through
			// onTicketCountChosen.
			showDialog(1001);
			break;
		case R.id.ivVerifyImage:
			if (loadImageTask == null) {
				loadImageTask = new LoadVerifyImageTask();
				loadImageTask.execute();
			}
			break;
		case R.id.btnOk: {
			// alarmCheckBox is set only when dialog 2 was built with an alarm, so orderAlarm is
			// non-null here.
			if (alarmCheckBox != null && alarmCheckBox.isChecked()) {
				orderAlarm.setAlarming(true);
				startService(new Intent(this, OrderAlarmService.class));
				orderAlarm.markDirty();
				orderAlarm.flush();
			}
			Intent i = new Intent(this, MainActivity.class);
			// Uses the same id card choice as the submit path, so the order search opens with the
			// number that was sent.
			i.putExtra("object", StringUtil.isEmpty(selectedHistory) ? idCardInput.getText().toString() : selectedHistory);
			i.putExtra("index", OrderSearchActivity.class
					.getSimpleName());
			// These flags bring back an existing MainActivity and drop the activities above it;
			// finish then closes this form.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);

			startActivity(i);
			finish();
			break;
		}
		default:
			super.onClick(v);
			break;
		}
	}

	@Override
	protected final void onTicketCountChosen(final String txt) {
		// Filling countView here is what makes the count check in onClick pass.
		countView.setText(txt);
	}
}
