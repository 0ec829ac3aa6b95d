/*
 * Shows the electronic tickets of one order as a list, where each row has labels, a pickup
 * password and a QR code image, and keeps the screen at full brightness while the list is visible.
 * onCreate looks the order up from the intent's UniteId, sizes the QR codes and hands the order to
 * OrderTicketAdapter, which parses the order's QR code info string into TicketItem rows.
 * ViewHolder fills each row from its TicketItem and from the order's coach, drawing QR bitmaps
 * through bitmapCache, which the activity owns and all rows share. Brightness is raised in
 * onCreate and onResume and put back in onPause and onBackPressed, using the saved flag and level.
 */
package com.norsato.station.gtg.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.station.gtg.R;
import com.norsato.station.gtg.ui.format.GtgUtil;
import com.norsato.tern.UniteId;
import com.norsato.tern.cache.StringUtil;
import com.norsato.ticket.AbstractCoach;
import com.norsato.ticket.AbstractOrder;
import com.zxing.encoding.QrEncoder;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PmpPanyuOrderTicketActivity extends BaseActivity {
	AbstractOrder order;
	private int qrSize;
	/**
	 * Maps a QR data string to a SoftReference to its Bitmap, so rows showing the same code, or a
	 * row scrolled back into view, reuse the bitmap until the garbage collector clears it.
	 */
	Map bitmapCache = new HashMap();
	private ListView ticketList;
	/**
	 * True only when this screen switched auto brightness off, so that back press and pause
	 * re-enable it.
	 */
	private boolean brightnessAdjusted = false;
	/**
	 * Holds the brightness level read in onCreate just before it is forced to 255, and is written
	 * back on pause and back press.
	 */
	private int originalBrightness = 120;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.erweima);
		setPageTitle("电子凭证");

		final UniteId orderId = (UniteId) getIntent().getSerializableExtra(
				"unite_id");
		// A null record means the service container no longer holds this order, and the screen
		// then closes without building the list.
		this.order = (AbstractOrder) this.serviceContainer.getRecordFor(orderId);
		if (this.order == null) {
			showToast("订单信息丢失");
			finish();
		} else {
			// Pixel edge length passed to QrEncoder for every code in the list.
			this.qrSize = GtgUtil
					.dpToPx(getDisplayMetrics());
			this.ticketList = ((ListView) findViewById(R.id.lv_erweima));

			OrderTicketAdapter adapter = new OrderTicketAdapter();
			adapter.loadTickets(this.order);
			this.ticketList.setAdapter(adapter);

			// 关闭自动亮度并将屏幕调至最亮
			if (ScreenBrightnessHelper
					.isAutoBrightness(getContentResolver())) {
				ScreenBrightnessHelper.disableAutoBrightness(this);
				brightnessAdjusted = true;
			} else {
				brightnessAdjusted = false;
			}
			// Read after auto brightness has been turned off and before 255 is forced, so this is
			// the level to return to.
			originalBrightness = ScreenBrightnessHelper
					.getBrightness(this);
			ScreenBrightnessHelper.setBrightness(this, 255);
		}
	}

	@Override
	public void onBackPressed() {
		if (brightnessAdjusted) {
			ScreenBrightnessHelper.enableAutoBrightness(this);
		}
		// onPause follows when super.onBackPressed finishes the activity, and it restores the same
		// values again.
		ScreenBrightnessHelper.setBrightness(this, originalBrightness);
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		if (brightnessAdjusted) {
			ScreenBrightnessHelper.enableAutoBrightness(this);
		}
		ScreenBrightnessHelper.setBrightness(this, originalBrightness);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Raised again each time the screen comes back, as onCreate first raised it.
		if (brightnessAdjusted) {
			ScreenBrightnessHelper.disableAutoBrightness(this);
		}
		ScreenBrightnessHelper.setBrightness(this, 255);
	}

	final class OrderTicketAdapter extends BaseAdapter {
		List tickets = new ArrayList();
		LayoutInflater inflater;
		final PmpPanyuOrderTicketActivity activity = PmpPanyuOrderTicketActivity.this;

		OrderTicketAdapter() {
			this.inflater = PmpPanyuOrderTicketActivity.this
					.getLayoutInflater();
		}

		/**
		 * Rebuilds tickets from the order's QR code info. Entries are separated by commas, and
		 * each must split on | into exactly five fields, in the order qrData, ticketNumber,
		 * seatNumber, gate, password. For example, "abc|T1|12|3|9876" gives seat 12 and gate 3. An
		 * entry with fewer fields is dropped, and because the split limit is 5, extra | characters
		 * stay in the password, so "a|b|c|d|e|f" keeps password "e|f". A null order leaves the
		 * current rows untouched.
		 */
		public final void loadTickets(AbstractOrder order) {
			if (order == null) {
				return;
			}

			List entries = Arrays.asList(StringUtil.toString(
					order.getQrCodeInfo()).split(","));

			this.tickets.clear();
			Iterator iterator = entries.iterator();
			while (true) {
				if (!iterator.hasNext()) {
					// Listeners are notified only once, after the whole list has been rebuilt.
					notifyDataSetChanged();
					return;
				}
				String str = (String) iterator.next();
				List fields = Arrays.asList(StringUtil.toString(str)
						.split("\\|", 5));
				if (fields.size() == 5)
					this.tickets.add(new TicketItem((String[]) fields
							.toArray(new String[fields.size()])));
			}
		}

		@Override
		public final int getCount() {
			return this.tickets.size();
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final Object getItem(int position) {
			return this.tickets.get(position);
		}

		@Override
		public final View getView(int position, View convertView,
				ViewGroup parent) {
			// Rows are recycled: a new view gets a ViewHolder stored as its tag, and a reused view
			// gets its holder back, so the findViewById lookups run once per inflated view.
			ViewHolder holder;
			if (convertView == null) {
				convertView = this.inflater.inflate(
						R.layout.erweima_panyu_item, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.update(position);

			return convertView;
		}

		final class ViewHolder {
			final OrderTicketAdapter adapter = OrderTicketAdapter.this;
			PmpPanyuOrderTicketActivity.OrderTicketAdapter.TicketItem ticket;
			TextView orderNumberView;
			TextView ticketNumberView;
			TextView seatNumberView;
			TextView entranceView;
			ImageView qrImageView;
			TextView passwordView;
			TextView destView;
			TextView coachView;
			TextView dateView;
			TextView timeView;
			Button shareButton;
			int position;

			public ViewHolder(View view) {
				this.orderNumberView = (TextView) view.findViewById(R.id.tv_ordernumber);
				this.ticketNumberView = (TextView) view.findViewById(R.id.tv_ticketnumber);
				this.seatNumberView = (TextView) view.findViewById(R.id.tv_seatnumber);
				this.entranceView = (TextView) view.findViewById(R.id.tv_entrance);
				this.shareButton = (Button) view.findViewById(R.id.btn_share);
				this.qrImageView = (ImageView) view.findViewById(R.id.iv_erweima);
				this.passwordView = (TextView) view.findViewById(R.id.tv_password);
				this.destView = (TextView) view.findViewById(R.id.tv_dest);
				this.coachView = (TextView) view.findViewById(R.id.tv_coach);
				this.dateView = (TextView) view.findViewById(R.id.tv_date);
				this.timeView = (TextView) view.findViewById(R.id.tv_time);
			}

			/**
			 * Rebinds this holder to the ticket at position, setting every text and visibility on
			 * each call because the holder may have shown another ticket before.
			 */
			public final void update(int position) {
				this.ticket = ((PmpPanyuOrderTicketActivity.OrderTicketAdapter.TicketItem) tickets
						.get(position));
				this.orderNumberView.setText(this.ticket.orderLabel);
				this.ticketNumberView.setText(this.ticket.ticketLabel);
				this.seatNumberView.setText(this.ticket.seatLabel);
				this.entranceView.setText(this.ticket.gateLabel);

				this.passwordView.setText("取票密码：" + this.ticket.password);

				// The order number row depends on the order rather than on the ticket, so it is
				// shown or hidden the same way in every row.
				this.orderNumberView
						.setVisibility(StringUtil
								.isEmpty(order.getOrderNumber()) ? View.GONE
								: View.VISIBLE);
				this.ticketNumberView
						.setVisibility(StringUtil
								.isEmpty(this.ticket.ticketNumber) ? View.GONE
								: View.VISIBLE);
				this.seatNumberView
						.setVisibility(StringUtil
								.isEmpty(this.ticket.seatNumber) ? View.GONE
								: View.VISIBLE);
				this.entranceView.setVisibility(StringUtil
						.isEmpty(this.ticket.gate) ? View.GONE
						: View.VISIBLE);
				this.passwordView
						.setVisibility(StringUtil
								.isEmpty(this.ticket.password) ? View.GONE
								: View.VISIBLE);

				// Destination, coach number, date and time come from the order's single coach, so
				// they repeat on each ticket row.
				AbstractCoach coach = order.getCoach();
				this.destView.setText("到站：" + coach.getDestStation());
				this.coachView.setText("班次：" + coach.getNumber());
				this.dateView.setText("日期："
						+ GtgUtil.formatDate(coach.getDepartTime()));
				this.timeView.setText("时间："
						+ GtgUtil.formatTime(coach.getDepartTime()));

				// The position and ticket are kept on this holder, which the share listener was
				// built with.
				this.position = position;
				this.shareButton.setOnClickListener(this.shareListener);
				// Sharing needs both a ticket number and a password, and if either is empty the
				// button is hidden.
				this.shareButton.setVisibility(StringUtil
						.isEmpty(this.ticket.ticketNumber)
						|| StringUtil.isEmpty(this.ticket.password) ? View.GONE
						: View.VISIBLE);

				Bitmap qrBitmap = null;

				SoftReference qrBitmapRef = (SoftReference) PmpPanyuOrderTicketActivity.this.bitmapCache
						.get(this.ticket.qrData);
				// A code is encoded only when no live cached bitmap exists (it was never made, or
				// the collector cleared it) and the QR data is not empty. Empty data is never put
				// in the cache, so for it qrBitmap stays null and the image is hidden.
				if (((qrBitmapRef == null) || (qrBitmapRef.get() == null))
						&& (!StringUtil.isEmpty(this.ticket.qrData))) {
					qrBitmap = QrEncoder.createQrCode(this.ticket.qrData,
							qrSize);

					qrBitmapRef = new SoftReference(qrBitmap);
					PmpPanyuOrderTicketActivity.this.bitmapCache.put(
							this.ticket.qrData, qrBitmapRef);
				}
				// The local qrBitmap still holds a freshly encoded bitmap strongly, so reading it
				// back through the reference here cannot return null for it.
				if (qrBitmapRef != null) {
					qrBitmap = (Bitmap) qrBitmapRef.get();
				}
				this.qrImageView
						.setVisibility(qrBitmap != null ? View.VISIBLE
								: View.GONE);
				this.qrImageView.setImageBitmap(qrBitmap);
			}

			/**
			 * Because this is a field initializer, the listener exists before the constructor body
			 * runs, and the same instance is reattached on every update.
			 */
			private View.OnClickListener shareListener = new PanyuTicketCopyListener(
					this);

		}

		final class TicketItem {
			final String ticketNumber;
			final String orderLabel;
			final String ticketLabel;
			final String seatNumber;
			final String seatLabel;
			final String gateLabel;
			final String gate;
			final String qrData;
			final String password;

			/**
			 * Receives the five split fields from loadTickets, which only calls this with exactly
			 * five, so indexes 0 to 4 are present.
			 */
			public TicketItem(String[] values) {
				this.ticketNumber = values[1];
				this.orderLabel = ("订单号："
						+ PmpPanyuOrderTicketActivity.this.order.getOrderNumber());
				this.ticketLabel = ("电子票号：" + this.ticketNumber);
				this.seatNumber = values[2];
				this.seatLabel = ("座位号：" + this.seatNumber);
				// Every "null" substring is removed, not only a whole-field match: "null" becomes
				// an empty gate, which hides the entrance row, while "Anull" becomes "A".
				this.gate = values[3].replace("null", "");
				this.gateLabel = ("检票口：" + this.gate);
				// A "null" QR field is made empty, so no code is drawn.
				this.qrData = "null".equals(values[0]) ? "" : values[0];
				this.password = values[4];
			}
		}
	}
}
