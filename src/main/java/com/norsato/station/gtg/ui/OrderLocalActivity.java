/*
 * Lists locally stored completed orders and opens the matching screen for a tapped one. onCreate
 * fetches the completed orders from TicketService once. It fills the adapter, or shows a tip
 * instead of the list when the result is null or empty. A tap marks the order dirty and flushes
 * it, then starts the activity GtgUtil maps to the order's class, passing its unite_id.
 */
package com.norsato.station.gtg.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.station.gtg.R;
import com.norsato.station.gtg.ui.format.GtgUtil;
import com.norsato.ticket.AbstractCoach;
import com.norsato.ticket.AbstractOrder;
import com.norsato.ticket.TicketService;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地保存的订单
 */
public class OrderLocalActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {
	private TicketService orderManager;
	/**
	 * Raw list from getCompletedOrders, read only in onCreate.
	 */
	private List orders;
	private TextView tvTip;
	private ListView lvOrder;
	private OrderAdapter adapter;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.order_local);
		adapter = new OrderAdapter();
		orderManager = (TicketService) serviceContainer
				.getService(TicketService.class);
		setPageTitle("");
		lvOrder = (ListView) findViewById(R.id.lvOrder);
		lvOrder.setAdapter(adapter);
		lvOrder.setOnItemClickListener(this);
		tvTip = (TextView) findViewById(R.id.tv_tip);
		orders = orderManager.getCompletedOrders();
		if (orders != null && orders.size() > 0) {
			adapter.setOrders(orders);
			tvTip.setVisibility(View.GONE);
			lvOrder.setVisibility(View.VISIBLE);
		} else {
			tvTip.setVisibility(View.VISIBLE);
			lvOrder.setVisibility(View.GONE);
		}
	}

	@Override
	public void onItemClick(AdapterView adapterView, View view, int position, long id) {
		if (lvOrder == adapterView) {
			AbstractOrder order = ((OrderAdapter) adapterView.getAdapter())
					.getOrder(position);
			order.markDirty();
			order.flush();
			Class clz = GtgUtil.getEditActivity(order.getClass());
			Intent intent = new Intent(this, clz);
			intent.putExtra("unite_id",order.getUniteId());
			startActivity(intent);
		}
	}

	/**
	 * Keeps the given list by reference. setOrders ignores null, so the initial empty list stays
	 * in place.
	 */
	private final class OrderAdapter extends BaseAdapter {

		private LayoutInflater inflater = getLayoutInflater();
		List orderList = new ArrayList();

		@Override
		public final int getCount() {
			return orderList.size();
		}

		@Override
		public final Object getItem(int i) {
			return getOrder(i);
		}

		@Override
		public final long getItemId(int i) {
			// The position doubles as the item id.
			return i;
		}

		public final void setOrders(List orders ) {
			if (orders != null) {
				orderList = orders;
				notifyDataSetChanged();
			}
		}

		public final AbstractOrder getOrder(int i) {
			return (AbstractOrder) orderList.get(i);
		}

		@Override
		public final View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder holder;
			// A new row is inflated only when there is no view to reuse. Its lookups are cached in
			// a ViewHolder stored as the tag.
			if (view == null) {
				view = inflater.inflate(R.layout.order_item, null);
				holder = new ViewHolder();
				holder.titleView = (TextView) view.findViewById(R.id.tvTitle);
				holder.statusView = (TextView) view.findViewById(R.id.tvStatus);
				holder.departTimeView = (TextView) view
						.findViewById(R.id.tvDepartTime);
				holder.countView = (TextView) view.findViewById(R.id.tvCount);
				holder.feeView = (TextView) view.findViewById(R.id.tvSumFee);

				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			AbstractOrder order = getOrder(i);

			AbstractCoach coach = order.getCoach();

			// The title is start and destination from the order's coach, and the fee shown is the
			// amount divided by 100.
			holder.titleView.setText((new StringBuilder())
					.append(coach.getStartStation()).append(" - ")
					.append(coach.getDestStation()).toString());
			holder.statusView.setText(order.getStatus());
			holder.departTimeView.setText(GtgUtil.formatDate(order.getCoach()
					.getDepartTime()));
			holder.countView.setText(
					(new StringBuilder()).append(order.getTicketCount()).append(
							"").toString());
			holder.feeView.setText((new StringBuilder()).append("")
					.append(order.getAmount() / 100).append("").toString());
			return view;
		}

		final class ViewHolder {
			TextView titleView;
			TextView statusView;
			TextView departTimeView;
			TextView countView;
			TextView feeView;

		}

	}

}
