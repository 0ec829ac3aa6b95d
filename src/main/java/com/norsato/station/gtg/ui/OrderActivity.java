/*
 * Shows the user's ticket orders in a list that is loaded in the background from
 * TicketService.searchOrders, keyed by the "object" intent extra. onCreate wires the adapter and
 * the two filter buttons, then starts a LoadOrdersTask. Each button reruns the load, and an extra
 * second parameter switches the search to invalid orders. The task saves its result when it
 * finishes and then publishes it into the shared orders field that OrderAdapter reads, showing the
 * tips view when nothing came back. Tapping a row opens a screen chosen from the order's runtime
 * class, passing the order's unite id.
 */
package com.norsato.station.gtg.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.station.gtg.R;
import com.norsato.station.gtg.ui.format.GtgUtil;
import com.norsato.ticket.AbstractCoach;
import com.norsato.ticket.AbstractOrder;
import com.norsato.ticket.TicketService;

import java.util.List;

public class OrderActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	private TicketService ticketService;

	private ListView orderList;
	private TextView tipsView;
	private Button validButton;
	private Button invalidButton;

	/**
	 * Written by LoadOrdersTask and read by OrderAdapter; it stays null until the first load, and
	 * getCount treats null as zero rows.
	 */
	private List orders;
	/**
	 * Read once from the starting intent and reused for every reload, so switching tabs always
	 * searches the same key.
	 */
	private String queryKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order);
		setPageTitle("我的订单");
		ticketService = (TicketService) serviceContainer.getService(TicketService.class);
		orderList = (ListView) findViewById(R.id.lvOrder);

		OrderAdapter adapter = new OrderAdapter();
		orderList.setAdapter(adapter);
		orderList.setOnItemClickListener(this);

		tipsView = (TextView) findViewById(R.id.tvTips);
		validButton = (Button) findViewById(R.id.btnValidOrder);
		validButton.setOnClickListener(this);
		invalidButton = (Button) findViewById(R.id.btnInvalidOrder);
		invalidButton.setOnClickListener(this);

		queryKey = getIntent().getStringExtra("object");
		// The first load passes one parameter, so params.length > 1 is false and valid orders are
		// requested.
		new LoadOrdersTask(this, "查询中...").execute(new String[] { queryKey });
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Highlights the chosen tab in red, resets the other to white, then reloads.
		case R.id.btnValidOrder:
			validButton.setTextColor(getResources().getColorStateList(
					R.color.red_text));
			invalidButton.setTextColor(Color.WHITE);
			new LoadOrdersTask(this, "查询中...").execute(new String[] { queryKey });
			break;
		case R.id.btnInvalidOrder:
			invalidButton.setTextColor(getResources().getColorStateList(
					R.color.red_text));
			validButton.setTextColor(Color.WHITE);
			// Only the array length matters: a second element makes params.length > 1 true, so any
			// value would select invalid orders.
			new LoadOrdersTask(this, "查询中...").execute(new String[] { queryKey,
					"true" });
			break;
		default:
			super.onClick(v);
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position,
			long id) {
		AbstractOrder order = ((OrderAdapter) parent.getAdapter())
				.getOrder(position);
		// The target screen depends on the concrete order class; the unite id extra is what the
		// detail screen reads back with getSerializableExtra.
		Class editActivity = GtgUtil.getEditActivity(order.getClass());
		Intent intent = new Intent(this, editActivity);
		intent.putExtra("unite_id", order.getUniteId());
		startActivity(intent);
	}

	final class LoadOrdersTask extends ProgressTask {

		List result;

		public LoadOrdersTask(Activity activity, String message) {
			super(activity, message);
		}

		@Override
		protected final Object doInBackground(Object... args) {
			String[] params = (String[]) args;
			// a second parameter asks for the invalid orders
			result = ticketService.searchOrders(params[0], params.length > 1);
			return true;
		}

		@Override
		public final void onTaskSucceeded() {
			OrderAdapter adapter = (OrderAdapter) orderList.getAdapter();
			// The field is replaced before notifying so the adapter reads the new list. A null or
			// empty result shows the tips view and invalidates the list instead of refreshing it.
			orders = result;
			if (result != null && result.size() > 0) {
				tipsView.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
			} else {
				tipsView.setVisibility(View.VISIBLE);
				adapter.notifyDataSetInvalidated();
			}
		}
	}

	final class OrderAdapter extends BaseAdapter {

		/**
		 * Taken from the enclosing activity when the adapter is constructed in onCreate.
		 */
		LayoutInflater inflater = getLayoutInflater();

		@Override
		public final Object getItem(int position) {
			return getOrder(position);
		}

		@Override
		public final int getCount() {
			return orders == null ? 0 : orders.size();
		}

		public final AbstractOrder getOrder(int position) {
			// Has no null check, so callers must pass a position below getCount.
			return (AbstractOrder) orders.get(position);
		}

		@Override
		public final long getItemId(int position) {
			// Row ids are just positions, so they do not stay tied to an order across reloads.
			return position;
		}

		@Override
		public final View getView(int position, View convertView,
				ViewGroup parent) {
			View view = convertView;
			OrderViewHolder holder;
			// A fresh row is inflated and its holder is stored as the tag. Recycled rows reuse
			// that holder and skip the findViewById lookups.
			if (view == null) {
				view = inflater.inflate(R.layout.order_item, null);
				holder = new OrderViewHolder();
				holder.titleView = (TextView) view.findViewById(R.id.tvTitle);
				holder.statusView = (TextView) view.findViewById(R.id.tvStatus);
				holder.departTimeView = (TextView) view
						.findViewById(R.id.tvDepartTime);
				holder.countView = (TextView) view.findViewById(R.id.tvCount);
				holder.sumFeeView = (TextView) view.findViewById(R.id.tvSumFee);
				view.setTag(holder);
			} else {
				holder = (OrderViewHolder) view.getTag();
			}

			AbstractOrder order = getOrder(position);
			AbstractCoach coach = order.getCoach();
			holder.titleView.setText(coach.getStartStation() + " - "
					+ coach.getDestStation());
			holder.statusView.setText(order.getStatus());
			holder.departTimeView.setText(GtgUtil.formatDate(order.getCoach()
					.getDepartTime()));
			holder.countView.setText(order.getTicketCount() + "张");
			holder.sumFeeView.setText("共:" + order.getAmount() / 100 + "元");
			return view;
		}
	}

	final class OrderViewHolder {
		TextView titleView;
		TextView statusView;
		TextView departTimeView;
		TextView countView;
		TextView sumFeeView;
	}
}
