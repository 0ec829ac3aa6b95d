/*
 * Feedback form that checks the email and message, then sends both through systemService in a
 * background SubmitTask and closes the screen on success.
 */
package com.norsato.station.gtg.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.norsato.station.gtg.R;
import com.norsato.station.gtg.ui.format.GtgUtil;

public class FeedbackActivity extends BaseActivity implements
		android.view.View.OnClickListener {

	private EditText emailInput;
	private EditText contentInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		setPageTitle("反馈");

		this.emailInput = (EditText) findViewById(R.id.txtEmail);
		this.contentInput = ((EditText) findViewById(R.id.txtContent));
		findViewById(R.id.btnSend).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.btnSend:

			String email = this.emailInput.getText().toString();

			if (TextUtils.isEmpty(email) || !GtgUtil.isValidEmail(email)) {
				// The invalid address is selected in full so that typing replaces it.
				this.emailInput.setSelection(0, email.length());
				this.emailInput.requestFocus();

				Toast.makeText(this, "请输入正确的邮箱地址", Toast.LENGTH_LONG).show();
			} else {
				// Content is trimmed, so whitespace-only text counts as empty.
				String content = this.contentInput.getText().toString().trim();

				if (TextUtils.isEmpty(content)) {
					this.contentInput.requestFocus();

					Toast.makeText(this, "请输入反馈内容", Toast.LENGTH_LONG).show();
				} else {
					// The String array becomes the varargs params array, which is why
					// doInBackground can cast params back to String[]: index 0 holds the email,
					// index 1 the content.
					new SubmitTask(this, "发送中...").execute(new String[] {
							email, content });
				}
			}

			break;

		default:
			super.onClick(v);
			break;
		}
	}

	private final class SubmitTask extends ProgressTask {	
		public SubmitTask(Activity activity, String message) {
			super(activity, message);
		}

		@Override
		protected final void onTaskSucceeded() {

			Toast.makeText(FeedbackActivity.this, "我们已收到您的反馈，感谢您的支持！",
					Toast.LENGTH_LONG).show();

			FeedbackActivity.this.finish();
		}

		@Override
		protected final void onTaskFailed() {
		}

		@Override
		protected final Object doInBackground(Object... params) {
			String[] args = (String[])params;	
			
			return FeedbackActivity.this.systemService.sendFeedback(args[0],
					args[1]);
		}
	}
}
