/*
 * Shows a scrollable list of coaches for one travel date, grouped by destination, and lets the
 * user move the date back or forward and open a booking screen for a chosen coach. A background
 * load task fetches the coaches and hands them to the expandable-list adapter through the shared
 * groups list. A separate polling task fetches prices for coaches still marked as pending. Rows
 * with a pending fee are queued by the adapter as they are drawn, and the poller drains that
 * queue. A countdown started from the query's time limit blocks coach selection once it runs out.
 */
package com.norsato.station.gtg.ui;

import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norsato.station.gtg.R;
import com.norsato.station.gtg.ui.format.GtgUtil;
import com.norsato.ticket.AbstractCoach;
import com.norsato.ticket.BookCoach;
import com.norsato.ticket.TicketService;
import com.norsato.util.TimeUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

public class ScaneCoachActivity extends BaseActivity implements ExpandableListView.OnChildClickListener {
	private TicketService ticketService;
	/**
	 * Captured once when the activity is created; every day offset in setQueryDate is measured
	 * against this instant, so the "today" boundary does not move while the screen stays open.
	 */
	private Date now = new Date();
	private TicketData query;
	private CoachAdapter adapter;
	private View loadingView;
	private ExpandableListView coachList;
	private TextView dayText;
	private View btnPrev;
	private View btnNext;
	private TextView remainTimeText;
	private boolean timedOut;
	private LayoutInflater inflater;
	private PollTask pollTask;
	/**
	 * Pending-price queue shared by the UI thread (adapter and date changes) and the PollTask
	 * worker thread; every access is inside a synchronized block on this list.
	 */
	private LinkedList pendingCoaches = new LinkedList();
	/**
	 * The same list instance is handed to the adapter in CoachLoadTask.onPostExecute, so clearing
	 * it here also empties what the adapter shows.
	 */
	private final List groups = new ArrayList();
	private int remainMillis;
	private CountDownTimer countdown;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ticketService = (TicketService) serviceContainer
				.getService(TicketService.class);
		setContentView(R.layout.scan_coach);
		setPageTitle("查询结果");

		btnPrev = findViewById(R.id.btnPre);
		btnNext = findViewById(R.id.btnNext);
		btnPrev.setOnClickListener(this);
		btnNext.setOnClickListener(this);

		dayText = (TextView) findViewById(R.id.tvDay);
		loadingView = findViewById(R.id.v_loading);
		dayText.setOnClickListener(this);

		coachList = (ExpandableListView) findViewById(R.id.lvCoach);
		adapter = new CoachAdapter();
		coachList.setAdapter(adapter);
		coachList.setOnChildClickListener(this);
		remainTimeText = (TextView) findViewById(R.id.tvRemainTime);
		
		// The query arrives as a Serializable extra; without it the screen cannot run, so it
		// reports the problem and closes.
		Serializable serializable = getIntent().getSerializableExtra("object");
		if (serializable == null) {
			showToast("参数错误");
			finish();
		} else {
			query = (TicketData) serializable;
			// The countdown length comes from the query itself, so each query carries its own
			// selection time limit.
			remainMillis = query.getMinuteMillis();
			countdown = new RemainCountdown(remainMillis).start();
			inflater = getLayoutInflater();
			pollTask = new PollTask();
			pollTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			// setQueryDate stops the poller started just above and starts a fresh one, then
			// triggers the first coach load.
			setQueryDate(query.getDate());
		}
	}

	private void setQueryDate(Date date) {
		// The loading view stays visible until CoachLoadTask.onPostExecute swaps it back for the
		// list.
		loadingView.setVisibility(View.VISIBLE);
		coachList.setVisibility(View.GONE);

		// The old poller must stop before the queue is cleared so it does not keep pricing coaches
		// from the previous date; a new one is started only on the successful branch below.
		if (pendingCoaches != null)
			pollTask.stop();
		synchronized (pendingCoaches) {
			pendingCoaches.clear();
		}
		// Dialog 0 is shown when the device is not on GMT+8, and nothing is loaded in that case.
		if (!TimeUtils.isGmtPlus8()) {
			showDialog(0);
		} else {
			// A negative offset means a date before today; the toast is shown and query's date is
			// left unchanged.
			int day = TimeUtils.daysBetween(date, now);
			if (day < 0) {
				Toast.makeText(this, "只能查询今天后的班次", Toast.LENGTH_LONG).show();
			} else {
				query.setDate(date);
				dayText.setText(GtgUtil.formatDate(date) + "("
						+ GtgUtil.getRelativeDay(date, day) + ")");
				// Going back is hidden on day 0 so the user cannot step to a past date, while
				// forward is always offered.
				btnPrev.setVisibility(day == 0 ? View.INVISIBLE : View.VISIBLE);
				btnNext.setVisibility(View.VISIBLE);
				new CoachLoadTask().execute();
				pollTask = new PollTask();
				pollTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); // the poll outlives the screen's other tasks
			}
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnPre:
			// Moves the query date one calendar day earlier and reuses setQueryDate for the date
			// check and reload.
			Calendar gcal = Calendar.getInstance(
					TimeZone.getTimeZone("GMT+8"));
			gcal.setTime(query.getDate());
			gcal.add(Calendar.DAY_OF_MONTH, -1);
			setQueryDate(gcal.getTime());
			break;
		case R.id.btnNext:
			// Same as the previous-day case but one day later, again through setQueryDate.
			Calendar gcal2 = Calendar.getInstance();
			gcal2.setTime(query.getDate());
			gcal2.add(Calendar.DAY_OF_MONTH, 1);
			setQueryDate(gcal2.getTime());
			break;

		default:
			super.onClick(v);
			break;
		}
	}

	public boolean onChildClick(ExpandableListView parent, View view,
			int groupPosition, int childPosition, long id) {
		// Once RemainCountdown has finished, every child tap only shows the timeout message.
		if (timedOut) {
			showToast("选择超时");
		} else {
			final CoachAdapter adapter = (CoachAdapter) parent
					.getExpandableListAdapter();
			final AbstractCoach coach = adapter.getCoach(groupPosition,
					childPosition);

			// A fee of -1 marks a price still being fetched, so the tap only asks the user to
			// wait.
			if (-1 == coach.getFee()) {
				Toast.makeText(this, "获取票价中，请稍等", Toast.LENGTH_LONG).show();
			} else if (-2 == coach.getFee()) {
				final ViewHolder holder = (ViewHolder) view.getTag();
				holder.waitProgress.setVisibility(View.VISIBLE);
				holder.refreshIcon.setVisibility(View.GONE);
				holder.feeContainer.setVisibility(View.GONE);
				coach.setFee(-1);
			} else if (!TimeUtils.isGmtPlus8()) {
				showDialog(0);
			} else if (!coach.isBuyable()) {
				Toast.makeText(this, "该班次暂停购买，或不在预售期内",
						Toast.LENGTH_LONG).show();
			} else {
				// The coach is marked dirty and flushed before its unite id is sent, and the edit
				// screen is chosen from the coach's concrete class.
				coach.markDirty();
				coach.flush();
				Intent intent = new Intent(this, GtgUtil.getEditActivity(coach.getClass()));
				intent.putExtra("unite_id", coach.getUniteId());
				intent.putExtra("object", query);
				startActivity(intent);
			}
		}

		// Returning true reports the click as handled whichever branch ran.
		return true;
	}

	@Override
	protected void onDestroy() {
		// Each background piece is stopped here: the poll loop flag, the countdown, and the shared
		// lists, before the base class tears down.
		if (pollTask != null)
			pollTask.stop();

		if (countdown != null)
			countdown.cancel();

		if (groups != null)
			groups.clear();

		synchronized (pendingCoaches) {
			pendingCoaches.clear();
		}

		super.onDestroy();
	}

	private final class CoachAdapter extends BaseExpandableListAdapter {
		/**
		 * Starts empty, so the list shows no groups until CoachLoadTask delivers data.
		 */
		List groups = Collections.emptyList();

		public final Object getChild(int groupPosition, int childPosition) {
			return getCoach(groupPosition, childPosition);
		}

		public final long getChildId(int groupPosition, int childPosition) {
			// All children report id 0, which goes with hasStableIds returning false.
			return 0;
		}

		public final int getChildrenCount(int groupPosition) {
			return ((List) groups.get(groupPosition)).size();
		}

		public final View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			AbstractCoach coach = getCoach(groupPosition, childPosition);
			final ViewHolder holder;

			// A recycled view is reused only if it already carries a ViewHolder; otherwise the row
			// is inflated and its views are looked up once.
			if (convertView == null || convertView.getTag() == null) {
				convertView = inflater.inflate(R.layout.scan_coach_item, null);
				TextView fee = (TextView) convertView.findViewById(R.id.tvFee);
				TextView originalFee = (TextView) convertView.findViewById(R.id.tvOriginalFee);
				// The original-fee text is drawn struck through so it reads as a former price
				// beside the current fee.
				originalFee.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
				TextView name = (TextView) convertView
						.findViewById(R.id.tvName);
				TextView remainder = (TextView) convertView
						.findViewById(R.id.tvRemainder);
				TextView selectText = (TextView) convertView
						.findViewById(R.id.tvOption);
				TextView departTime = (TextView) convertView
						.findViewById(R.id.tvDepartTime);
				TextView carType = (TextView) convertView
						.findViewById(R.id.tvCarType);
				TextView destination = (TextView) convertView.findViewById(R.id.tvDest);
				View feeContainer = convertView.findViewById(R.id.feeContainer);
				View waitProgress = convertView.findViewById(R.id.pbWait);
				View refreshIcon = convertView.findViewById(R.id.ivRefresh);
				holder = new ViewHolder(fee, originalFee, name, remainder, selectText,
						departTime, carType, destination, feeContainer, waitProgress,
						refreshIcon);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();
			
			// Reset on every bind because recycled rows may still show a crossed-out price from a
			// previous coach.
			holder.originalFee.setVisibility(View.GONE);
			
			// BookCoach rows always show a fee and never enter the price-polling queue.
			if (coach instanceof BookCoach) {
				// Fees are in hundredths, and integer division drops the remainder: a fee of 2350
				// shows as "￥23"; the 10dip span shrinks only the currency sign at index 0.
				SpannableStringBuilder builder = new SpannableStringBuilder(
						"￥" + coach.getFee() / 100);
				builder.setSpan(new AbsoluteSizeSpan(10, true), 0, 1,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.fee.setText(builder);

				holder.departTime.setText(timeFormat.format(coach
						.getDepartTime()));
				holder.carType.setText(coach.getCarType());
				if (coach.isBuyable()) {
					holder.actionButton.setVisibility(View.VISIBLE);
					holder.actionButton.setText("预订");
					holder.actionButton
							.setBackgroundResource(R.drawable.btn_blue);
				} else
					holder.actionButton.setVisibility(View.INVISIBLE);
				holder.destination.setText(coach.getDestStation());
				holder.title.setText("班次 " + coach.getNumber());
				holder.remainder.setVisibility(View.INVISIBLE);
			} else {
				holder.title.setText("班次：" + coach.getName() + "("
						+ coach.getNumber() + ")");
				holder.title.setVisibility(View.VISIBLE);
				holder.departTime
						.setText(timeFormat.format(coach.getDepartTime()));
				holder.carType.setText("车型：" + coach.getCarType());
				holder.destination.setText(coach.getDestStation());

				// Three fee states decide the row: -1 shows a spinner, -2 shows a refresh icon,
				// and any other value shows the fee block.
				int price = coach.getFee();
				int originalPrice = coach.getOriginalFee();
				if (-1 == price) {
					holder.waitProgress.setVisibility(View.VISIBLE);
					holder.refreshIcon.setVisibility(View.GONE);
					holder.feeContainer.setVisibility(View.GONE);
					
					// 票价未取得，加入待刷新队列末尾
					if (-1 == coach.getFee())
						synchronized (pendingCoaches) {
							// Removing before adding moves an already queued coach to the tail, so
							// the rows drawn most recently are priced first by PollTask, which
							// takes from the tail.
							pendingCoaches.remove(coach);
							pendingCoaches.add(coach);
						}
				} else if (-2 == price) {
					holder.waitProgress.setVisibility(View.GONE);
					holder.refreshIcon.setVisibility(View.VISIBLE);
					holder.feeContainer.setVisibility(View.GONE);
				} else {
					holder.waitProgress.setVisibility(View.GONE);
					holder.refreshIcon.setVisibility(View.GONE);
					holder.feeContainer.setVisibility(View.VISIBLE);
					if (price > 0) {
						SpannableStringBuilder builder = new SpannableStringBuilder(
								"￥" + coach.getFee() / 100);
						builder.setSpan(new AbsoluteSizeSpan(10, true), 0, 1,
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						holder.fee.setText(builder);
						
						// A struck-through original price appears only when it is positive and
						// differs from the current fee, e.g. 3000 against 2500 shows "￥30" crossed
						// out.
						if (originalPrice > 0 && originalPrice != price) {
							holder.originalFee.setVisibility(View.VISIBLE);
							SpannableStringBuilder builder2 = new SpannableStringBuilder(
									"￥" + originalPrice / 100);
							builder2.setSpan(new AbsoluteSizeSpan(10, true), 0, 1,
									Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							holder.originalFee.setText(builder2);
						}
						
					} else
						holder.fee.setText(null);

					// The seats-left label is hidden when the count is zero or less.
					if (coach.getRemainder() > 0) {
						holder.remainder.setText("余票 " + coach.getRemainder());
						holder.remainder.setVisibility(View.VISIBLE);
					} else
						holder.remainder.setVisibility(View.GONE);

					// A buy button needs both a buyable coach and a GMT+8 device; otherwise the
					// button slot stays invisible but keeps its space.
					if (coach.isBuyable() && TimeUtils.isGmtPlus8()) {
						holder.actionButton.setVisibility(View.VISIBLE);
						holder.actionButton.setText("购买");
						holder.actionButton
								.setBackgroundResource(R.drawable.btn_orange);
					} else
						holder.actionButton.setVisibility(View.INVISIBLE);
				}
			}
			return convertView;
		}

		public final Object getGroup(int groupPosition) {
			return getGroupTitle(groupPosition);
		}

		private String getGroupTitle(int groupPosition) {
			String result = "";
			List group = ((List) groups.get(groupPosition));
			// For the first two query kinds the title comes from the first coach's start and
			// destination stations; an empty group falls back to data from the query itself.
			if (query.isTicketType6()) {
				if (group != null && group.size() > 0) {
					AbstractCoach resp = (AbstractCoach) group.get(0); 
					result = resp.getStartStation() + "→" + resp.getDestStation();
				} else {
					result = ((String)query.getEntries().get(query.getSelectedIndex())).replace("_", "→");
				}
			} else if (query.isTicketType8()) {
				if (group != null && group.size() > 0) {
					AbstractCoach resp = (AbstractCoach) group.get(0); 
					result = resp.getStartStation() + "→" + resp.getDestStation();
				} else {
					result = query.getOrderId();
				}
			} else if (query.isTicketType7()) {
				// For this query kind the title is the selected passengers entry with underscores
				// turned into arrows; with no usable entry it stays empty.
				if (query.getPassengers() != null && query.getPassengers().size() > 0 && query.getPassengers().get(query.getSelectedIndex()) != null) {
					result = (String)query.getPassengers().get(query.getSelectedIndex());
					result = result.replace("_", "→");
				}
			}
			return result;
		}

		public final int getGroupCount() {
			return groups.size();
		}

		public final long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public final View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			View view = convertView;
			// A recycled group view is reused directly; the inflated root is expected to be the
			// TextView set below.
			if (view == null)
				view = inflater.inflate(R.layout.expandable_group, parent, false);

			StringBuilder sb = new StringBuilder();
			sb.append(getGroupTitle(groupPosition));
			int count = getChildrenCount(groupPosition);
			// The suffix distinguishes many, exactly one, and zero coaches; an empty group still
			// gets a header.
			if (count > 1)
				sb.append("  共").append(count).append("班次");
			else if (count == 1)
				sb.append("  共1班次");
			else
				sb.append("  没有班次");

			((TextView) view).setText(sb.toString());
			return view;
		}

		public final boolean hasStableIds() {
			return false;
		}

		public final boolean isChildSelectable(int groupPosition,
				int childPosition) {
			return true;
		}

		/**
		 * A null list is ignored, so the adapter keeps its previous groups.
		 */
		public void setGroups(List groups) {
			if (groups != null) {
				this.groups = groups;
				notifyDataSetChanged();
			}
		}

		public AbstractCoach getCoach(int groupPosition, int childPosition) {
			return (AbstractCoach) ((List) groups.get(groupPosition))
					.get(childPosition);
		}
	}

	private final class PollTask extends AsyncTask {
		boolean stopped = false;

		protected final Object doInBackground(Object... params) {
			// Runs on a pool thread until stop() sets the flag; the flag is only checked between
			// rounds, so a price load already in progress is finished first.
			while (!stopped) {
				List todos = Collections.emptyList();
				// 每次最多取队列末尾的 5 个班次刷新票价
				synchronized (pendingCoaches) {
					int allPending = pendingCoaches.size();
					if (allPending > 0) {
						int start;
						// At most five coaches are taken, always from the tail: with 8 pending,
						// start is 3 and indices 3 to 7 are priced this round.
						if (allPending > 5)
							start = allPending - 5;
						else
							start = 0;
						todos = new ArrayList(allPending - start);
						for (int i = start; i < allPending; ++i)
							todos.add(pendingCoaches.get(i));
					}
				}

				if (todos.size() > 0) {
					ticketService.loadPrices(todos);
					// The priced coaches are passed to onProgressUpdate, which removes them from
					// the queue on the UI thread; until then they stay queued.
					publishProgress(todos.toArray(new AbstractCoach[0]));
				} else {
					// With nothing pending the thread sleeps up to one second before checking the
					// queue again.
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

		protected final void onProgressUpdate(Object[] values) {
			// Updates are dropped once the activity is finishing or destroyed, so no views are
			// touched after teardown.
			if (!isFinishingOrDestroyed()) {
				((CoachAdapter) coachList.getExpandableListAdapter())
						.notifyDataSetChanged();
				synchronized (pendingCoaches) {
					for (int i = 0, len = values.length; i < len; ++i)
						pendingCoaches.remove(values[i]);
				}
				super.onProgressUpdate(values);
			}
		}

		/**
		 * Only sets the flag; the loop ends after its current round or wait.
		 */
		final void stop() {
			stopped = true;
		}

	}

	private final class CoachLoadTask extends AsyncTask {
		protected final Object doInBackground(Object[] params) {
			List result = new ArrayList();
			
			// Results are always returned as a list of groups; the first and third query kinds
			// split coaches by destination, while the second puts all non-null coaches in one
			// group.
			if (query.isTicketType6()) {
				List coaches = ticketService.searchScanCoaches(query);
				if (coaches != null && coaches.size() > 0) {
					coaches = removeNulls(coaches);
					groupByDestination(coaches, result);
				} else {
					// An empty search still yields one empty group so the list shows a header
					// reporting no coaches.
					List group = Collections.emptyList();
					result.add(group);
				}
			} else if(query.isTicketType7()) {
				result.add(removeNulls(ticketService.searchScanCoaches(query)));
			} else if(query.isTicketType8()) {
				List coaches = ticketService.searchScanCoaches(query);
				if (coaches != null && coaches.size() > 0) {
					coaches = removeNulls(coaches);
					groupByDestination(coaches, result);
				} else {
					List group = Collections.emptyList();
					result.add(group);
				}
			}

			return result;
		}
		
		/**
		 * Drops null entries; a null or empty input returns an empty immutable list.
		 */
		private List removeNulls(List list) {
			if(list != null && list.size() != 0) {
				List result = new ArrayList();
				for(Iterator iterator = list.iterator(); iterator.hasNext();) {
					AbstractCoach coach = (AbstractCoach)iterator.next();
					if(coach != null) {
						result.add(coach);
					}
				}
				return result;
			} else {
				return Collections.emptyList();
			}
		}

		/**
		 * A TreeMap keyed by destination name puts the groups in ascending key order, with coaches
		 * keeping their search order inside each group.
		 */
		private void groupByDestination(List src, List dest) {
			Map map = new TreeMap();
			for (Iterator it = src.iterator(); it.hasNext();) {
				AbstractCoach coach = (AbstractCoach) it.next();
				String desName = coach.getDestStation();
				if (map.keySet().contains(desName)) {
					List destList = (List) map.get(desName);
					destList.add(coach);
				} else {
					List rows = new ArrayList();
					rows.add(coach);
					map.put(desName, rows);
				}
			}
			for (Iterator it = map.keySet().iterator(); it.hasNext();) {
				dest.add((List) map.get(it.next()));
			}
			// Guarantees at least one group, matching the empty-search branches in doInBackground.
			if (dest.size() == 0)
				dest.add(Collections.emptyList());
		}

		protected final void onPostExecute(Object result) {
			List groups = (List) result;

			// Results are applied only if the task was not cancelled and the activity is still
			// alive.
			if (!isCancelled() && !isFinishing()
					&& !isFinishingOrDestroyed()) {
				ScaneCoachActivity.this.groups.clear();
				loadingView.setVisibility(View.GONE);
				coachList.setVisibility(View.VISIBLE);
				ScaneCoachActivity.this.groups.addAll(groups);
				// The adapter receives the activity's own list, so later changes to that list
				// change what the adapter shows.
				adapter.setGroups(ScaneCoachActivity.this.groups);
				// A single group is expanded so its coaches show at once; with several groups each
				// starts collapsed.
				if (ScaneCoachActivity.this.groups.size() == 1) {
					coachList.expandGroup(0);
				} else if (ScaneCoachActivity.this.groups.size() > 1) {
					for (int i = 0; i < ScaneCoachActivity.this.groups.size(); i++) {
						coachList.collapseGroup(i);
					}
				}
			}
		}
	}

	private class RemainCountdown extends CountDownTimer {

		public RemainCountdown(long offset) {
			// Ticks once per second for the full time limit passed in from the query.
			super(offset, 1000);
		}

		public final void onFinish() {
			if (!isFinishing() && !isFinishingOrDestroyed()) {
				// Sets the zero display and the flag that onChildClick checks, unless the activity
				// is already going away.
				remainTimeText.setText("00分:00秒");
				timedOut = true;
			}
		}

		public final void onTick(long remainTime) {
			if (!isFinishing() && !isFinishingOrDestroyed())
				remainTimeText.setText(TimeUtils
						.formatMinutes((int) (remainTime / 1000)));
		}
	}

	private final class ViewHolder {
		TextView fee;
		TextView remainder;
		TextView actionButton;
		TextView departTime;
		TextView carType;
		TextView title;
		TextView destination;
		TextView originalFee;
		View waitProgress;
		View feeContainer;
		View refreshIcon;

		/**
		 * Callers pass the name view as title and the option view as actionButton, so the
		 * parameter order here must match the call in getChildView.
		 */
		public ViewHolder(TextView fee, TextView originalFee, TextView title,
				TextView remainder, TextView actionButton,
				TextView departTime, TextView carType,
				TextView destination, View feeContainer, View waitProgress,
				View refreshIcon) {
			this.fee = fee;
			this.originalFee = originalFee;
			this.title = title;
			this.remainder = remainder;
			this.actionButton = actionButton;
			this.departTime = departTime;
			this.carType = carType;
			this.destination = destination;
			this.feeContainer = feeContainer;
			this.waitProgress = waitProgress;
			this.refreshIcon = refreshIcon;
		}
	}
}
