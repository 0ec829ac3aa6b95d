/*
 * Search form for coach tickets: the user picks a departure station (or all stations), a travel
 * date, a time band and a destination, then searchTickets packs them into a TicketInfo and opens
 * CoachActivity. The station spinner lists an all-stations entry at position 0 followed by the
 * stations from TicketService, so spinner positions run one ahead of list indexes throughout. The
 * shared calendar field holds the chosen date, and every date change goes through updateDateLabel,
 * which also sets pastDate for the later search check. Picking a station fills cityContainer with
 * clickable destination tags that search directly.
 */
package com.norsato.station.gtg.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norsato.station.gtg.R;
import com.norsato.station.gtg.ui.format.DropDownListener;
import com.norsato.station.gtg.ui.format.GtgUtil;
import com.norsato.system.InputHistory;
import com.norsato.ticket.BookStation;
import com.norsato.ticket.TicketInfo;
import com.norsato.ticket.TicketService;
import com.norsato.util.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class CoachSearchActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener,
		AdapterView.OnItemSelectedListener, MainActivity.IntentHandler {

	private LayoutInflater inflater;

	private Spinner startSpinner;
	private Spinner timeSpinner;

	private List stations;
	private TicketService stationService;
	private ViewGroup cityContainer;

	private TextView dateLabel;
	private Calendar calendar;
	private Date today;

	private AutoCompleteTextView destInput;

	private Button scanButton;

	private boolean pastDate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coach_search);
		setPageTitle("车票查询");

		// 显示扫一扫
		Button scanButton = (Button) findViewById(R.id.btn_left);
		scanButton.setText("扫一扫");
		scanButton.setVisibility(View.VISIBLE);
		this.scanButton = scanButton;
		
		this.scanButton.setOnClickListener(this);

		this.stationService = (TicketService) this.serviceContainer
				.getService(TicketService.class);
		this.calendar = Calendar.getInstance();
		// Today is captured before the calendar is moved, and getTime returns a separate Date, so
		// later date changes do not shift it.
		this.today = this.calendar.getTime();

		this.inflater = this.getLayoutInflater();

		this.dateLabel = (TextView) findViewById(R.id.tvDay);
		this.dateLabel.setOnClickListener(CoachSearchActivity.this);

		this.destInput = (AutoCompleteTextView) findViewById(R.id.txtDest);
		findViewById(R.id.btnAddDate).setOnClickListener(
				CoachSearchActivity.this);
		findViewById(R.id.btnDelDate).setOnClickListener(
				CoachSearchActivity.this);
		findViewById(R.id.btnSearch).setOnClickListener(
				CoachSearchActivity.this);

		// The form starts on tomorrow, which updateDateLabel then labels relative to today.
		calendar.add(Calendar.DATE, 1);
		this.updateDateLabel(calendar);

		this.startSpinner = (Spinner) findViewById(R.id.spStart);
		// Found before the first selection, which may call onItemSelected at once.
		this.cityContainer = (ViewGroup) findViewById(R.id.cityContainer);

		this.stations = stationService.listStations();

		// Capacity is one more than the station count to hold the leading all-stations entry.
		List nameList = new ArrayList(stations.size() + 1);
		nameList.add("全部客运站");
		for (int i = 0; i < stations.size(); i++) {
			BookStation station = ((BookStation) stations.get(i));
			nameList.add(station.getName());
		}

		ArrayAdapter stationsAdapter = new ArrayAdapter(this,
				R.layout.spinner_item, nameList);

		this.startSpinner.setAdapter(stationsAdapter);
		this.startSpinner.setOnItemSelectedListener(this);
		this.startSpinner.setSelection(0);

		this.timeSpinner = (Spinner) findViewById(R.id.spTime);

		// The index chosen in this spinner is passed unchanged as the time value of TicketInfo, 0
		// meaning any time.
		ArrayAdapter timeAdapter = new ArrayAdapter(this, R.layout.spinner_item,
				new String[] { "所有时刻", "凌晨(0-6点)", "上午(6-12点)", "中午(12-14点)",
						"下午(14-18点)", "晚上(18-24点)" });
		this.timeSpinner.setAdapter(timeAdapter);

		this.cityContainer = (ViewGroup) findViewById(R.id.cityContainer);
	}

	@Override
	public final void handleIntent(Intent intent) {
		String code = intent.getStringExtra("object");

		// Stays 0, the all-stations entry, when no depot matches the code; if several match, the
		// last one wins, and a match at index j is stored as j + 1 because of the leading entry.
		int position = 0;

		for (int j = 0; j < stations.size(); j++) {
			BookStation station = (BookStation) stations.get(j);
			if (station.getDepot().equals(code)) {
				position = j + 1;
			}
		}

		this.startSpinner.setSelection(position);
	}

	@Override
	protected void onResume() {
		// Only the last four saved destinations are read, and the adapter and dropdown listeners
		// are attached only when at least one exists; a threshold of 1 lets suggestions appear
		// after one typed character.
		if (this.destInput != null) {
			DropDownListener dropDownListener = new DropDownListener(this);

			List inputHistory = this.systemService.listInputHistories(4);

			if (inputHistory.size() > 0) {
				String[] history = new String[inputHistory.size()];

				for (int i = 0; i < history.length; i++) {
					history[i] = ((InputHistory) inputHistory.get(i))
							.getValue();
				}

				destInput.setAdapter(new ArrayAdapter<String>(this,
						R.layout.input_history_item, history));
				destInput.setThreshold(1);

				destInput.setOnFocusChangeListener(dropDownListener);
				destInput.setOnClickListener(dropDownListener);
			}
		}

		super.onResume();
	}

	@Override
	public void onItemSelected(AdapterView parent, View view, int position,
			long id) {
		// Position 0 has no station of its own, so the tags come from a station picked by the
		// current time modulo the station count; any other position is shifted down by one, e.g.
		// spinner position 3 shows the tags of stations index 2.
		if (position <= 0) {
			position = (int) (System.currentTimeMillis()
					% stations.size() & 0x7FFFFFFF);
		} else {
			position--;
		}

		List cities = ((BookStation) this.stations.get(position)).getTagList();
		// Old tags are removed first so tags of the previously selected station do not remain.
		cityContainer.removeAllViews();

		for (Iterator it = cities.iterator(); it.hasNext();) {
			ViewGroup item = (ViewGroup) this.inflater.inflate(
					R.layout.city_item, cityContainer, false);
			TextView text = (TextView) item.findViewById(R.id.city_item_text);
			text.setText((String) it.next());
			// Each tag's clicks come back to onClick under R.id.city_item_text.
			text.setOnClickListener(CoachSearchActivity.this);
			cityContainer.addView(item);
		}
	}

	@Override
	public void onNothingSelected(AdapterView parent) {
	}

	private void updateDateLabel(Calendar calendar) {
		// A negative difference marks the chosen date as past, which is recorded in pastDate at
		// the end.
		int dateDiff = TimeUtils.daysBetween(calendar.getTime(), today);

		StringBuilder sb = new StringBuilder();
		sb.append(calendar.get(Calendar.YEAR)).append("年");
		sb.append(calendar.get(Calendar.MONTH) + 1).append("月");

		// begin and end bracket only the day digits, so the 30dp size span enlarges the day number
		// and leaves year, month and the relative day name at normal size.
		int begin = sb.length();

		sb.append(calendar.get(Calendar.DATE));

		int end = sb.length();

		sb.append("日").append(' ');

		sb.append(GtgUtil.getRelativeDayName(this.calendar, dateDiff));

		SpannableStringBuilder ss = new SpannableStringBuilder(sb.toString());
		ss.setSpan(new AbsoluteSizeSpan(30, true), begin, end,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		this.dateLabel.setText(ss);

		pastDate = dateDiff < 0;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.city_item_text:
			// A tapped tag searches for its own text without saving it to the input history; the
			// search button below saves what was typed.
			this.searchTickets(((TextView) v).getText().toString(), false);
			break;
		case R.id.tvDay:
			// Dialog 1 is the date picker built in onCreateDialog.
			showDialog(1);
			break;
		case R.id.btnDelDate:
			// removeDialog discards any cached picker so the next showDialog(1) builds a new one
			// from the shifted date rather than the date it was first created with.
			this.calendar.add(Calendar.DATE, -1);
			this.updateDateLabel(calendar);
			removeDialog(1);
			break;
		case R.id.btnAddDate:
			this.calendar.add(Calendar.DATE, 1);
			this.updateDateLabel(calendar);
			removeDialog(1);
			break;
		case R.id.btnSearch:
			this.searchTickets(destInput.getText().toString(), true);
			break;
		case R.id.btn_left:
			startActivity(new Intent(this, ScanActivity.class));
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	private void searchTickets(String destination, boolean history) {
		// ArrayAdapter uses the position as item id, so this is the spinner position; 0 leaves
		// startCode null, meaning no single departure station.
		int stationPos = (int) this.startSpinner.getSelectedItemId();

		String startCode = null;

		if (stationPos > 0) {
			startCode = ((BookStation) this.stations.get(stationPos - 1))
					.getDepot();
		}

		// 判断时间设置
		if (!TimeUtils.isGmtPlus8()) {
			// When TimeUtils.isGmtPlus8 returns false the search stops and dialog 0 is shown,
			// which onCreateDialog here passes on to the base class to create.
			showDialog(0);
		} else {
			Date startDate = calendar.getTime();
			int time = (int) this.timeSpinner.getSelectedItemId();
			if (TextUtils.isEmpty(destination)) {
				Toast.makeText(this, "请输入目的地", Toast.LENGTH_LONG).show();
			} else if (this.pastDate) {
				Toast.makeText(this, "只能预订今天及之后的票", Toast.LENGTH_LONG).show();
			} else {
				if (history) {
					// The same limit of 4 is passed here as when onResume reads the history back.
					this.systemService.saveInputHistory(destination, 4);
				}

				Intent intent = new Intent(this, CoachActivity.class);
				intent.putExtra(
						"object",
						new TicketInfo(startCode, destination, startDate, time));
				startActivity(intent);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The picker opens on the calendar's date at the moment of creation; Activity caches the
		// dialog afterwards, which is why the date buttons call removeDialog.
		if (1 == id) {
			return new DatePickerDialog(this, this, calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH), calendar
							.get(Calendar.DAY_OF_MONTH));
		}
		return super.onCreateDialog(id);
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// DatePicker months are zero-based like Calendar.MONTH, so they are stored unchanged.
		this.calendar.set(Calendar.YEAR, year);
		this.calendar.set(Calendar.MONTH, month);
		this.calendar.set(Calendar.DATE, day);

		this.updateDateLabel(calendar);
	}

}
