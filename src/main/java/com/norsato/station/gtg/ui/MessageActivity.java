/*
 * Loads the station list once, for the picker and as the submit target, and reloads the message
 * list on every resume through LoadTask. Submitting trims the text, refuses it when empty, and
 * runs SubmitTask in the background; SubmitTask posts the text to the station at
 * selectedStationIndex and, on success, clears the input and reloads. LoadTask keeps only this
 * device's messages, pairs each with its reply, and marks newly answered ones read.
 */
package com.norsato.station.gtg.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.norsato.station.gtg.R;
import com.norsato.system.StationMessage;
import com.norsato.ticket.BookStation;
import com.norsato.ticket.TicketService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Messages this device sent to the stations, with the stations' replies, and a form to ask a
 * station (dialog 1 picks the station).
 */
public class MessageActivity extends BaseActivity {

	/**
	 * These fields are visible to the package, so other classes here can read or set them; the
	 * index starts at 0 and must fall inside stations when the label is set or a message is
	 * submitted.
	 */
	int selectedStationIndex;
	TextView selectButton;
	List stations;

	private EditText contentInput;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message);
		setPageTitle("留言");

		stations = ((TicketService) serviceContainer.getService(TicketService.class)).listStations();
		selectButton = (TextView) findViewById(R.id.btnSelectStation);
		selectButton.setOnClickListener(this);
		// With no stations the button keeps the text from the layout.
		if (stations.size() > 0) {
			selectButton.setText(((BookStation) stations.get(selectedStationIndex)).getName());
		}
		listView = (ListView) findViewById(R.id.lvMessage);
		contentInput = (EditText) findViewById(R.id.txtContent);
		findViewById(R.id.btnSubmit).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on each resume picks up replies that arrived while the screen was away.
		new LoadTask().execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSelectStation:
			showDialog(1);
			break;
		case R.id.btnSubmit:
			// Input made only of whitespace counts as empty once trimmed.
			String content = contentInput.getText().toString().trim();
			if (TextUtils.isEmpty(content)) {
				showToast("请输入疑问或建议的内容");
			} else {
				new SubmitTask(this, "提交中...").execute(content);
			}
			break;
		default:
			super.onClick(v);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id != 1) {
			return super.onCreateDialog(id);
		}
		// Names follow the order of stations, so a picked position is also an index into stations.
		String[] names = new String[stations.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = ((BookStation) stations.get(i)).getName();
		}
		return new AlertDialog.Builder(this).setAdapter(new ArrayAdapter(this, R.layout.spinner_item, names),
				new MessageStationSelectListener(this)).create();
	}

	final class SubmitTask extends ProgressTask {

		SubmitTask(Activity host, String message) {
			super(host, message);
		}

		@Override
		protected final Object doInBackground(Object... params) {
			BookStation station = (BookStation) stations.get(selectedStationIndex);
			// Success means addMessage returned a non-null result; the station is identified by
			// its depot.
			return systemService.addMessage((String) params[0], station.getDepot()) != null;
		}

		@Override
		public final void onTaskSucceeded() {
			// Clearing the input keeps the same text from being sent twice.
			contentInput.setText(null);
			Toast.makeText(MessageActivity.this, "感谢您的反馈，我们会尽快答复您", Toast.LENGTH_LONG).show();
			new LoadTask().execute();
		}
	}

	private final class LoadTask extends AsyncTask {

		@Override
		protected final Object doInBackground(Object... params) {
			List rows = new ArrayList();
			List messages = systemService.listMessages();
			for (int i = 0; i < messages.size(); i++) {
				StationMessage message = (StationMessage) messages.get(i);
				if (!systemService.isOwnMessage(message)) {
					continue;
				}
				Map row = new HashMap();
				row.put("content", message.getContent());
				// The author value fills the second line of each row.
				row.put("reply", message.getAuthor());
				rows.add(row);
				// A reply shown here is read: SpreadActivity stops showing its banner for it.
				if (!message.isRead() && !TextUtils.isEmpty(message.getAuthor())) {
					message.setRead(true);
					// markDirty comes before flush, so the read flag is written at once, before
					// the list is shown.
					message.markDirty();
					message.flush();
				}
			}
			return rows;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The result is dropped if the screen is closing, since its list may no longer be
			// shown.
			if (isFinishingOrDestroyed()) {
				return;
			}
			listView.setAdapter(new SimpleAdapter(MessageActivity.this, (List<Map<String, ?>>) result,
					android.R.layout.simple_list_item_2, new String[] { "content", "reply" },
					new int[] { android.R.id.text1, android.R.id.text2 }));
		}
	}
}
