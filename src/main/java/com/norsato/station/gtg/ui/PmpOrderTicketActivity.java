/*
 * Shows the e-tickets of one order as a list of cards with order, coach, seat, gate and pickup
 * details, plus a QR code image. The order is found in serviceContainer through the "unite_id"
 * extra. TicketAdapter.loadOrder splits the order's QR code info into one TicketInfo per ticket,
 * and each row's view holder fills its views from that TicketInfo and the order's coach. While the
 * screen is in front, brightness is forced to 255 and auto brightness is switched off. Pausing or
 * going back restores the saved level, and auto mode too if it had been on, while resuming raises
 * brightness again.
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

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PmpOrderTicketActivity extends BaseActivity {
    private ListView ticketListView;

    AbstractCoach coach;

    AbstractOrder order;

    /**
     * Maps QR content strings to SoftReference-wrapped bitmaps and is shared by all rows. The
     * garbage collector may clear an entry, and then the bitmap is rebuilt on demand.
     */
    Map qrCache = new HashMap();

    /**
     * Edge size passed to the QR encoder, computed from the display metrics.
     */
    private int qrSize;

    /**
     * True only when auto brightness was on at creation and this screen switched it off. Restore
     * and resume use it to decide whether to touch the auto mode.
     */
    private boolean brightnessAdjusted = false;

    /**
     * Replaced in onCreate by the level read just before brightness is raised.
     */
    private int savedBrightness = 120;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.erweima);
        this.setPageTitle("电子票信息");
        qrSize = GtgUtil.dpToPx(getDisplayMetrics());

        UniteId uid = (UniteId) getIntent().getSerializableExtra("unite_id");
        order = (AbstractOrder) this.serviceContainer.getRecordFor(uid);
        // finish() doesn't end onCreate, so the else branch is what keeps the null order from
        // being used.
        if (order == null) {
            this.showToast("订单信息丢失");
            this.finish();
        } else {
            coach = order.getCoach();

            ticketListView = (ListView) this.findViewById(R.id.lv_erweima);
            TicketAdapter adapter = new TicketAdapter();
            adapter.loadOrder(order);
            ticketListView.setAdapter(adapter);

            // 设置屏幕亮度
            if (ScreenBrightnessHelper.isAutoBrightness(getContentResolver())) {
                ScreenBrightnessHelper.disableAutoBrightness(PmpOrderTicketActivity.this);
                brightnessAdjusted = true;
            } else {
                brightnessAdjusted = false;
            }
            // The level is read after auto mode is turned off, so the value saved is the manual
            // setting that restore puts back.
            savedBrightness = ScreenBrightnessHelper.getBrightness(PmpOrderTicketActivity.this);
            // 255 is the top of the 0 to 255 screen brightness range, making the QR codes easier
            // to scan.
            ScreenBrightnessHelper.setBrightness(PmpOrderTicketActivity.this, 255);
        }
    }

    @Override
    public void onBackPressed() {
        // Settings are restored on a back press and whenever the screen pauses, and auto mode
        // only if it was on before.
        if (brightnessAdjusted) {
            ScreenBrightnessHelper.enableAutoBrightness(PmpOrderTicketActivity.this);
        }
        ScreenBrightnessHelper.setBrightness(PmpOrderTicketActivity.this, savedBrightness);

        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        if (brightnessAdjusted) {
            ScreenBrightnessHelper.enableAutoBrightness(PmpOrderTicketActivity.this);
        }
        ScreenBrightnessHelper.setBrightness(PmpOrderTicketActivity.this, savedBrightness);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Raised again each time the screen comes back, as onCreate first raised it.
        if (brightnessAdjusted) {
            // Auto mode is switched off again only if it was originally on and was turned back on
            // by onPause.
            ScreenBrightnessHelper.disableAutoBrightness(PmpOrderTicketActivity.this);
        }
        ScreenBrightnessHelper.setBrightness(PmpOrderTicketActivity.this, 255);
    }

    final class TicketAdapter extends BaseAdapter {
        List tickets = new ArrayList();
        final PmpOrderTicketActivity activity = PmpOrderTicketActivity.this;

        LayoutInflater inflater = getLayoutInflater();

        final class TicketInfo {
            final String orderText;

            final String routeText;

            final String coachTypeText;

            final String timeText;

            final String ticketNumber;

            final String ticketText;

            final String seatNumber;

            final String password;

            final String gate;

            final String qrContent;

            final String seatText;

            // 字段依次为：二维码内容|电子票号|座位号|检票口|卡位|取票密码
            public TicketInfo(String[] arr) {
                // These read the outer coach field, so onCreate must set coach before calling
                // loadOrder.
                orderText = "订单号：" + order.getOrderNumber();
                routeText = coach.getStartStation() + "→" + coach.getDestStation();
                coachTypeText = "车型：" + coach.getCarType();
                timeText = "班次：" + GtgUtil.formatDateTime(coach.getDepartTime());
                ticketNumber = arr[1];
                ticketText = "电子票号：" + arr[1];
                seatNumber = arr[2];
                password = arr[5];
                // Only gate and card port have the literal "null" removed, wherever it appears in
                // them, and a QR content of "null" is made empty. Ticket number, seat and password
                // are shown as received.
                gate = arr[3].replace("null", "");
                qrContent = "null".equals(arr[0]) ? "" : arr[0];
                String cardPort = arr[4].replace("null", "");
                seatText = "座位号：" + seatNumber + "  | " + "检票口：" + gate + "  |  " + "卡位：" + cardPort;
            }
        }

        @Override
        public final Object getItem(int position) {
            return tickets.get(position);
        }

        public final void loadOrder(AbstractOrder order) {
            if (order != null) {
                // Tickets are separated by commas and fields by pipes. The split limit of 6 keeps
                // any extra pipes inside the last field, and an entry with fewer than six fields,
                // such as "a|b|c|d|e", is dropped.
                List ticketList = Arrays.asList(StringUtil.toString(order.getQrCodeInfo()).split(","));
                // Clearing first means that reloading replaces the tickets instead of appending to
                // them.
                tickets.clear();
                for (Object object : ticketList) {
                    String info = (String) object;
                    String[] arr = StringUtil.toString(info).split("\\|", 6);
                    if (arr.length == 6) {
                        tickets.add(new TicketInfo(arr));
                    }
                }
                notifyDataSetChanged();
            }
        }

        @Override
        public final int getCount() {
            return tickets.size();
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            TicketViewHolder holder;
            if (v == null) {
                // Inflated without a parent, so the item layout's own root layout params aren't
                // applied.
                v = inflater.inflate(R.layout.erweima_item, null);
                holder = new TicketViewHolder(v);
                v.setTag(holder);
            } else {
                holder = (TicketViewHolder) v.getTag();
            }
            holder.update(position);
            return v;
        }

        final class TicketViewHolder {
            final TicketAdapter adapter = TicketAdapter.this;
            private TicketInfo ticket;

            /**
             * One listener is created per holder and receives the holder itself, which carries the
             * current position.
             */
            private View.OnClickListener clickListener = new TicketCopyListener(this);

            int position;
            TextView orderNumberView;
            TextView coachView;
            TextView typeView;
            TextView dateView;
            TextView timeView;
            TextView destView;
            TextView ticketNumberView;
            TextView entranceView;
            TextView passwordView;
            ImageView qrImageView;
            Button shareButton;

            public TicketViewHolder(View v) {
                orderNumberView = (TextView) v.findViewById(R.id.tv_ordernumber);
                coachView = (TextView) v.findViewById(R.id.tv_coach);
                typeView = (TextView) v.findViewById(R.id.tv_type);
                dateView = (TextView) v.findViewById(R.id.tv_date);
                timeView = (TextView) v.findViewById(R.id.tv_time);
                destView = (TextView) v.findViewById(R.id.tv_dest);
                ticketNumberView = (TextView) v.findViewById(R.id.tv_ticketnumber);
                passwordView = (TextView) v.findViewById(R.id.tv_password);
                entranceView = (TextView) v.findViewById(R.id.tv_entrance);
                shareButton = (Button) v.findViewById(R.id.btn_share);
                qrImageView = (ImageView) v.findViewById(R.id.iv_erweima);
            }

            public final void update(int index) {
                AbstractCoach coach = order.getCoach();
                this.ticket = (TicketInfo) tickets.get(index);
                this.orderNumberView.setText(ticket.orderText);
                this.coachView.setText("班次：" + coach.getNumber());

                this.typeView.setText(ticket.coachTypeText);
                this.dateView.setText("日期：" + GtgUtil.formatDate(coach.getDepartTime()));
                this.timeView.setText("时间：" + GtgUtil.formatTime(coach.getDepartTime()));
                this.destView.setText("到站：" + coach.getDestStation());
                this.ticketNumberView.setText(ticket.ticketText);
                this.entranceView.setText(ticket.seatText);
                this.passwordView.setText("取票密码：" + ticket.password);

                int visible = StringUtil.isEmpty(order.getOrderNumber()) ? View.GONE : View.VISIBLE;
                this.orderNumberView.setVisibility(visible);
                visible = StringUtil.isEmpty(ticket.ticketNumber) ? View.GONE : View.VISIBLE;
                this.ticketNumberView.setVisibility(visible);
                visible = StringUtil.isEmpty(ticket.password) ? View.GONE : View.VISIBLE;
                this.passwordView.setVisibility(visible);
                // Recycled holders are rebound to new rows, so the position is refreshed on each
                // bind.
                this.position = index;
                this.shareButton.setOnClickListener(clickListener);

                // Sharing is offered only when both the ticket number and the password are
                // present.
                visible = StringUtil.isEmpty(ticket.ticketNumber) || StringUtil.isEmpty(ticket.password) ? View.GONE : View.VISIBLE;
                this.shareButton.setVisibility(visible);

                SoftReference srefImg = (SoftReference) qrCache.get(ticket.qrContent);
                Bitmap qrCode = null;

                // A bitmap is encoded only when there is no cached entry or the entry was cleared,
                // and the content isn't empty. Empty content leaves the bitmap null, so the image
                // is hidden.
                if ((srefImg == null || srefImg.get() == null) && !StringUtil.isEmpty(ticket.qrContent)) {
                    qrCode = com.zxing.encoding.QrEncoder.createQrCode(ticket.qrContent, qrSize);
                    srefImg = new SoftReference(qrCode);
                    qrCache.put(ticket.qrContent, srefImg);
                }
                if (srefImg != null) {
                    // Right after encoding, the local qrCode still holds the bitmap strongly, so
                    // this get() can't return a cleared reference.
                    qrCode = (Bitmap) srefImg.get();
                }
                visible = qrCode == null ? View.GONE : View.VISIBLE;
                this.qrImageView.setVisibility(visible);
                // Passing null clears any bitmap left on a recycled row.
                this.qrImageView.setImageBitmap(qrCode);
            }
        }
    }
}
