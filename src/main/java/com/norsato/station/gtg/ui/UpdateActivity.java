/*
 * Finds and downloads an app update, then offers to install it. When started with a download URL
 * it skips the check and goes straight to downloading; otherwise CheckUpdateTask asks the store,
 * and dialog 1 offers the update. initViews binds DownloadService, whose binder starts the
 * download once connected and reports failure, progress and completion back here. Completion
 * stores the file path and opens install dialog 2. The callback is detached in onPause and
 * re-attached in onResume, where the download is restarted.
 */
package com.norsato.station.gtg.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norsato.background.DownloadService;
import com.norsato.station.gtg.R;
import com.norsato.station.gtg.ui.format.GtgUtil;
import com.norsato.system.StationStore;

public class UpdateActivity extends BaseActivity implements ServiceConnection, View.OnClickListener,
		DownloadService.DownloadCallback {

	private DownloadService.DownloadBinder downloadBinder;

	private Button sendButton;

	private String updateUrl;

	/**
	 * Path of the finished download. It is set only in onDownloadComplete, just before install
	 * dialog 2 is shown.
	 */
	String downloadedPath;

	private StationStore dataService;

	private Button retryButton;

	private ProgressBar progressBar;

	private Button cancelButton;

	private String newVersion;

	private TextView tipsText;

	private boolean bound;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.update);

		dataService = (StationStore) serviceContainer.getService(StationStore.class);

		updateUrl = getIntent().getStringExtra("object");
		// onSaveInstanceState stores the URL only while a binder is held. A recreated screen
		// therefore returns to the download instead of checking again.
		if (updateUrl == null && savedInstanceState != null) {
			updateUrl = savedInstanceState.getString("object");
		}
		if (updateUrl != null && updateUrl.indexOf("http://") == 0) {
			newVersion = GtgUtil.getQueryParam(updateUrl, "version");
			initViews();
		} else {
			new CheckUpdateTask(this, "检查中...").execute();
		}
	}

	final class CheckUpdateTask extends ProgressTask {

		public CheckUpdateTask(final Activity activity, final String message) {
			super(activity, message);
		}

		@Override
		protected final Object doInBackground(final Object... objects) {
			// The store's answer overwrites updateUrl. Null fails the task, and a non-URL answer
			// is treated as "already latest".
			updateUrl = dataService.getNewVersion();
			return updateUrl != null;
		}

		@Override
		public final void onTaskFailed() {
		}

		@Override
		public final void onTaskSucceeded() {
			if (updateUrl.indexOf("http://") == 0) {
				showDialog(1); // 检查到最新版本，是否更新
			} else {
				Toast.makeText(UpdateActivity.this, "已是最新版本", Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}

	@Override
	protected void onResume() {
		// A binder here means the service connected earlier, so returning to the screen
		// re-attaches the callback and calls startDownload again. On the first start the binder is
		// still null, and onServiceConnected starts the download instead.
		if (downloadBinder != null) {
			showCancelButton();
			downloadBinder.setCallback(this);
			downloadBinder.startDownload(updateUrl, newVersion);
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Detaching the callback keeps download events from touching views while the screen is
		// paused.
		if (downloadBinder != null) {
			downloadBinder.setCallback(null);
		}
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		if (R.id.btnCancel == id) {
			finish();
		} else if (R.id.btnTryAgain == id) { // 重试
			// Restarts the download through the existing binder and swaps the retry button back to
			// cancel.
			downloadBinder.startDownload(updateUrl, newVersion);
			tipsText.setText("正在下载，请不要离开本页面");
			showCancelButton();
		} else if (R.id.btnSend == id) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)));
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Dialog dialog;
		switch (id) {
		case 1:
			// Android creates a managed dialog once per id and then reuses it, so the version and
			// changelog are read from the URL only the first time it is shown.
			final Uri uri = Uri.parse(updateUrl);
			newVersion = GtgUtil.getQueryParameter(uri, "version");
			final String content = GtgUtil.getQueryParameter(uri, "content");
			final StringBuilder message = new StringBuilder();
			// With version=2.1 and content=fixes, the message reads v2.1, then a tab, the
			// changelog label, a newline and fixes. If both are missing, the dialog shows only its
			// title.
			if (newVersion != null && newVersion.length() > 0) {
				message.append("v").append(newVersion);
			}
			if (content != null && content.length() > 0) {
				message.append("\t更新日志：\n").append(content);
			}
			// The dialog is not cancelable, so the user must answer. Answering no only closes it
			// and leaves the screen open.
			builder.setTitle("有新的版本，是否更新？").setPositiveButton("是",
					new UpdateDialogListener(this)).setNegativeButton("否", null).setCancelable(false);
			if (message.length() > 0) {
				builder.setMessage(message.toString());
			}
			dialog = builder.create();
			break;
		case 2:
			builder.setTitle("安装").setMessage("是否现在安装" + "v" + newVersion);
			builder.setPositiveButton("是", new InstallDialogListener(this));
			builder.setNegativeButton("否", null);
			dialog = builder.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	final void initViews() {
		// bound records whether binding succeeded, so onDestroy unbinds only what was actually
		// bound.
		bound = bindService(new Intent(this, DownloadService.class), this, Context.BIND_AUTO_CREATE);

		findViewById(R.id.controlView).setVisibility(View.VISIBLE);

		progressBar = (ProgressBar) findViewById(R.id.pbDownload);

		cancelButton = ((Button) findViewById(R.id.btnCancel));
		cancelButton.setOnClickListener(this);

		retryButton = (Button) findViewById(R.id.btnTryAgain);
		retryButton.setOnClickListener(this);

		sendButton = ((Button) findViewById(R.id.btnSend));
		sendButton.setOnClickListener(this);

		tipsText = (TextView) findViewById(R.id.tvTips);
	}

	private void showCancelButton() {
		cancelButton.setVisibility(View.VISIBLE);
		retryButton.setVisibility(View.GONE);
	}

	private void showRetryButton() {
		retryButton.setVisibility(View.VISIBLE);
		cancelButton.setVisibility(View.GONE);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The first connection stores the binder and starts downloading at once, using the URL and
		// version worked out earlier.
		downloadBinder = (DownloadService.DownloadBinder) service;
		downloadBinder.setCallback(this);
		downloadBinder.startDownload(updateUrl, newVersion);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		downloadBinder = null;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (downloadBinder != null) {
			outState.putString("object", updateUrl);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		if (bound) {
			unbindService(this);
			downloadBinder = null;
		}
		super.onDestroy();
	}

	@Override
	public final void onDownloadFailed() {
		Toast.makeText(this, "网络错误", Toast.LENGTH_LONG).show();
		tipsText.setText("网络错误");
		showRetryButton();
	}

	@Override
	public final void onStorageUnavailable() {
		Toast.makeText(this, "sdcard无法读写，请检查", Toast.LENGTH_LONG).show();
		tipsText.setText("sdcard无法读写，请检查");
		showRetryButton();
	}

	@Override
	public final void onProgress(int percent) {
		progressBar.setProgress(percent);
	}

	@Override
	public final void onDownloadComplete(String path) {
		tipsText.setText("下载完成");
		// Progress is set to full on completion, whatever percent was reported last.
		progressBar.setProgress(100);
		downloadedPath = path;
		showDialog(2);
	}
}
