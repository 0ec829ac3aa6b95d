/*
 * Runs a travel plan query through the PlanSource service in a background task and shows the
 * result as a title with start and destination, a numbered list of routes, or a "no plan" tip. The
 * first query takes its four arguments from the launching intent's "array" extra. Later queries
 * pass null for the first two and station aliases for the last two. When a result needs its origin
 * or destination confirmed, dialogs 1 and 2 list the candidate stations, and dialog 3 offers to
 * copy or text a tapped route. The plan field holds the latest result, and the dialogs, adapters
 * and button handlers all read from it.
 */
package com.norsato.station.gtg.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norsato.route.PlanItem;
import com.norsato.route.PlanSet;
import com.norsato.route.PlanSource;
import com.norsato.route.StationName;
import com.norsato.station.gtg.R;
import com.norsato.tern.cache.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlanActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private TextView titleView;
    private TextView tipsView;
    private ListView routeListView;
    private LayoutInflater inflater;
    private PlanSource planService;

    /**
     * Latest query result, replaced on each successful query and null until the first one
     * succeeds.
     */
    PlanSet plan;
    StationName originStation;
    StationName destStation;
    /**
     * Set by onItemClick just before dialog 3 opens, and read by the copy and SMS actions.
     */
    PlanItem selectedRoute;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plan);
        this.setPageTitle("交通方案");
        planService = (PlanSource) this.serviceContainer.getService(PlanSource.class);
        titleView = (TextView) this.findViewById(R.id.tvTitle);
        tipsView = (TextView) this.findViewById(R.id.tvTips);
        routeListView = (ListView) this.findViewById(R.id.lvPlan);
        routeListView.setOnItemClickListener(this);
        this.findViewById(R.id.btnSearchBack).setOnClickListener(this);
        inflater = getLayoutInflater();
        // doInBackground reads indices 0 to 3, so this array needs at least four entries.
        String[] args = getIntent().getStringArrayExtra("array");
        new PlanQueryTask().execute(args);
    }

    private void showRouteTitle() {
        String text = "<font color=\"#008000\">" + plan.getStart().getName() + "</font>"
                + "→" + "<font color=\"#008000\">" + plan.getDest().getName() + "</font>";
        // Html.fromHtml turns the font tags into colored spans, so both station names show in
        // green around the arrow.
        titleView.setText(Html.fromHtml(text));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d = null;
        // Activity caches each dialog after it is first created, which is why onTaskSucceeded
        // removes dialogs 1 and 2 before showing them for a new result.
        if ((1 == id) && (plan != null)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("请确认出发地");
            builder.setAdapter(new StationListAdapter(this.plan.getStarts()),
                    new PlanItemClickListener(this));
            d = builder.create();
            // A station choice dialog can't be dismissed without picking an entry.
            d.setCancelable(false);
        } else if ((2 == id) && (plan != null)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("请确认目的地");
            builder.setAdapter(new StationListAdapter(this.plan.getDests()),
                    new PlanOptionClickListener(this));
            d = builder.create();
            d.setCancelable(false);
        } else if ((3 == id) && (plan != null)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("请选择");
            String[] choice = new String[]{"复制方案", "短信发送"};
            builder.setAdapter(new ArrayAdapter<String>(this, R.layout.spinner_item, choice),
                    new PlanChoiceClickListener(this));
            d = builder.create();
        } else {
            d = super.onCreateDialog(id);
        }
        return d;
    }

    void copySelectedPlan() {
        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setText(selectedRoute.getDisplayCaption());
        Toast.makeText(this, "已复制到剪贴板", Toast.LENGTH_LONG).show();
    }

    void sendSelectedPlanBySms() {
        // An "smsto:" URI with no number lets the messaging app ask for the recipient.
        Uri uri = Uri.parse("smsto:");
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        String text = "【出行助手方案分享】由" + plan.getStart().getName()
                + "到" + plan.getDest().getName() + "的乘车路线";
        // The "sms_body" extra pre-fills the message with the route and its caption.
        intent.putExtra("sms_body", text + "：" + selectedRoute.getDisplayCaption());
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "找不到发送短信的程序", Toast.LENGTH_LONG).show();
        }
    }

    void searchSelectedStations() {
        // With the first two arguments null, the query runs on the two confirmed station aliases.
        new PlanQueryTask().execute(new String[]{null, null, originStation.getAlias(), destStation.getAlias()});
    }

    @Override
    public void onClick(View v) {
        if (R.id.btnSearchBack == v.getId()) {
            // Destination and start are swapped, so this searches the same trip in the reverse
            // direction.
            new PlanQueryTask().execute(new String[]{null, null, plan.getDest().getAlias(),
                    plan.getStart().getAlias()});
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // The position indexes plan.getPlans() directly, the same list that PlanListAdapter shows.
        selectedRoute = (PlanItem) plan.getPlans().get(position);
        this.showDialog(3);
    }

    /**
     * Keeps one converted caption per row, so the HTML rewriting runs once per position. The cache
     * is sized when the adapter is built, so a new adapter is made for each new plan.
     */
    final class PlanListAdapter extends BaseAdapter {
        List spannedCache;

        PlanListAdapter() {
            spannedCache = new ArrayList(getCount());
            for (int i = 0; i < getCount(); i++) {
                spannedCache.add(null);
            }
        }

        public final int getCount() {
            return plan.getPlans().size();
        }

        public final Object getItem(int position) {
            return getRoute(position);
        }

        public final long getItemId(int position) {
            return position;
        }

        public final View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            PlanItemHolder holder;
            if (v == null) {
                v = inflater.inflate(R.layout.plan_item, parent, false);
                holder = new PlanItemHolder();
                holder.contentView = (TextView) v.findViewById(R.id.tvContent);
                holder.additionView = (TextView) v.findViewById(R.id.tvAddition);
                v.setTag(holder);
            } else {
                holder = (PlanItemHolder) v.getTag();
            }
            PlanItem route = (PlanItem) getRoute(position);
            Spanned caption = (Spanned) this.spannedCache.get(position);
            if (caption == null) {
                // For example, "<C>A</C>转乘<C>B</C>" becomes two blue line names with an orange 转乘
                // between them, padded with non-breaking spaces and prefixed "1、" for the first
                // row.
                String html = StringUtil.toString(route.getCaption());
                html = html.replace("<C>", "&nbsp;<font color=\"#14A0CD\">");
                html = html.replace("</C>", "</font>&nbsp;");
                html = html.replace("转乘", "&nbsp;<font color=\"#c15d10\">转乘</font>&nbsp;");
                caption = Html.fromHtml((position + 1) + "、" + html);
                this.spannedCache.set(position, caption);
            }
            holder.contentView.setText(caption);

            TextView additionView = holder.additionView;
            StringBuilder buf = new StringBuilder();
            int minute = route.getTime();
            buf.append("约 ");
            // Example: 135 minutes gives "约 2 小时15 分钟", 45 gives "约 45 分钟", and 60 gives "约 1 小时0
            // 分钟".
            if (minute >= 60) {
                buf.append(minute / 60).append(" 小时");
            }
            buf.append(minute % 60).append(" 分钟");
            // 票价以分为单位
            int fare = route.getFare();
            if (fare > 0) {
                // Integer division truncates, so 250 cents shows as "约 2 元". A fare of zero or
                // less is left out.
                buf.append("  /  ").append("约 ").append(fare / 100).append(" 元");
            }
            additionView.setText(buf.toString());
            return v;
        }

        private PlanItem getRoute(int position) {
            return (PlanItem) plan.getPlans().get(position);
        }
    }

    final class PlanItemHolder {
        TextView contentView;
        TextView additionView;
    }

    final class StationListAdapter extends BaseAdapter {
        List stations;

        StationListAdapter(List list) {
            if (list == null) {
                // A null list shows as an empty dialog instead of throwing in getCount.
                stations = Collections.emptyList();
            } else {
                stations = list;
            }
        }

        public final int getCount() {
            return stations.size();
        }

        public final Object getItem(int position) {
            return getStation(position);
        }

        public final long getItemId(int position) {
            return position;
        }

        public final View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = inflater.inflate(R.layout.spinner_item, parent, false);
            }
            // The spinner_item layout's root view is cast straight to a TextView.
            TextView tv = (TextView) v;
            StationName station = getStation(position);
            String name = station.getName();
            tv.setText(name);
            return v;
        }

        private StationName getStation(int position) {
            return (StationName) stations.get(position);
        }
    }

    /**
     * Shows a progress message while the query runs. doInBackground reports success as true only
     * when the service returned a set.
     */
    final class PlanQueryTask extends BaseActivity.ProgressTask {
        PlanSet result;

        public PlanQueryTask() {
            super(PlanActivity.this, "查询中...");
        }

        @Override
        protected final Object doInBackground(Object... params) {
            String[] selections = (String[]) params;
            this.result = planService.query(selections[0], selections[1], selections[2], selections[3]);
            return result != null;
        }

        @Override
        protected final void onTaskSucceeded() {
            // 2：查到方案；3：需确认出发地或目的地；其他：无方案
            int state = this.result.getState();
            if (2 == state) {
                plan = this.result;
                showRouteTitle();
                routeListView.setVisibility(View.VISIBLE);
                routeListView.setAdapter(new PlanListAdapter());
                tipsView.setVisibility(View.GONE);
            } else if (3 == state) {
                plan = this.result;
                // The list and the station dialogs were built for an earlier result, so they are
                // dropped and rebuilt from this one.
                routeListView.setAdapter(null);
                removeDialog(1);
                removeDialog(2);
                // With at most one start and no ambiguity flag, that start is taken as the origin
                // and only the destination dialog is shown.
                if ((plan.getStarts().size() <= 1) && (plan.isObscured() == false)) {
                    originStation = (StationName) plan.getStarts().get(0);
                    showDialog(2);
                } else {
                    showDialog(1);
                }
            } else {
                plan = this.result;
                showRouteTitle();
                tipsView.setVisibility(View.VISIBLE);
                tipsView.setText("系统找不到合适的方案。");
                routeListView.setAdapter(null);
                routeListView.setVisibility(View.GONE);
            }
        }

        @Override
        protected final void onTaskFailed() {
            // A failed query keeps the previous plan field. The screen closes only when no earlier
            // result with state 2 is on display.
            if ((plan == null) || (2 != plan.getState())) {
                // 没有可用的方案
                finish();
            }
        }

        @Override
        protected final void onAborted() {
            // An aborted query is handled exactly like a failed one.
            this.onTaskFailed();
        }
    }
}
