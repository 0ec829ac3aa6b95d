/*
 * Lists pending ticket-pickup alarms from TicketService and lets the user switch each one on or
 * off. The list is reloaded in onResume, so it is refreshed every time the screen comes back. A
 * tap on an alarm whose time has passed disables it, drops it from the list and shows a toast.
 * Otherwise the tap toggles the alarm, updates the checkmark and starts OrderAlarmService. Either
 * way the alarm is then marked dirty and flushed.
 */
package com.norsato.station.gtg.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norsato.background.OrderAlarmService;
import com.norsato.station.gtg.R;
import com.norsato.station.gtg.ui.format.GtgUtil;
import com.norsato.ticket.OrderAlarm;
import com.norsato.ticket.TicketService;

import java.util.Collections;
import java.util.List;

public class OrderAlarmActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	private TicketService ticketService;
	private ListView alarmList;
	private TextView tipsView;

	/**
	 * Starts as the empty list so getCount returns 0 before onResume first loads real alarms.
	 */
	private List alarms = Collections.EMPTY_LIST;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_alarm);
		setPageTitle("取票闹钟");
		ticketService = (TicketService) serviceContainer.getService(TicketService.class);

		tipsView = (TextView) findViewById(R.id.tvTips);
		alarmList = (ListView) findViewById(R.id.lvAlarm);
		alarmList.setAdapter(new AlarmAdapter());
		alarmList.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		// Reloaded on every resume, not only at creation; an empty result shows the tips view.
		alarms = ticketService.getPendingAlarms();
		AlarmAdapter alarmAdapter = (AlarmAdapter) alarmList.getAdapter();
		if (alarms.size() > 0) {
			alarmAdapter.notifyDataSetChanged();
			tipsView.setVisibility(View.GONE);
		} else {
			alarmAdapter.notifyDataSetInvalidated();
			tipsView.setVisibility(View.VISIBLE);
		}
		super.onResume();
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position,
			long id) {
		AlarmAdapter alarmAdapter = (AlarmAdapter) alarmList
				.getAdapter();
		OrderAlarm alarm = alarmAdapter.getAlarm(position);
		// Example: an alarm set for 10:00 that is tapped at 10:05 takes the expired branch.
		if (System.currentTimeMillis() >= alarm.getAlarmTime().getTime()) {
			alarm.setAlarming(false);
			// Removes from the same list the adapter reads, at the tapped position, then
			// refreshes.
			alarms.remove(position);
			alarmAdapter.notifyDataSetChanged();
			Toast.makeText(this, "很抱歉，订单的取票时间已过", Toast.LENGTH_LONG).show();
		} else {
			boolean isChecked = !alarm.isAlarming();
			alarm.setAlarming(isChecked);
			((CheckedTextView) view).setChecked(isChecked);
			// The service is started after every toggle, whether the alarm was switched on or off.
			startService(new Intent(this, OrderAlarmService.class));
		}
		// Both branches change the alarming flag, so the alarm is always marked dirty and flushed.
		alarm.markDirty();
		alarm.flush();
	}

	final class AlarmAdapter extends BaseAdapter {

		LayoutInflater inflater = getLayoutInflater();

		@Override
		public final Object getItem(int position) {
			return getAlarm(position);
		}

		@Override
		public final int getCount() {
			return alarms.size();
		}

		public final OrderAlarm getAlarm(int position) {
			return (OrderAlarm) alarms.get(position);
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final View getView(int position, View convertView,
				ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = inflater.inflate(R.layout.order_alarm_item, null);
			}
			// The inflated row's root is itself the CheckedTextView, so no holder is needed.
			CheckedTextView textView = (CheckedTextView) view;

			OrderAlarm alarm = getAlarm(position);
			textView.setText(GtgUtil.formatDateTimeDefault(alarm.getAlarmTime()));
			// Set from the model on every bind, because a recycled row still carries the previous
			// alarm's check state.
			textView.setChecked(alarm.isAlarming());

			return view;
		}
	}
}
