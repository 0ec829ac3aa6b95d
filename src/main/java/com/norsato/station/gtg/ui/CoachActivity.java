/*
 * Shows the coaches found for a travel query on one day as an expandable list with one group per
 * departure station, filling rows in while the search runs. loadCoaches resets the parallel lists
 * groupNames and groupCoaches. A CoachSearchTask then queries one station at a time and publishes
 * either a placeholder (searching, none or failed) or the found coaches into that station's slot,
 * which CoachAdapter renders. Rows whose fee is still -1 are queued in pendingCoaches when bound
 * or retried, and a CoachPollTask started in onCreate prices them in batches of up to five until
 * onDestroy stops it. The day buttons, date picker and search-all button each start a new
 * loadCoaches, and tapping a buyable row opens an edit screen.
 */
package com.norsato.station.gtg.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norsato.AppManager;
import com.norsato.station.gtg.R;
import com.norsato.station.gtg.ui.format.GtgUtil;
import com.norsato.ticket.AbstractCoach;
import com.norsato.ticket.BookCoach;
import com.norsato.ticket.BookStation;
import com.norsato.ticket.TicketInfo;
import com.norsato.ticket.TicketService;
import com.norsato.util.TimeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

public class CoachActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener,
        ExpandableListView.OnChildClickListener {
    /**
     * Coaches whose fee is still being fetched, shared between the UI thread and the poll thread;
     * every access locks the list itself. The tail holds the rows most recently bound to a view,
     * which the poll serves first.
     */
    private LinkedList pendingCoaches = new LinkedList();
    private Button searchAllButton;
    private ExpandableListView coachList;
    private LayoutInflater inflater;
    private CoachPollTask pollTask;
    private View previousButton;
    private View nextButton;
    private TextView dayView;
    private List stations;
    /**
     * groupNames holds one station code per list group, and groupCoaches holds at the same index
     * that group's coach list or a single placeholder. Both must keep the same length, as the
     * adapter indexes them with the same group position.
     */
    private List groupNames = Collections.EMPTY_LIST;
    private List groupCoaches = Collections.EMPTY_LIST;
    /**
     * Reference date for the day distance in loadCoaches; refreshed in onResume.
     */
    private Date today = new Date();
    /**
     * The query currently shown; set only once loadCoaches accepts its date, and read by the day
     * buttons, date picker, search task and saved state.
     */
    private TicketInfo query;
    private TicketService ticketService;
    private CoachSearchTask searchTask;

    /**
     * Reads groupNames and groupCoaches on every call, so callers replace those lists and then
     * call notifyDataSetChanged to redraw.
     */
    final class CoachAdapter extends BaseExpandableListAdapter {
        CoachAdapter() {
        }

        @Override
        public final Object getChild(int groupPosition, int childPosition) {
            return getCoach(groupPosition, childPosition);
        }

        @Override
        public final long getChildId(int groupPosition, int childPosition) {
            // The id is the coach's position found by equality within its group, which matches
            // childPosition unless the group holds equal coaches twice.
            return ((List) groupCoaches.get(groupPosition)).indexOf(getCoach(groupPosition, childPosition));
        }

        @Override
        public final Object getGroup(int groupPosition) {
            return getGroupTitle(groupPosition);
        }

        @Override
        public final int getGroupCount() {
            return groupNames.size();
        }

        @Override
        public final long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
            return ((List) groupCoaches.get(groupPosition)).size();
        }

        /**
         * Looks up the display name of the station whose depot equals the group's code in the list
         * loaded in onCreate; returns an empty string when no station matches.
         */
        private String getGroupTitle(int groupPosition) {
            String name = "";
            String key = (String) groupNames.get(groupPosition);
            for (BookStation b : (List<BookStation>) stations) {
                if (b.getDepot().equals(key)) {
                    name = b.getName();
                    break;
                }
            }
            return name;
        }

        @Override
        public final boolean hasStableIds() {
            return false;
        }

        @Override
        public final View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View v = convertView != null ? convertView : inflater.inflate(R.layout.expandable_group, parent, false);
            StringBuilder sb = new StringBuilder();
            sb.append(getGroupTitle(groupPosition));
            // A lone placeholder is not counted, so a group still searching, empty or failed shows
            // just the station name. A group with no entries, as set by loadCoaches before its
            // search starts, shows the waiting text.
            int count = getChildrenCount(groupPosition);
            if (count > 1) {
                sb.append("  共").append(count).append("班次");
            } else if (count == 1) {
                AbstractCoach coach = getCoach(groupPosition, 0);
                if (!(coach instanceof CoachSearching || coach instanceof CoachNone
                        || coach instanceof CoachFail)) {
                    sb.append("  共1班次");
                }
            } else {
                sb.append("  等待查询");
            }
            ((TextView) v).setText(sb.toString());
            return v;
        }

        @Override
        public final View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
            final AbstractCoach coach = getCoach(groupPosition, childPosition);
            View v = convertView;
            // Placeholder rows are inflated fresh on each call and carry no tag. A recycled
            // placeholder view therefore fails the tag check below, and a real row view is
            // inflated rather than reused.
            if (coach instanceof CoachSearching) {
                v = inflater.inflate(R.layout.coach_item_searching, null);
            } else if (coach instanceof CoachNone) {
                v = inflater.inflate(R.layout.coach_item_none, null);
            } else if (coach instanceof CoachFail) {
                v = inflater.inflate(R.layout.coach_item_fail, null);
            } else {
                CoachViewHolder cvh = null;
                // The holder caches the ten child views of a real row, so a recycled row skips the
                // findViewById lookups.
                if (v == null || v.getTag() == null) {
                    v = inflater.inflate(R.layout.coach_item, null);
                    TextView feeView = (TextView) v.findViewById(R.id.tvFee);
                    TextView nameView = (TextView) v.findViewById(R.id.tvName);
                    TextView remainderView = (TextView) v.findViewById(R.id.tvRemainder);
                    TextView optionView = (TextView) v.findViewById(R.id.tvOption);
                    TextView departTimeView = (TextView) v.findViewById(R.id.tvDepartTime);
                    TextView carTypeView = (TextView) v.findViewById(R.id.tvCarType);
                    TextView destView = (TextView) v.findViewById(R.id.tvDest);
                    View feeContainer = v.findViewById(R.id.feeContainer);
                    View waitProgress = v.findViewById(R.id.pbWait);
                    View refreshIcon = v.findViewById(R.id.ivRefresh);
                    cvh = new CoachViewHolder(feeView, nameView, remainderView, optionView, departTimeView,
                            carTypeView, destView, feeContainer, waitProgress, refreshIcon);
                    v.setTag(cvh);
                } else {
                    cvh = (CoachViewHolder) v.getTag();
                }
                // BookCoach rows show the fare straight away and offer booking; other coaches go
                // through the fee states below.
                if (coach instanceof BookCoach) {
                    // Integer division by 100 drops the remainder, so a fee of 2550 shows as ￥25.
                    // The span shrinks only the first character, the currency sign, to 10dp.
                    SpannableStringBuilder ssb = new SpannableStringBuilder("￥" + (coach.getFee() / 100));
                    ssb.setSpan(new AbsoluteSizeSpan(10, true), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    cvh.feeView.setText(ssb);
                    cvh.departTimeView.setText(timeFormat.format(coach.getDepartTime()));
                    cvh.carTypeView.setText(coach.getCarType());
                    if (coach.isBuyable()) {
                        cvh.optionView.setVisibility(View.VISIBLE);
                        cvh.optionView.setText("预订");
                        cvh.optionView.setBackgroundResource(R.drawable.btn_blue);
                    } else {
                        cvh.optionView.setVisibility(View.INVISIBLE);
                    }
                    cvh.destView.setText(coach.getDestStation());
                    cvh.nameView.setText("班次 " + coach.getNumber());
                    cvh.remainderView.setVisibility(View.INVISIBLE);
                } else {
                    cvh.nameView.setText("班次：" + coach.getName() + "(" + coach.getNumber() + ")");
                    cvh.nameView.setVisibility(View.VISIBLE);
                    cvh.departTimeView.setText(timeFormat.format(coach.getDepartTime()));
                    cvh.carTypeView.setText("车型：" + coach.getCarType());
                    cvh.destView.setText(coach.getDestStation());
                    int fee = coach.getFee();
                    // -1: fee still being fetched, -2: fetching failed
                    if (-1 == fee) {
                        cvh.waitProgress.setVisibility(View.VISIBLE);
                        cvh.refreshIcon.setVisibility(View.GONE);
                        cvh.feeContainer.setVisibility(View.GONE);
                        // Binding a row with a pending fee moves it to the tail of the poll queue,
                        // so the coaches the user is looking at are priced first. A redraw after a
                        // price batch re-queues any row still at -1.
                        requeueCoach(coach);
                    } else if (-2 == fee) {
                        cvh.waitProgress.setVisibility(View.GONE);
                        cvh.refreshIcon.setVisibility(View.VISIBLE);
                        cvh.feeContainer.setVisibility(View.GONE);
                    } else {
                        cvh.waitProgress.setVisibility(View.GONE);
                        cvh.refreshIcon.setVisibility(View.GONE);
                        cvh.feeContainer.setVisibility(View.VISIBLE);
                        // A fee of zero leaves the fee text empty while its container stays
                        // visible.
                        if (fee > 0) {
                            SpannableStringBuilder ssb2 = new SpannableStringBuilder("￥" + (coach.getFee() / 100));
                            ssb2.setSpan(new AbsoluteSizeSpan(10, true), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            cvh.feeView.setText(ssb2);
                        } else {
                            cvh.feeView.setText(null);
                        }
                        if (coach.getRemainder() > 0) {
                            cvh.remainderView.setText("余票 " + coach.getRemainder());
                            cvh.remainderView.setVisibility(View.VISIBLE);
                        } else {
                            cvh.remainderView.setVisibility(View.GONE);
                        }
                        // Buying is offered only when the device is in GMT+8, the same check that
                        // loadCoaches makes before searching and onChildClick makes before buying.
                        if (coach.isBuyable() && TimeUtils.isGmtPlus8()) {
                            cvh.optionView.setVisibility(View.VISIBLE);
                            cvh.optionView.setText("购买");
                            cvh.optionView.setBackgroundResource(R.drawable.btn_orange);
                        } else {
                            cvh.optionView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
            return v;
        }

        @Override
        public final boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Used by the adapter and by onChildClick; throws if either position is outside the
         * current lists.
         */
        public final AbstractCoach getCoach(int groupPosition, int childPosition) {
            return (AbstractCoach) ((List) groupCoaches.get(groupPosition)).get(childPosition);
        }
    }

    /**
     * Placeholder row for a station whose search is running. It is built with only the station
     * code, and CoachGroup names its group by the coach's getDepot().
     */
    private class CoachSearching extends AbstractCoach {
        protected CoachSearching(String stationCode) {
            super(null, null);
            this.stationCode = stationCode;
        }
    }

    /**
     * Placeholder row for a station whose search returned an empty list.
     */
    private class CoachNone extends AbstractCoach {
        protected CoachNone(String stationCode) {
            super(null, null);
            this.stationCode = stationCode;
        }
    }

    /**
     * Placeholder row for a station whose search returned null; tapping it restarts the search
     * from onChildClick.
     */
    private class CoachFail extends AbstractCoach {
        protected CoachFail(String stationCode) {
            super(null, null);
            this.stationCode = stationCode;
        }
    }

    /**
     * Stored as the tag of each real coach row view; onChildClick also reads it to switch a
     * failed-fee row into its waiting state.
     */
    final class CoachViewHolder {
        View feeContainer;
        TextView carTypeView;
        TextView departTimeView;
        TextView destView;
        TextView feeView;
        View waitProgress;
        TextView nameView;
        TextView optionView;
        TextView remainderView;
        View refreshIcon;

        public CoachViewHolder(TextView feeView, TextView nameView, TextView remainderView, TextView optionView,
                TextView departTimeView, TextView carTypeView, TextView destView, View feeContainer,
                View waitProgress, View refreshIcon) {
            this.feeView = feeView;
            this.nameView = nameView;
            this.remainderView = remainderView;
            this.optionView = optionView;
            this.departTimeView = departTimeView;
            this.carTypeView = carTypeView;
            this.destView = destView;
            this.feeContainer = feeContainer;
            this.waitProgress = waitProgress;
            this.refreshIcon = refreshIcon;
        }
    }

    /**
     * Runs for the life of the screen on the thread pool and ends only after stop() sets the flag
     * it checks between rounds.
     */
    final class CoachPollTask extends AsyncTask {
        boolean stopped = false;

        CoachPollTask() {
        }

        @Override
        protected final Object doInBackground(Object... params) {
            return pollCoaches();
        }

        /**
         * Runs on the UI thread after a batch has been priced. It asks the list to redraw and
         * removes the batch from the queue; a coach still at -1 when its row is next bound is
         * queued again by getChildView. Nothing happens once the activity is finishing.
         */
        @Override
        protected final void onProgressUpdate(Object... values) {
            AbstractCoach[] coaches = (AbstractCoach[]) values;
            if (!isFinishingOrDestroyed()) {
                ((CoachAdapter) coachList.getExpandableListAdapter()).notifyDataSetChanged();
                synchronized (pendingCoaches) {
                    for (AbstractCoach coach : coaches) {
                        pendingCoaches.remove(coach);
                    }
                }
                super.onProgressUpdate(values);
            }
        }

        /**
         * Each round copies at most the last five queued coaches under the lock, then prices them
         * with the lock released so the UI thread can keep queueing. With eight queued, offset is
         * 3 and indices 3 to 7 are taken. An empty queue makes the thread wait up to one second
         * before it checks again.
         */
        private Void pollCoaches() {
            while (!stopped) {
                List tempList = Collections.EMPTY_LIST;
                synchronized (pendingCoaches) {
                    int count = pendingCoaches.size();
                    if (count > 0) {
                        int offset = 0;
                        if (count > 5) {
                            offset = count - 5;
                        }
                        tempList = new ArrayList(count - offset);
                        for (int i = offset; i < count; i++) {
                            tempList.add(pendingCoaches.get(i));
                        }
                    }
                }
                if (tempList.size() > 0) {
                    // The batch stays in the queue here; it is handed to the UI thread, which
                    // redraws and removes it.
                    ticketService.loadPrices(tempList);
                    publishProgress((AbstractCoach[]) tempList.toArray(new AbstractCoach[0]));
                } else {
                    try {
                        synchronized (this) {
                            wait(1000L);
                        }
                    } catch (InterruptedException e) {
                    }
                }
            }
            return null;
        }

        /**
         * Only sets the flag; a price load already in progress runs to its end first.
         */
        final void stop() {
            this.stopped = true;
        }
    }

    /**
     * One search result for the UI thread: a station code and the list to put in that station's
     * slot. The single-coach form wraps a placeholder and takes the code from its getDepot().
     */
    private final class CoachGroup {
        final String groupName;
        final List coaches;

        CoachGroup(String groupName, List coaches) {
            this.groupName = groupName;
            this.coaches = coaches;
        }

        CoachGroup(AbstractCoach coach) {
            this.groupName = coach.getDepot();
            this.coaches = Collections.singletonList(coach);
        }
    }

    /**
     * Searches stations one at a time, publishing each station's state as it changes. Once
     * cancelSearch sets stopped, published results no longer reach the lists, and the loop ends
     * before starting another station.
     */
    final class CoachSearchTask extends AsyncTask {
        String[] keys;
        volatile boolean stopped = false;
        /**
         * Position in keys of the station being searched now; cancelSearch resumes the list from
         * here.
         */
        int index = 0;

        @Override
        protected final Object doInBackground(Object... params) {
            String[] codes = (String[]) params;
            // A null, empty or null-or-empty-first argument means the query names no station, so
            // every supported code is searched.
            if (codes == null || codes.length == 0 || TextUtils.isEmpty(codes[0])) {
                codes = AppManager.supportedCodes;
            }
            this.keys = codes;
            for (int i = 0; i < codes.length && !this.stopped; i++) {
                this.index = i;
                String code = codes[i];
                // The searching placeholder is published before the blocking call, so the group
                // shows a progress row while it waits.
                publishProgress(new CoachGroup[] { new CoachGroup(new CoachSearching(code)) });
                // Takes destination, day and time from the activity's current query and swaps in
                // the code being searched.
                TicketInfo query = CoachActivity.this.query;
                List coaches = ticketService.searchCoaches(
                        new TicketInfo(code, query.dest, query.day, query.time));
                // A null result marks a failed search and an empty list marks no coaches, so the
                // station shows a retry row or a "none" row.
                if (coaches == null) {
                    publishProgress(new CoachGroup[] { new CoachGroup(new CoachFail(code)) });
                } else if (coaches.size() == 0) {
                    publishProgress(new CoachGroup[] { new CoachGroup(new CoachNone(code)) });
                } else {
                    publishProgress(new CoachGroup[] { new CoachGroup(code, coaches) });
                }
            }
            return null;
        }

        /**
         * A stopped task leaves searchTask alone, since that field may already point at the task
         * that replaced this one.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean showSearchAll;
            if (!this.stopped) {
                searchTask = null;
                // The "search all" button appears only when exactly one station was searched and
                // it yielded no real coach.
                if (groupCoaches.size() == 1) {
                    List coachList = (List) groupCoaches.get(0);
                    if (coachList.size() == 0 || (coachList.size() == 1 && ((coachList.get(0) instanceof CoachSearching) || (coachList
                            .get(0) instanceof CoachFail) || (coachList.get(0) instanceof CoachNone)))) {
                        showSearchAll = true;
                    } else {
                        showSearchAll = false;
                    }
                } else {
                    showSearchAll = false;
                }
                searchAllButton.setVisibility(showSearchAll ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * Puts the coaches into the slot whose code matches; a code not in groupNames fills no
         * slot. The first group is expanded when it receives an update.
         */
        @Override
        protected final void onProgressUpdate(Object... values) {
            int i;
            CoachGroup[] groups = (CoachGroup[]) values;
            if (!this.stopped) {
                for (i = 0; i < groupNames.size(); i++) {
                    if (((String) groupNames.get(i)).equals(groups[0].groupName)) {
                        groupCoaches.set(i, groups[0].coaches);
                        break;
                    }
                }
                ((CoachAdapter) coachList.getExpandableListAdapter()).notifyDataSetChanged();
                if (i == 0) {
                    coachList.expandGroup(i);
                }
            }
        }

        /**
         * Stops the task and returns the codes from the current one to the end, including the
         * current one, whose search may not have finished. With keys A, B, C and index 1 it
         * returns B and C; before doInBackground sets keys it returns an empty list.
         */
        public final List cancelSearch() {
            this.stopped = true;
            if (this.keys == null || this.keys.length <= 0) {
                return Collections.EMPTY_LIST;
            }
            ArrayList ret = new ArrayList();
            for (int i = this.index; i < this.keys.length; i++) {
                ret.add(this.keys[i]);
            }
            return ret;
        }
    }

    /**
     * The query comes from the saved state after a restart and from the launching intent
     * otherwise, both under the key "object". The views and adapter are set up before loadCoaches,
     * which writes to them and redraws the list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.ticketService = (TicketService) this.serviceContainer.getService(TicketService.class);
        this.stations = this.ticketService.listStations();
        setContentView(R.layout.coach);
        setPageTitle("查询结果");
        this.previousButton = findViewById(R.id.btnPre);
        this.nextButton = findViewById(R.id.btnNext);
        this.previousButton.setOnClickListener(this);
        this.nextButton.setOnClickListener(this);
        this.dayView = (TextView) findViewById(R.id.tvDay);
        this.dayView.setOnClickListener(this);
        this.coachList = (ExpandableListView) findViewById(R.id.lvCoach);
        this.coachList.setAdapter(new CoachAdapter());
        this.coachList.setOnChildClickListener(this);
        this.searchAllButton = (Button) findViewById(R.id.btnSearchAll);
        this.searchAllButton.setOnClickListener(this);
        this.inflater = getLayoutInflater();
        TicketInfo saved = null;
        if (savedInstanceState != null) {
            saved = (TicketInfo) savedInstanceState.getSerializable("object");
        }
        if (saved == null) {
            saved = (TicketInfo) getIntent().getSerializableExtra("object");
        }
        loadCoaches(saved);
        this.pollTask = new CoachPollTask();
        // Started after loadCoaches. It runs until onDestroy stops it.
        // Off the serial executor: the poll runs as long as this screen, and the next screens' tasks must not wait on it.
        this.pollTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    @Override
    protected void onResume() {
        // Refreshing the date here makes the next day check count from the current day when the
        // user returns after midnight.
        this.today = new Date();
        super.onResume();
    }

    /**
     * Cancels any running search and empties the price queue before the lists are replaced, so the
     * old search stops publishing and the poll drops the old rows. Outside GMT+8 it shows dialog 0
     * and keeps the old query and lists.
     */
    private void loadCoaches(TicketInfo q) {
        if (this.searchTask != null) {
            this.searchTask.cancelSearch();
        }
        synchronized (this.pendingCoaches) {
            this.pendingCoaches.clear();
        }
        if (!TimeUtils.isGmtPlus8()) {
            showDialog(0);
            return;
        }
        int days = TimeUtils.daysBetween(q.day, this.today);
        // Past dates are rejected without changing the current query.
        if (days < 0) {
            Toast.makeText(this, "只能查询今天后的班次", Toast.LENGTH_LONG).show();
            return;
        }
        this.query = q;
        this.dayView.setText(String.valueOf(GtgUtil.formatDate(this.query.day)) + "(" + GtgUtil.getRelativeDay(this.query.day, days) + ")");
        // On today's date the previous-day button is hidden, so the user cannot
        // step into the past.
        this.previousButton.setVisibility(days == 0 ? View.INVISIBLE : View.VISIBLE);
        this.nextButton.setVisibility(View.VISIBLE);
        // An empty station means every supported station, one group each, in the same order the
        // search task uses when it receives the same empty code.
        if (TextUtils.isEmpty(q.stations)) {
            this.groupNames = Arrays.asList(AppManager.supportedCodes);
        } else {
            this.groupNames = Collections.singletonList(q.stations);
        }
        // Each slot starts as an empty list, which the group view shows as waiting, until the
        // search publishes that station.
        this.groupCoaches = new ArrayList(this.groupNames.size());
        for (int i = 0; i < this.groupNames.size(); i++) {
            this.groupCoaches.add(Collections.EMPTY_LIST);
        }
        ((CoachAdapter) this.coachList.getExpandableListAdapter()).notifyDataSetChanged();
        this.searchTask = new CoachSearchTask();
        // The station may be null or empty; the task then falls back to all supported codes,
        // matching groupNames above.
        this.searchTask.execute(new String[] { q.stations });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnPre:
                // The previous day is computed in GMT+8, and loadCoaches rejects it if it lies
                // before today.
                Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
                c.setTime(this.query.day);
                c.add(Calendar.DAY_OF_MONTH, -1);
                loadCoaches(new TicketInfo(this.query.stations, this.query.dest, c.getTime(), this.query.time));
                return;
            default:
                super.onClick(v);
                return;
            case R.id.tvDay:
                showDialog(1);
                return;
            case R.id.btnNext:
                // Unlike the previous-day case, this uses the device's default time zone.
                Calendar c2 = Calendar.getInstance();
                c2.setTime(this.query.day);
                c2.add(Calendar.DAY_OF_MONTH, 1);
                loadCoaches(new TicketInfo(this.query.stations, this.query.dest, c2.getTime(), this.query.time));
                return;
            case R.id.btnSearchAll:
                // A null station makes loadCoaches and the search task cover all supported
                // stations, keeping the same destination, day and time.
                loadCoaches(new TicketInfo(null, this.query.dest, this.query.day, this.query.time));
                this.searchAllButton.setVisibility(View.GONE);
                return;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 1 is the date picker; it needs a query, so no dialog is built before one is accepted.
        // Other ids, including 0 shown by loadCoaches and onChildClick, go to the base class.
        if (1 == id) {
            if (this.query == null) {
                return null;
            }
            Calendar c = Calendar.getInstance();
            c.setTime(this.query.day);
            // MONTH is 0-based, as DatePickerDialog expects.
            return new DatePickerDialog(this, this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // The picked date replaces only the year, month and day, and the time of day comes from
        // Calendar.getInstance. A date equal to the shown day causes no reload.
        if (!isFinishingOrDestroyed()) {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, monthOfYear);
            c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            if (TimeUtils.daysBetween(c.getTime(), this.query.day) != 0) {
                loadCoaches(new TicketInfo(this.query.stations, this.query.dest, c.getTime(), this.query.time));
            }
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // Searching and none placeholders do nothing. The checks run in order: failed search, fee
        // pending, fee failed, time zone, then buyable, so a failed fee is retried before any
        // buying check. Returns true to mark the click handled.
        AbstractCoach coach = ((CoachAdapter) parent.getExpandableListAdapter()).getCoach(groupPosition, childPosition);
        if (!(coach instanceof CoachSearching) && !(coach instanceof CoachNone)) {
            if (coach instanceof CoachFail) {
                // Retry: the failed station goes first, followed by the stations the running task
                // had not finished, so none of them is skipped.
                List q = new ArrayList();
                q.add(coach.getDepot());
                if (this.searchTask != null) {
                    q.addAll(this.searchTask.cancelSearch());
                }
                this.searchTask = new CoachSearchTask();
                this.searchTask.execute((String[]) q.toArray(new String[0]));
            } else if (-1 == coach.getFee()) {
                Toast.makeText(this, "获取票价中，请稍等", Toast.LENGTH_LONG).show();
            } else if (-2 == coach.getFee()) {
                CoachViewHolder cvh = (CoachViewHolder) v.getTag();
                cvh.waitProgress.setVisibility(View.VISIBLE);
                cvh.refreshIcon.setVisibility(View.GONE);
                cvh.feeContainer.setVisibility(View.GONE);
                // Setting the fee back to -1 matches the spinner just shown and lets requeueCoach
                // accept the coach, so the poll fetches its price again.
                coach.setFee(-1);
                requeueCoach(coach);
            } else if (!TimeUtils.isGmtPlus8()) {
                showDialog(0);
            } else if (!coach.isBuyable()) {
                Toast.makeText(this, "该班次暂停购买，或不在预售期内", Toast.LENGTH_LONG).show();
            } else {
                coach.markDirty();
                coach.flush();
                // The edit screen is chosen by the coach's class and receives only its unite id;
                // request code 2 lets onActivityResult redraw the list on return.
                Class target = GtgUtil.getEditActivity(coach.getClass());
                startActivityForResult(new Intent(this, target).putExtra("unite_id", coach.getUniteId()), 2);
            }
        }
        return true;
    }

    // Moves a coach whose fee is still being fetched to the end of the poll queue
    private void requeueCoach(AbstractCoach coach) {
        // Removing then adding keeps one entry per coach, by equality, and places it last. A coach
        // with any other fee is not queued here.
        if (-1 == coach.getFee()) {
            synchronized (this.pendingCoaches) {
                this.pendingCoaches.remove(coach);
                this.pendingCoaches.add(coach);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the query under the same key that onCreate reads back, so a recreated screen
        // reloads that day.
        if (this.query != null) {
            outState.putSerializable("object", this.query);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // The search is cancelled and the poll flagged to stop before the lists are cleared. A
        // price load already running finishes in the background, but its update is dropped because
        // the activity is finishing.
        if (this.searchTask != null) {
            this.searchTask.cancelSearch();
        }
        if (this.pollTask != null) {
            this.pollTask.stop();
        }
        if (this.groupCoaches != null) {
            this.groupCoaches.clear();
        }
        synchronized (this.pendingCoaches) {
            this.pendingCoaches.clear();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the edit screen started from onChildClick triggers a redraw here.
        if (2 == requestCode && this.coachList != null) {
            ((CoachAdapter) this.coachList.getExpandableListAdapter()).notifyDataSetChanged();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
