/*
 * Lists spreads with checkboxes for bulk deletion. The spreads are loaded once in onCreate, and
 * list positions serve as item ids, so the ListView's checked ids are indexes into spreads. Delete
 * hides and flushes each checked spread, unchecks its position, reloads the list and redraws. A
 * row tap only triggers a redraw, so getView rebuilds each visible checkbox from the ListView's
 * checked ids.
 */
package com.norsato.station.gtg.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.station.gtg.R;
import com.norsato.station.gtg.ui.format.GtgUtil;
import com.norsato.system.StationSpread;

import java.util.Date;
import java.util.List;

public class SpreadEditActivity extends BaseActivity implements AdapterView.OnItemClickListener{
	
	private ListView listView;
	private Date currentTime;
	/**
	 * Replaced with a fresh list from the service after each delete.
	 */
	private List spreads;

	private LayoutInflater inflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spread_edit);
		setPageTitle("最新消息");
		spreads=systemService.listSpreads();
		currentTime = new Date();
		listView = (ListView) findViewById(R.id.lvSpread);
		listView.setOnItemClickListener(this);
		listView.setAdapter(new EditAdapter());
		findViewById(R.id.btnDel).setOnClickListener(this);
		inflater=getLayoutInflater();
	}

	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		    case R.id.btnDel:
		    	// Because getItemId returns the position, checked rows 0 and 2 yield {0, 2}, which
		    	// are indexes into spreads.
		    	long[] idx=listView.getCheckItemIds();
		    	if (idx.length>0){
		    		StationSpread spread;
		    		for (long i : idx) {
		    			// Every index refers to the list as it was loaded before the delete;
		    			// spreads is reloaded only after the loop, so the indexes stay valid
		    			// throughout.
		    			spread=(StationSpread) spreads.get((int) i);
		    			spread.hide();
		    			spread.flush();
		    			listView.setItemChecked((int) i, false);//移除后，重置位置
		    		}
		    		// Fetches the list again, then redraws the rows from it.
		    		spreads=systemService.listSpreads();
		    		((EditAdapter)listView.getAdapter()).notifyDataSetChanged();
		    	}
		    	break;
		    default: super.onClick(view);
		}
	}
	
	public void onItemClick(AdapterView parent, View view, int position,
						 long id) {
		((EditAdapter)parent.getAdapter()).notifyDataSetChanged();//全部刷新，否则原先选择的得不到更新
	}
	
	final class EditItemHolder {
		ImageView iconView;
		TextView titleView;
		TextView authorView;
		Checkable checkBox;
	}

	final class EditAdapter extends BaseAdapter {

		@Override
		public final Object getItem(int position) {
			return getSpread(position);
		}

		@Override
		public final int getCount() {
			return spreads.size();
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final View getView(int position, View view, ViewGroup parent) {
			EditItemHolder holder;
			if (view == null) {
				view = inflater.inflate(R.layout.spread_edit_item, parent, false);
				holder = new EditItemHolder();
				holder.iconView = (ImageView) view.findViewById(R.id.spread_item_icon);
				holder.titleView = (TextView) view.findViewById(R.id.tvTitle);
				holder.authorView = (TextView) view.findViewById(R.id.tvAuthor);
				// Cast to Checkable so getView only needs setChecked on whatever view the layout
				// uses.
				holder.checkBox = (Checkable)view.findViewById(R.id.checkedbox);
				view.setTag(holder);
			} else {
				holder = (EditItemHolder) view.getTag();
			}
			StationSpread spread = getSpread(position);
			holder.iconView.setEnabled(!spread.isPublished());
			holder.titleView.setText(spread.getSubject());
			holder.authorView.setText(spread.getTitle() + "  "
					+ GtgUtil.formatDateSmart(spread.getExpireTime(),
							currentTime));
			
			// Check state comes from the ListView, not from the view, because a recycled row could
			// carry another row's state; with checked ids {0, 2}, row 2 is checked and row 1 is
			// not.
			long[] idx=listView.getCheckItemIds();
			boolean checked=false;
			for (long i : idx) {
				if (this.getItemId(position)==i){
					checked=true;
					break;
				}
			}
			holder.checkBox.setChecked(checked);
			return view;
		}

		private final StationSpread getSpread(int position) {
			return (StationSpread) spreads.get(position);
		}
	}
}
