/*
 * Start screen: its buttons open the ticket search, order search, station and group profile pages,
 * the scanner and a contact menu, and onCreate starts PushService and a background update check.
 * Ticket, order and station pages are opened through MainActivity with the page's simple class
 * name as the index extra. Dialogs are chosen by id in onCreateDialog: 4 the contact menu, 1 a
 * station phone list, 2 the update prompt, 3 the exit confirmation reached from the back key. The
 * update check stores the server's address in updateUrl before dialog 2 reads it, and stations is
 * reloaded on each resume for StationAdapter.
 */
package com.norsato.station.gtg.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.norsato.GTGApplication;
import com.norsato.background.PushService;
import com.norsato.station.gtg.R;
import com.norsato.station.gtg.ui.format.GtgUtil;
import com.norsato.tern.cache.StringUtil;
import com.norsato.ticket.BookStation;
import com.norsato.ticket.TicketService;

import java.util.List;

public class HomeActivity extends BaseActivity {

	private View scanButton;
	/**
	 * Written by UpdateCheckTask on its background thread and read when dialog 2 is built; null
	 * means no update address.
	 */
	String updateUrl;
	private List stations;
	private LayoutInflater inflater;
	private long lastScanTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.home);

		this.stations = ((TicketService) this.serviceContainer
				.getService(TicketService.class)).listStations();

		this.inflater = this.getLayoutInflater();

		findViewById(R.id.btnGroupProfile).setOnClickListener(this);
		findViewById(R.id.btnContactUs).setOnClickListener(this);
		findViewById(R.id.btnBuyTicket).setOnClickListener(this);
		findViewById(R.id.btnSearchOrder).setOnClickListener(this);
		this.scanButton = findViewById(R.id.btnScaner);
		this.scanButton.setOnClickListener(this);

		findViewById(R.id.btnStationIntro).setOnClickListener(this);

		this.startService(new Intent(this, PushService.class));

		new UpdateCheckTask().execute();
	}

	@Override
	protected void onResume() {
		// Reloaded so the station list dialog reflects the current stations when the activity
		// returns to the front.
		this.stations = ((TicketService) this.serviceContainer
				.getService(TicketService.class)).listStations();

		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnGroupProfile:
			Intent intent = new Intent(this, GroupProfileActivity.class);
			startActivity(intent);
			break;
		case R.id.btnBuyTicket:
			openPage(CoachSearchActivity.class.getSimpleName());
			break;
		case R.id.btnSearchOrder:
			openPage(OrderSearchActivity.class.getSimpleName());
			break;
		case R.id.btnScaner:
			// Taps within 3000 ms of the last accepted one are dropped, and the early return also
			// skips super.onClick; for example, a tap 1200 ms after the last opens nothing.
			if (System.currentTimeMillis() - lastScanTime >= 3000) {
				this.lastScanTime = System.currentTimeMillis();
				Intent scanIntent = new Intent(this, ScanActivity.class);
				startActivity(scanIntent);
				break;
			} else {
				return;
			}
		case R.id.btnStationIntro:
			openPage(StationActivity.class.getSimpleName());
			break;
		case R.id.btnContactUs:
			this.showDialog(4);
			break;
		}

		// Every other case, including ids not listed, also reaches the base class handler.
		super.onClick(v);
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;
		
		if (4 == id) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			ArrayAdapter adapter = new ArrayAdapter(this, R.layout.spinner_item);
			adapter.add("疑难解答");
			adapter.add("咨询热线");
			builder.setTitle("请选择").setAdapter(adapter,
					new HomeMenuListener(this));
			AlertDialog alert = builder.create();
			alert.setCanceledOnTouchOutside(true);
			dialog = alert;
		} else if (1 == id) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			StationAdapter adapter = new StationAdapter();
			// The listener receives the adapter, which maps a chosen row to its BookStation.
			builder.setAdapter(adapter,
					new StationSelectListener(this, adapter));
			AlertDialog alert = builder.create();
			alert.setCanceledOnTouchOutside(true);
			alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog = alert;
		} else if (2 == id) {
			// With no update address no dialog is built and null is returned.
			if (this.updateUrl != null) {

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				Uri uri = Uri.parse(updateUrl);
				// Version and change log are read from query parameters of the update address;
				// e.g. version 2.1 produces the message line v2.1, and a non-empty content adds a
				// change-log section after a tab.
				String version = GtgUtil.getQueryParameter(uri, "version");
				String content = GtgUtil.getQueryParameter(uri, "content");

				StringBuilder sb = new StringBuilder();

				if (version != null && version.length() > 0) {
					sb.append("v").append(version);
				}

				if (content != null && content.length() > 0) {
					sb.append("\t更新日志：\n").append(content);
				}

				builder.setTitle("有新的版本，是否更新？")
						.setPositiveButton("是", new UpdateOpenListener(this))
						.setNegativeButton("否", null).setCancelable(false);

				if (sb.length() > 0) {
					builder.setMessage(sb.toString());
				}
				dialog = builder.create();
			}
		} else if (3 == id) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			CheckBox checkBox = new CheckBox(this);

			checkBox.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			checkBox.setPadding(60, 8, 0, 8);
			checkBox.setText("接受离线站场消息");
			// Checked by default, so confirming keeps offline station messages unless unticked;
			// CheckBoxDialogListener receives the box to read its state.
			checkBox.setChecked(true);

			builder.setView(checkBox);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setTitle("确认退出");
			builder.setPositiveButton(R.string.ok, new CheckBoxDialogListener(
					this, checkBox));
			builder.setNegativeButton(R.string.cancel, null);

			dialog = builder.create();
		} else {
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public boolean onKeyDown(int key, KeyEvent event) {
		boolean result;
		// Only the first back key event opens the exit confirmation and is consumed; repeats from
		// a held key go to the base class.
		if ((KeyEvent.KEYCODE_BACK == event.getKeyCode())
				&& (event.getRepeatCount() == 0)) {
			showDialog(3);
			result = true;
		} else {
			result = super.onKeyDown(key, event);
		}

		return result;

	}

	/**
	 * Quits the application; the push service keeps running (with option
	 * false) only when offline station messages are accepted.
	 */
	static void exitApp(HomeActivity activity, boolean receiveMessages) {
		if (!receiveMessages) {
			activity.stopService(new Intent(activity, PushService.class));
		} else {
			activity.startService(new Intent(activity, PushService.class)
					.putExtra("option", false));
		}
		((GTGApplication) activity.getApplication()).quit();
		activity.finish();
	}

	private void openPage(String pageName) {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("index", pageName);
		startActivity(intent);
	}

	final class StationAdapter extends BaseAdapter {

		@Override
		public final int getCount() {
			return HomeActivity.this.stations.size();
		}

		@Override
		public final Object getItem(int index) {
			return this.getStation(index);
		}

		public final BookStation getStation(int index) {
			return (BookStation) HomeActivity.this.stations.get(index);
		}

		@Override
		public final long getItemId(int index) {
			return index;
		}

		@Override
		public final View getView(int position, View convertView,
				ViewGroup parent) {

			// A fresh row is inflated for every position instead of reusing convertView.
			convertView = HomeActivity.this.inflater.inflate(
					R.layout.phone_item, null);

			TextView nameView = (TextView) convertView
					.findViewById(R.id.tvName);
			TextView phoneView = (TextView) convertView
					.findViewById(R.id.tvPhone);

			BookStation station = this.getStation(position);

			nameView.setText(station.getName());
			// ASCII and full-width commas both become line breaks, so each number in a
			// comma-separated telephone field shows on its own line.
			phoneView.setText(StringUtil
					.toString(station.getTelephone()).replace(',', '\n').replace(
							'，', '\n'));
			return convertView;
		}
	}

	final class UpdateCheckTask extends AsyncTask {

		@Override
		protected final Object doInBackground(Object... args) {

			HomeActivity.this.updateUrl = systemService.getNewVersion();
			if (updateUrl != null && updateUrl.indexOf("http://") == 0) {
				return Boolean.valueOf(true);
			} else {
				return Boolean.valueOf(false);
			}
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean hasUpdate = (Boolean) result;
			// The prompt is skipped if the activity is already finishing.
			if (hasUpdate && !isFinishing()) {
				showDialog(2);
			}

			super.onPostExecute(result);
		}

	}
}
