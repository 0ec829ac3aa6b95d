/*
 * Collects passenger details, a ticket count and a verification code for one coach, submits the
 * order, and then opens its detail screen. onCreate finds the coach from the "unite_id" extra,
 * fills the coach summary and starts fetching a verification image. Submit validates the input and
 * shows confirm dialog 2. That dialog's OK button validates again, may save input history, and
 * runs SubmitOrderTask with the token from the latest image. The verifyTask and submitTask fields
 * hold a running task, and a new one starts only while the field is null; a failed submit fetches
 * a fresh image.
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

import com.norsato.station.gtg.R;
import com.norsato.station.gtg.ui.format.GtgUtil;
import com.norsato.ticket.PanyuCoach;
import com.norsato.ticket.PanyuTicketOrder;
import com.norsato.ticket.TicketRequest;
import com.norsato.ticket.TicketResult;
import com.norsato.ticket.TicketService;
import com.norsato.system.Payload;
import com.norsato.tern.UniteId;
import com.norsato.tern.cache.StringUtil;
import com.norsato.util.TimeUtils;

import java.util.Calendar;
import java.util.Date;

public class OrderPanyuEditActivity extends AbstractOrderEditActivity {

	private PanyuCoach coach;

	/**
	 * Volatile because VerifyImageTask clears it on its background thread and sets it on the UI
	 * thread, while onClick reads it.
	 */
	private volatile String verifyToken;
	private TextView countView;
	private AutoCompleteTextView mobileInput;
	private AutoCompleteTextView realNameInput;
	private AutoCompleteTextView idCardInput;
	private ImageView verifyImageView;
	private ProgressBar verifyProgress;
	private EditText verifyNumInput;
	private CheckBox saveInputCheck;
	private TextView coachInfoMore;
	private View coachIndicator;

	/**
	 * Null while no fetch runs; every start path checks this first, so at most one fetch is in
	 * flight.
	 */
	private VerifyImageTask verifyTask;
	private SubmitOrderTask submitTask;
	private TicketService ticketService;
	/**
	 * Kept so onPreExecute can recycle the previous image before loading a new one.
	 */
	private Bitmap verifyBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.order_edit);
		setPageTitle("");
		ticketService = (TicketService) serviceContainer
				.getService(TicketService.class);
		UniteId uid = (UniteId) getIntent().getSerializableExtra("unite_id");
		// The coach comes from the record cached under the passed unite id.
		coach = (PanyuCoach) serviceContainer.getRecordFor(uid);
		new CoachRefreshTask(coach).execute(new Void[0]);

		countView = (TextView) findViewById(R.id.tvCount);
		countView.setOnClickListener(this);
		mobileInput = (AutoCompleteTextView) findViewById(R.id.txtMoblie);
		realNameInput = (AutoCompleteTextView) findViewById(R.id.txtRealName);
		idCardInput = (AutoCompleteTextView) findViewById(R.id.txtIdCard);
		findViewById(R.id.btnSubmit).setOnClickListener(this);
		verifyImageView = (ImageView) findViewById(R.id.ivVerifyImage);
		verifyImageView.setOnClickListener(this);
		verifyProgress = (ProgressBar) findViewById(R.id.pbWait);
		verifyNumInput = (EditText) findViewById(R.id.txtVerifyNum);
		saveInputCheck = (CheckBox) findViewById(R.id.cbSaveInput);

		((TextView) findViewById(R.id.tvFee)).setText(coach.getFee() / 100 + "");

		findViewById(R.id.boxCoachInfo).setOnClickListener(this);
		coachIndicator = findViewById(R.id.ivIndicator);
		TextView tvSubject = (TextView) findViewById(R.id.tvSubject);
		final Date bt = coach.getDepartTime();
		int diffDays = TimeUtils.daysBetween(bt, new Date());
		tvSubject.setText(new StringBuilder(String.valueOf(coach.getStartStation())).append("-").append(coach.getDestStation()).append("(").append(GtgUtil.getDayLabel(bt, diffDays)).append(")").toString());
		
		coachInfoMore = (TextView) findViewById(R.id.tvCoachInfoMore);
		StringBuilder moreBuilder = new StringBuilder("");
		moreBuilder.append("").append(GtgUtil.formatDateTimeDefault(bt)).append('\n');
		moreBuilder.append("").append(coach.getName()).append('(').append(coach.getCarType()).append(')').append('\n');
		moreBuilder.append("").append(coach.getRemark());
		coachInfoMore.setText(moreBuilder.toString());
		
		// The history kinds 1, 2 and 3 match the codes given to saveInputHistory for id card,
		// mobile and real name.
		bindHistoryView(1, idCardInput);
		bindHistoryView(2, mobileInput);
		bindHistoryView(3, realNameInput);

		if (verifyTask == null) {
			verifyTask = new VerifyImageTask();
			verifyTask.execute(new String[0]);
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// Dialog 2 is the submit confirmation; its OK button is routed back to this onClick.
		case 2: {
			dialog = new Dialog(this, R.style.theme_mydialog);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.order_alert_dialog);

			dialog.findViewById(R.id.btnOk).setOnClickListener(this);

			dialog.setCancelable(true);
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnOk:
			dismissDialog(2);
			// Outside GMT+8, dialog 0 is shown and nothing is submitted.
			if (!TimeUtils.isGmtPlus8()) {
				showDialog(0);
				break;
			}
			// The submitTask null check stops a second request while one is running, and the input
			// is validated again before sending.
			if (submitTask == null && validateInput()) {
				String mobile = mobileInput.getText().toString();
				String realName = realNameInput.getText().toString();
				// An id card picked from history takes priority over the typed text.
				String idCard = this.selectedHistory;
				if (StringUtil.isEmpty(idCard)) 
					idCard = idCardInput.getText().toString();
				String count = countView.getText().toString();
				String verifyNum = verifyNumInput.getText().toString();

				if (saveInputCheck.isChecked()) {
					systemService.saveInputHistory(mobile, 2);
					systemService.saveInputHistory(idCard, 1);
					systemService.saveInputHistory(realName, 3);
				}

				submitTask = new SubmitOrderTask(this, "");
				// The request carries the coach id, the count parsed by StringUtil.toInt, and the
				// token of the latest verification image.
				submitTask.execute(new TicketRequest[] { new TicketRequest(coach.getUniteId().getId(),
						StringUtil.toInt(count), realName,
						mobile, idCard, verifyNum, verifyToken) });
			}
			break;
		case R.id.boxCoachInfo:
			if (coachInfoMore.getVisibility() == View.VISIBLE) {
				coachInfoMore.setVisibility(View.GONE);
				coachIndicator.setSelected(false);
			} else {
				coachInfoMore.setVisibility(View.VISIBLE);
				coachIndicator.setSelected(true);
			}
			break;
		case R.id.btnSubmit:
			if (validateInput()) {
				showDialog(2);
			}
			break;
		case R.id.tvCount:
			// Opens the count picker; onTicketCountChosen writes the chosen value into countView.
			showDialog(1001);
			break;
		case R.id.ivVerifyImage:
			// Tapping the image reloads it only when no fetch is running.
			if (verifyTask == null) {
				verifyTask = new VerifyImageTask();
				verifyTask.execute(new String[0]);
			}
			break;
		default:
			super.onClick(v);
		}
	}

	@Override
	protected final void onTicketCountChosen(String count) {
		countView.setText(count);
	}

	/**
	 * Checks run in a fixed order. The first failure toasts, focuses its field where one applies,
	 * and returns false.
	 */
	private boolean validateInput() {
		String mobile = mobileInput.getText().toString();
		String realName = realNameInput.getText().toString();
		String idCard = this.selectedHistory;
		if (StringUtil.isEmpty(idCard))
			idCard = idCardInput.getText().toString();
		String count = countView.getText().toString();
		String verifyNum = verifyNumInput.getText().toString();
		boolean valid = false;
		Calendar tn = Calendar.getInstance();
		// Departure must be more than four hours away. At 10:00, a 13:59 departure fails because
		// 14:00 is not earlier, while 14:01 passes.
		tn.add(Calendar.HOUR_OF_DAY, 4);

		if (tn.getTime().getTime() >= coach.getDepartTime().getTime()) {
			Toast.makeText(this, "\u65e0\u6cd5\u9884\u5b9a\u56db\u5c0f\u65f6\u5185\u7684\u73ed\u6b21", Toast.LENGTH_LONG).show();
		} else if (!GtgUtil.isValidPhone(mobile)) {
			Toast.makeText(this, "\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u624b\u673a\u53f7\u7801", Toast.LENGTH_LONG).show();
			mobileInput.requestFocus();
		} else if (TextUtils.isEmpty(realName)) {
			Toast.makeText(this, "", Toast.LENGTH_LONG).show();
			realNameInput.requestFocus();
		} else if (!GtgUtil.isValidIdCard(idCard)) {
			Toast.makeText(this, "", Toast.LENGTH_LONG).show();
			idCardInput.requestFocus();
		} else if (TextUtils.isEmpty(count)) {
			Toast.makeText(this, "", Toast.LENGTH_LONG).show();
			countView.requestFocus();
		} else if (TextUtils.isEmpty(verifyNum)) {
			Toast.makeText(this, "", Toast.LENGTH_LONG).show();
		} else {
			valid = true;
		}
		return valid;
	}

	final class SubmitOrderTask extends ProgressTask {

		TicketResult result;

		public SubmitOrderTask(Activity activity, String tips) {
			super(activity, tips, false);
		}

		@Override
		protected final Object doInBackground(Object... params) {
			// doInBackground reports false when addPanyuOrder returns null.
			result = ticketService.addPanyuOrder(((TicketRequest[]) params)[0]);
			return result != null;
		}

		@Override
		public final void onTaskSucceeded() {
			// Clearing submitTask first allows a new submit. State 1 opens the order detail and
			// closes this screen; any other state shows dialog 1002.
			submitTask = null;
			if (1 == result.state) {
				Intent intent = new Intent(OrderPanyuEditActivity.this,
						OrderPanyuDetailActivity.class);
				intent.putExtra("unite_id",
						((PanyuTicketOrder) result.order).getUniteId());
				startActivity(intent);
				finish();
			} else {
				showDialog(1002);
			}
		}

		@Override
		public final void onTaskFailed() {
			submitTask = null;
			// After a failed submit a new verification image is fetched, unless a fetch is already
			// running.
			if (verifyTask == null) {
				verifyTask = new VerifyImageTask();
				verifyTask.execute(new String[0]);
			}
		}
	}

	final class VerifyImageTask extends AsyncTask {

		@Override
		protected final Object doInBackground(Object... params) {
			// The old token is passed to getVerify and the field is cleared, so a submit made
			// during the fetch carries a null token.
			String oldToken = verifyToken;
			verifyToken = null;
			return systemService.getVerify(oldToken);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Payload p = (Payload) result;
			// The task field is cleared and the image re-enabled. A payload sets the new token
			// from p.name and decodes p.data; a null result shows the noverify drawable and leaves
			// the token null.
			verifyTask = null;
			verifyProgress.setVisibility(View.GONE);
			verifyImageView.setEnabled(true);
			if (p != null) {
				verifyToken = p.name;
				verifyBitmap = BitmapFactory.decodeByteArray(p.data, 0,
						p.data.length);
				verifyImageView.setImageBitmap(verifyBitmap);
			} else {
				verifyImageView.setImageBitmap(BitmapFactory.decodeResource(
						getResources(), R.drawable.noverify));
			}
		}

		@Override
		protected final void onPreExecute() {
			// The previous bitmap is detached from the view before being recycled, so the view
			// never draws a recycled bitmap.
			if (verifyBitmap != null) {
				verifyImageView.setImageBitmap(null);
				verifyBitmap.recycle();
				verifyBitmap = null;
			}
			verifyProgress.setVisibility(View.VISIBLE);
			verifyImageView.setEnabled(false);
		}
	}

}
