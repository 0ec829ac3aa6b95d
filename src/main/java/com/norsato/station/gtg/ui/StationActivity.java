/*
 * Lists stations from the ticket service, each wrapped in an entry that holds its distance from
 * the device. On resume a PollTask is started for a location fix if none is pending, and onPause
 * cancels it. When a fix arrives, onResult measures the distance to every station, sorts the
 * entries nearest first and redraws. Rows show the distance only once a fix exists. Tapping a row
 * opens the station intro with that station's unite id.
 */
package com.norsato.station.gtg.ui;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.GTGApplication;
import com.norsato.location.LocationFix;
import com.norsato.station.gtg.R;
import com.norsato.station.gtg.ui.format.PollTask;
import com.norsato.ticket.BookStation;
import com.norsato.ticket.TicketService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 车站列表
 */
public class StationActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, MainActivity.IntentHandler, PollTask.ResultCallback {

	private ListView listView;
	/**
	 * StationEntry objects built once in onCreate; each fix sorts this list in place.
	 */
	private List stations;
	private LayoutInflater inflater;
	private TicketService ticketService;

	/**
	 * Non-null while a poll is pending; cleared on result or pause, so the next resume starts a
	 * new one.
	 */
	private PollTask locationTask;
	/**
	 * Null until the first non-null fix; getView shows no distance until then.
	 */
	private LocationFix currentLocation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.station);

		ticketService = (TicketService) serviceContainer
				.getService(TicketService.class);
		List list = ticketService.listStations();
		// Sized to the station count so adding the entries never grows the list.
		stations = new ArrayList(list.size());
		for (Object item : list) {
			StationEntry entry = new StationEntry((BookStation) item);
			stations.add(entry);
		}

		setPageTitle("车站列表");
		inflater = getLayoutInflater();
		listView = (ListView) findViewById(R.id.lvStation);
		listView.setAdapter(new StationAdapter());
		listView.setOnItemClickListener(this);
	}
	
	@Override
	public final void handleIntent(Intent intent) {
	}
	
	@Override
	protected void onResume() {
		// The guard keeps a second poll from starting while one is still pending.
		if (locationTask == null) {
			locationTask = new PollTask(((GTGApplication) getApplication()).getLocationTracker(), this);
			locationTask.useShortWait();
			locationTask.execute();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (locationTask != null) {
			locationTask.cancel();
			locationTask = null;
		}
		super.onPause();
	}

	@Override
	public final void onResult(LocationFix location) {
		// Cleared first, so a later resume can poll again even when this result is null.
		locationTask = null;
		if (location == null) {
			return;
		}
		currentLocation = location;
		for (Object item : stations) {
			StationEntry entry = (StationEntry) item;
			BookStation station = entry.station;
			// Location.distanceBetween writes the distance in meters into results[0].
			float[] results = new float[1];
			Location.distanceBetween(currentLocation.latitude,
					currentLocation.longitude, station.getPoint().getLatitude(),
					station.getPoint().getLongitude(), results);
			// Truncated to whole meters, e.g. 1234.7 becomes 1234.
			entry.distance = (int) results[0];
		}
		//距离短的在前
		Collections.sort(stations);
		((StationAdapter) listView.getAdapter()).notifyDataSetChanged();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position,
			long id) {
		// 进入站点介绍页面
		startActivity(new Intent(this, StationIntroActivity.class).putExtra(
				"unite_id", ((StationAdapter) parent.getAdapter())
						.getEntry(position).station.getUniteId()));
	}

	private final class StationEntry implements Comparable {
		BookStation station;
		int distance;

		StationEntry(BookStation station) {
			this.station = station;
		}

		@Override
		public final int compareTo(Object o) {
			StationEntry that = (StationEntry) o;
			// Orders by ascending distance: 300 against 1500 gives -1200, so the 300 m station
			// sorts first.
			return this.distance - that.distance;
		}
	}

	private final class StationAdapter extends BaseAdapter {

		@Override
		public final Object getItem(int position) {
			return getEntry(position);
		}

		@Override
		public final int getCount() {
			return stations.size();
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final View getView(int position, View view, ViewGroup parent) {
			StationItemHolder holder;
			if (view == null) {
				view = inflater.inflate(R.layout.station_item, parent, false);
				holder = new StationItemHolder();
				holder.nameView = (TextView) view.findViewById(R.id.tvName);
				holder.distanceView = (TextView) view
						.findViewById(R.id.tvDistance);
				view.setTag(holder);
			} else {
				holder = (StationItemHolder) view.getTag();
			}
			StationEntry entry = getEntry(position);
			holder.nameView.setText(entry.station.getName());
			String distance = null;
			if (currentLocation != null) {
				// Under 1000 the meter value is shown as is; up to 99999 it is divided by 1000
				// with integer division, so 12345 shows as 12; from 100000 upward a fixed label is
				// shown.
				if (entry.distance < 1000) {
					distance = entry.distance + "米";
				} else if (entry.distance < 100000) {
					distance = (entry.distance / 1000) + "千米";
				} else {
					distance = ">99千米";
				}
			}
			// Stays null, and so blank, until a location fix exists.
			holder.distanceView.setText(distance);
			return view;
		}

		public final StationEntry getEntry(int position) {
			return (StationEntry) stations.get(position);
		}
	}

	private final class StationItemHolder {
		TextView nameView;
		TextView distanceView;
	}
}
