/*
 * Shows the list of spreads from the station store, with a banner when an unread own message with
 * an author exists. Each resume runs LoadTask: its background step scans local messages for the
 * first one that qualifies, then fetches the spreads. Its UI step then picks between the empty tip
 * and the list, and toggles the banner and the edit button. The two fields hasUnreadMessage and
 * spreads carry results from the background step to the UI step. Tapping an unpublished row marks
 * it published, persists it and broadcasts a count change of -1 before opening the detail screen
 * with the spread's unite id.
 */
package com.norsato.station.gtg.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.station.gtg.R;
import com.norsato.station.gtg.ui.format.GtgUtil;
import com.norsato.system.StationMessage;
import com.norsato.system.StationSpread;
import com.norsato.system.StationStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class SpreadActivity extends BaseActivity implements AdapterView.OnItemClickListener, MainActivity.IntentHandler {

	private StationStore messageStore;
	private ListView listView;
	private SpreadAdapter adapter;
	
	private View messageView;
	private View emptyTips;
	private Button editButton;
	/**
	 * Captured once in onCreate, so every row formats its expire time against this moment rather
	 * than the current time at redraw.
	 */
	private Date currentTime;
	/**
	 * Starts as an empty list so size() can be called before the first load finishes; each
	 * LoadTask replaces it.
	 */
	private List spreads = Collections.emptyList();
	/**
	 * Written by LoadTask's background step and read in its onPostExecute on the UI thread.
	 */
	private boolean hasUnreadMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spread);
		
		setPageTitle("最新消息");
		messageStore = (StationStore) serviceContainer.getService(StationStore.class);
		currentTime = new Date();
		listView = (ListView) findViewById(R.id.lvSpread);
		adapter = new SpreadAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		messageView = findViewById(R.id.viewMessage);
		// The activity is the click listener for the banner and the edit button; onClick
		// dispatches by view id and hands any other id to the base class.
		messageView.setOnClickListener(this);
		this.emptyTips=findViewById(R.id.tvTips);
		editButton=(Button) findViewById(R.id.btnEdit);
		editButton.setOnClickListener(this);
	}

	@Override
	public final void handleIntent(Intent intent) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every resume, so the banner and list are recomputed when returning from the
		// message, edit or detail screens.
		new LoadTask().execute();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.viewMessage:
			// Hides the banner right away; the next resume's load decides again whether it should
			// show.
			messageView.setVisibility(View.GONE);
			startActivity(new Intent(this, MessageActivity.class));
			break;
		case R.id.btnEdit:
			startActivity(new Intent(this, SpreadEditActivity.class));
			break;
		 default: super.onClick(view);
		}
	}
	
	@Override
	public void onItemClick(AdapterView parent, View view,
			int position, long id) {
		StationSpread spread = (StationSpread) adapter.getItem(position);
		// Only the first open of an unpublished spread changes its state and sends the broadcast,
		// so each spread lowers the count by one at most once from this screen.
		if (!spread.isPublished()) {
			spread.setPublished(true);
			spread.updateTimestamp();
			spread.flush();
			sendBroadcast(new Intent("gtg.update_spread_count").putExtra("object", -1));
		}
		startActivity(new Intent(this, SpreadDetailActivity.class).putExtra("unite_id", spread.getUniteId()));
	}

	final class ItemHolder {
		ImageView iconView;
		TextView titleView;
		TextView authorView;
	}

	private final class SpreadAdapter extends BaseAdapter {

		/**
		 * Created with the adapter in onCreate, after setContentView.
		 */
		LayoutInflater inflater = getLayoutInflater();
		List items = Collections.emptyList();

		/**
		 * A null list is ignored and the previous items stay shown.
		 */
		public final void setItems(List value) {
			if (value != null) {
				this.items = value;
				notifyDataSetChanged();
			}
		}

		@Override
		public final Object getItem(int position) {
			return getSpread(position);
		}

		@Override
		public final int getCount() {
			return items.size();
		}

		@Override
		public final long getItemId(int position) {
			// Ids are positions, not record ids.
			return position;
		}

		@Override
		public final View getView(int position, View view, ViewGroup parent) {
			ItemHolder holder;
			if (view == null) {
				view = inflater.inflate(R.layout.spread_item, null);
				holder = new ItemHolder();
				holder.iconView = (ImageView) view
						.findViewById(R.id.spread_item_icon);
				holder.titleView = (TextView) view.findViewById(R.id.tvTitle);
				holder.authorView = (TextView) view.findViewById(R.id.tvAuthor);
				view.setTag(holder);
			} else {
				holder = (ItemHolder) view.getTag();
			}
			StationSpread spread = getSpread(position);
			// The icon is enabled only while the spread is unpublished, so its enabled state marks
			// unread rows.
			holder.iconView.setEnabled(!spread.isPublished());
			holder.titleView.setText(spread.getSubject());
			// Shows the title, two spaces, then the expire time formatted relative to currentTime.
			holder.authorView.setText(spread.getTitle() + "  "
					+ GtgUtil.formatDateSmart(spread.getExpireTime(),
							currentTime));
			return view;
		}

		private final StationSpread getSpread(int position) {
			return (StationSpread) items.get(position);
		}
	}

	/**
	 * Raw AsyncTask with no parameters; the result is always null and unused.
	 */
	private final class LoadTask extends AsyncTask {
		
		@Override
		protected final void onPreExecute() {
			// Hidden while loading; onPostExecute shows it again only when spreads were found.
			editButton.setVisibility(View.GONE);
		}

		@Override
		protected final Object doInBackground(Object... params) {
			// Reset first so a true value from an earlier load cannot outlive a scan that finds
			// nothing.
			hasUnreadMessage = false;
			List list = messageStore.listLocalMessages();
			for (int i = 0; i < list.size(); i++) {
				StationMessage message = (StationMessage) list.get(i);
				// The order of the conditions matters: isOwnMessage runs only for unread
				// messages, and after one message qualifies the break stops later messages from
				// reaching it.
				if (!message.isRead()
						&& messageStore.isOwnMessage(message)
						&& !TextUtils.isEmpty(message.getAuthor())) {
					hasUnreadMessage = true;
					break;
				}
			}
			// Assigned on the background thread; onPostExecute reads it only after this method has
			// returned.
			spreads = messageStore.listSpreads();
			return null;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Skips every view update once the task is cancelled or the activity is finishing or
			// destroyed.
			if (this.isCancelled() || isFinishing() || isFinishingOrDestroyed())
				return;
			
			// Empty case: no spreads and no qualifying message, so the tip shows, the banner hides
			// and the adapter is cleared.
			if (spreads.size() == 0 && !hasUnreadMessage) {
				emptyTips.setVisibility(View.VISIBLE);
				messageView.setVisibility(View.GONE);
				adapter.setItems(new ArrayList<StationSpread>());
				editButton.setVisibility(spreads.size() > 0 ? View.VISIBLE: View.GONE);
				return;
			}
			
			// Reached when there are spreads, or an unread message with no spreads; in the latter
			// case the list is set to the empty spreads and only the banner shows.
			emptyTips.setVisibility(View.GONE);
			if (hasUnreadMessage) {
				messageView.setVisibility(View.VISIBLE);
			} else {
				messageView.setVisibility(View.GONE);
			}
			editButton.setVisibility(spreads.size() > 0 ? View.VISIBLE
					: View.GONE);
			adapter.setItems(spreads);
		}
	}

}
