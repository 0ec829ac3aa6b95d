/*
 * Looks up orders by ID card number. onResume reloads the saved ID card history (type 1) each time
 * the screen shows. The dropdown lists masked values, while historyValues keeps the full ones.
 * Picking an entry sets selectedHistory, which the search then uses in place of the masked text in
 * the field. A valid number is saved to history and passed to OrderActivity as the "object" extra.
 */
package com.norsato.station.gtg.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import com.norsato.station.gtg.R;
import com.norsato.station.gtg.ui.format.DropDownListener;
import com.norsato.station.gtg.ui.format.GtgUtil;
import com.norsato.tern.cache.StringUtil;
import com.norsato.system.InputHistory;

import java.util.ArrayList;
import java.util.List;

public class OrderSearchActivity
	extends BaseActivity
	implements AdapterView.OnItemClickListener, MainActivity.IntentHandler
{
	private AutoCompleteTextView idCardInput;
	/**
	 * Full history values, holding only those whose masked form is non-empty; onItemClick matches
	 * dropdown entries against it.
	 */
	List historyValues;

	String selectedHistory;
	private TextWatcher historyWatcher = new SearchTextWatcher(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_search);
		setPageTitle("订单查询");
		idCardInput = (AutoCompleteTextView)findViewById(R.id.txtIdCard);

		findViewById(R.id.btnSearch).setOnClickListener(this);
		findViewById(R.id.btnSearchbd).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		List histories = systemService.listInputHistories(1);

		// Resetting here drops a pick from an earlier visit, so a search never uses a value the
		// field no longer shows.
		selectedHistory = null;
		idCardInput.setText("");
		historyValues = new ArrayList(5);
		if (histories.size() > 0) {
			List idCards = new ArrayList(histories.size());
			for (int i = 0; i < histories.size(); i++) {
				String value = ((InputHistory)histories.get(i)).getValue();
					String masked = GtgUtil.maskIdCard(value);
				// Entries that mask to empty are left out of both lists, so every dropdown entry
				// has a full value behind it.
				if (!StringUtil.isEmpty(masked)) {
					idCards.add(masked);
					historyValues.add(value);
				}
			}

			ArrayAdapter adapter = new ArrayAdapter(this, R.layout.input_history_item, idCards);
			idCardInput.setAdapter(adapter);
			idCardInput.setThreshold(1);
			DropDownListener dropdown = new DropDownListener(this);
			idCardInput.setOnClickListener(dropdown);
			idCardInput.setOnFocusChangeListener(dropdown);
			idCardInput.setOnItemClickListener(this);
			idCardInput.addTextChangedListener(historyWatcher);
		}

		super.onResume();
	}

	@Override
	public final void handleIntent(Intent intent) {
		// Fills the field with an ID card passed in the "object" extra and leaves it alone if the
		// extra is empty.
		String extra = intent.getStringExtra("object");
		if (!TextUtils.isEmpty(extra)) {
			idCardInput.setText(extra);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnSearch: {
				String idCard = selectedHistory;
				if (StringUtil.isEmpty(idCard)) {
					idCard = idCardInput.getText().toString();
				}
				if (!GtgUtil.isValidIdCard(idCard)) {
					Toast.makeText(OrderSearchActivity.this, "请输入正确的身份证号码", Toast.LENGTH_LONG).show();
					break;
				}

				systemService.saveInputHistory(idCard, 1);
				Intent intent = new Intent(OrderSearchActivity.this, OrderActivity.class);
				intent.putExtra("object", idCard);
				startActivity(intent);
			}
			break;
			case R.id.txtIdCard: {
				AutoCompleteTextView dropdownInput = (AutoCompleteTextView)v;
				// Shows the whole history list when the field is empty and the popup is not
				// already open.
				if (TextUtils.isEmpty(dropdownInput.getText()) && !dropdownInput.isPopupShowing()) {
					dropdownInput.showDropDown();
				}
			}
			break;
			case R.id.btnSearchbd: {
				startActivity(new Intent(OrderSearchActivity.this, OrderLocalActivity.class));
			}
			break;
			default:
				super.onClick(v);
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// position counts within the dropdown as typing has filtered it, so the entry is found by
		// its masked form.
		Object masked = parent.getItemAtPosition(position);
		// The first history value whose mask matches wins, so if two numbers mask the same, the
		// earlier one is chosen.
		for (Object value : historyValues) {
			if (GtgUtil.maskIdCard((String)value).equals(masked)) {
				selectedHistory = (String)value;
				break;
			}
		}
	}
}
