/*
 * Lets the user pick one entry from a ticket's list under a countdown. The TicketData arrives in
 * the "object" extra. For type 6 tickets the list shows station names and a pick sets the selected
 * index; otherwise it shows passengers and sets the current index. The updated ticket is then
 * passed to ScaneCoachActivity. Once the countdown ends, further picks only show a timeout toast.
 */
package com.norsato.station.gtg.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.station.gtg.R;
import com.norsato.util.TimeUtils;

import java.io.Serializable;

/**
 * 选择目的地
 */
public class ChooseDestActivity extends BaseActivity implements AdapterView.OnItemClickListener  {
    private TicketData route;
    private TextView remainTimeView;
    private ListView listView;
    private int remainSeconds;
    private boolean timedOut;
    private CountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_dest);
        listView = (ListView) findViewById(R.id.lvDest);
        remainTimeView = (TextView) findViewById(R.id.tvRemainTime);

        Serializable object = getIntent().getSerializableExtra("object");
        // Without the extra there is nothing to list, so the screen closes at once; timer stays
        // null, and onDestroy allows for that.
        if (object == null) {
            showToast("参数错误");
            finish();
            return;
        }

        route = (TicketData) object;
        // This value is passed to RemainingTimer as a length in milliseconds; onTick later
        // overwrites the field with whole seconds.
        remainSeconds = TicketData.getMinuteMillis();
        setPageTitle(route.isTicketType6() ? "请选择目的地" : "请选择线路");
        timer = new RemainingTimer(remainSeconds).start();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.choose_dest_item, R.id.tvName,
                route.isTicketType6() ? route.getStationNames() : route.getPassengers());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only onFinish sets timedOut, so picks are accepted until the countdown has fully run
        // out.
        if (timedOut) {
            showToast("选择超时");
        } else {
            Intent intent = new Intent(this, ScaneCoachActivity.class);
            if (route.isTicketType6()) {
                route.setSelectedIndex(position);
            } else {
                route.setCurrentIndex(position);
            }
            // route keeps the chosen index, so a later pick on this screen overwrites it before
            // the ticket is sent again.
            intent.putExtra("object", route);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        // The countdown would otherwise run on and hold the closed screen until it ends.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    private final class RemainingTimer extends CountDownTimer {

        public RemainingTimer(long millisInFuture) {
            // Ticks every 1000 ms.
            super(millisInFuture, 1000);
        }

        @Override
        public final void onFinish() {
            remainSeconds = 0;
            // onDestroy cancels the timer, and views are touched only while the screen is not
            // finishing.
            if (!isFinishing() && !isFinishingOrDestroyed()) {
                remainTimeView.setText("00分:00秒");
                timedOut = true;
            }
        }

        @Override
        public final void onTick(long millisUntilFinished) {
            // Integer division drops the fraction, so 65400 ms left shows as 65 seconds.
            remainSeconds = (int) (millisUntilFinished / 1000);
            if (!isFinishing() && !isFinishingOrDestroyed()) {
                remainTimeView.setText(TimeUtils.formatMinutes(remainSeconds));
            }
        }
    }
}
