/*
 * Shows a fixed list of four entries: the first three start activities and the last opens managed
 * dialog 1, a list of every station with its name and phone numbers. The station list is fetched
 * once in onCreate and read by the inner adapter, which builds rows with the inflater also kept
 * from onCreate, so both fields must be set before the dialog is built.
 */
package com.norsato.station.gtg.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.station.gtg.R;
import com.norsato.tern.cache.StringUtil;
import com.norsato.ticket.BookStation;
import com.norsato.ticket.TicketService;

import java.util.List;

/**
 * Menu page of MainActivity: pickup alarms, feedback, the update check and the station phones
 * (dialog 1).
 */
public class MenuActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * Order matters: onItemClick switches on these positions, so reordering the entries needs
	 * matching changes to the cases.
	 */
	private static final String[] ENTRIES = { "取票闹钟", "反馈", "检查更新", "咨询热线" };

	private List stations;
	private LayoutInflater inflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		stations = ((TicketService) serviceContainer.getService(TicketService.class)).listStations();
		inflater = getLayoutInflater();
		ListView listView = new ListView(this);
		listView.setAdapter(new ArrayAdapter(this, R.layout.spinner_item, ENTRIES));
		listView.setOnItemClickListener(this);
		setContentView(listView);
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		switch (position) {
		case 0:
			startActivity(new Intent(this, OrderAlarmActivity.class));
			break;
		case 1:
			startActivity(new Intent(this, FeedbackActivity.class));
			break;
		case 2:
			startActivity(new Intent(this, UpdateActivity.class));
			break;
		// Any position other than 0 to 2, that is the fourth entry, opens the station dialog.
		default:
			showDialog(1);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are built once per id and then reused, so this adapter and the station
		// list it reads last for the life of the activity.
		if (id != 1) {
			return super.onCreateDialog(id);
		}
		StationAdapter adapter = new StationAdapter();
		AlertDialog alert = new AlertDialog.Builder(this).setAdapter(adapter,
				new MenuStationSelectListener(this, adapter)).create();
		alert.setCanceledOnTouchOutside(true);
		return alert;
	}

	final class StationAdapter extends BaseAdapter {

		@Override
		public final int getCount() {
			return stations.size();
		}

		@Override
		public final Object getItem(int index) {
			return getStation(index);
		}

		public final BookStation getStation(int index) {
			return (BookStation) stations.get(index);
		}

		@Override
		public final long getItemId(int index) {
			// The row position serves as the id.
			return index;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call; convertView is not reused.
			View item = inflater.inflate(R.layout.phone_item, null);
			// Both ASCII and full-width commas in the phone text become line breaks, so "a,b"
			// shows as two lines, one number per line.
			BookStation station = getStation(position);
			((TextView) item.findViewById(R.id.tvName)).setText(station.getName());
			((TextView) item.findViewById(R.id.tvPhone)).setText(StringUtil.toString(station.getTelephone())
					.replace(',', '\n').replace('，', '\n'));
			return item;
		}
	}
}
