/*
 * Shows one station's details and helps the user get there. The station record is looked up from
 * the unite_id extra. A distance label and a compass arrow follow the user's location and heading.
 * Buttons open a coach search, open a route plan to or from a typed place, or submit feedback.
 * Location fixes set baseAzimuth, the bearing to the station, and orientation events subtract the
 * device heading from it to turn the arrow. Both sources are attached in onResume and detached in
 * onPause, while the last known fix is applied once in onCreate.
 */
package com.norsato.station.gtg.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norsato.GTGApplication;
import com.norsato.location.LocationCallback;
import com.norsato.location.LocationFix;
import com.norsato.location.LocationTracker;
import com.norsato.station.gtg.R;
import com.norsato.system.StationStore;
import com.norsato.ticket.BookStation;
import com.norsato.tern.UniteId;

import java.util.List;

public class StationIntroActivity extends BaseActivity implements SensorEventListener, LocationCallback {

	private StationStore dataService;

	private BookStation station;

	private EditText poiInput;

	private TextView distanceText;

	private SensorManager sensorManager;

	private ImageView pointImage;

	/**
	 * Initial bearing in degrees from the user to the station, taken from the latest location fix.
	 * It is 0 until a fix arrives.
	 */
	private float baseAzimuth;

	/**
	 * Arrow angle of the last animation started, used as the start angle of the next one.
	 */
	private int lastRotation;

	private EditText contentInput;

	private LocationTracker locationTracker;

	private View switchButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.station_intro);
		setPageTitle("车站介绍");

		dataService = (StationStore) serviceContainer.getService(StationStore.class);

		final UniteId uniteId = (UniteId) getIntent().getSerializableExtra("unite_id");
		station = (BookStation) serviceContainer.getRecordFor(uniteId);

		poiInput = (EditText) findViewById(R.id.txtPoi);
		switchButton = findViewById(R.id.btnSwitch);
		switchButton.setOnClickListener(this);

		distanceText = (TextView) findViewById(R.id.tvDistance);

		findViewById(R.id.btnSearch).setOnClickListener(this);

		pointImage = (ImageView) findViewById(R.id.ivPoint);

		contentInput = (EditText) findViewById(R.id.txtContent);
		findViewById(R.id.btnSubmit).setOnClickListener(this);

		findViewById(R.id.btnSearchCoach).setOnClickListener(this);

		// The depot code picks a bundled photo. Any code not in the chain falls through to 0, so
		// no photo resource is set.
		final String stationId = station.getDepot();

		((TextView) findViewById(R.id.tvAddress)).setText(station.getAddress());
		((TextView) findViewById(R.id.tvIntro)).setText(station.getDescription());
		((ImageView) findViewById(R.id.ivStationPhoto)).setImageResource("0011".equals(stationId) ? R.drawable.station_photo_0011
				: "0015".equals(stationId) ? R.drawable.station_photo_0015 : "9991".equals(stationId) ? R.drawable.station_photo_9991
						: "0028".equals(stationId) ? R.drawable.station_photo_0028 : "0013".equals(stationId) ? R.drawable.station_photo_0013 : "0016".equals(stationId) ? R.drawable.station_photo_0016
								: "0022".equals(stationId) ? R.drawable.station_photo_0022 : "0025".equals(stationId) ? R.drawable.station_photo_0025 : 0);
		((TextView) findViewById(R.id.tvStationName)).setText(station.getName());

		this.sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

		locationTracker = ((GTGApplication) getApplication()).getLocationTracker();
		final LocationFix fix = locationTracker.getLastKnownFix();
		if (fix != null) {
			onLocation(fix);
		}
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		if (R.id.btnSearchCoach == id) {
			final Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("object", station.getDepot());
			intent.putExtra("index", CoachSearchActivity.class.getSimpleName());
			// CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity forward and
			// closes the activities above it, instead of stacking a new one.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		} else if (R.id.btnSwitch == id) {
			// The button's selected state sets the route direction. When it is selected, the typed
			// place is the destination, and the hint asks for one.
			v.setSelected(!v.isSelected());
			if (v.isSelected()) {
				poiInput.setHint("请输入目的地点");
			} else {
				poiInput.setHint("请输入出发地点");
			}
		} else if (R.id.btnSubmit == id) {
			final String content = contentInput.getText().toString().trim();
			if (TextUtils.isEmpty(content)) {
				showToast("请输入疑问或建议的内容");
			} else {
				new SubmitFeedbackTask(this, "提交中...").execute(content);
			}
		} else if (R.id.btnSearch == id) {
			final String poi = poiInput.getText().toString();
			if (TextUtils.isEmpty(poi)) {
				// On empty input the current hint is used as the error message, so the message
				// always matches the direction being asked for.
				Toast.makeText(this, poiInput.getHint().toString(), Toast.LENGTH_LONG).show();
			} else {
				String stationName;
				// Two depots are searched under a fixed name instead of the station's display
				// name. All other depots use getName().
				if ("9991".equals(station.getDepot())) {
					stationName = "番禺汽车客运站(清河东路)";
				} else if ("0028".equals(station.getDepot())) {
					stationName = "广州东站汽车客运站";
				} else {
					stationName = station.getName();
				}
				final Intent intent = new Intent(this, PlanActivity.class);
				// The switch decides the order of the last two entries. Unselected puts the typed
				// place, asked for as the departure, before the station; selected puts the station
				// first.
				if (switchButton.isSelected()) {
					intent.putExtra("array", new String[] { "广州", "广州", stationName, poi });
				} else {
					intent.putExtra("array", new String[] { "广州", "广州", poi, stationName });
				}
				startActivity(intent);
			}
		} else {
			super.onClick(v);
		}
	}

	@Override
	protected void onResume() {
		// Only the first orientation sensor found is used. A device without one gets no events, so
		// the arrow stays still while distance updates go on.
		List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
		if (sensors != null && sensors.size() > 0) {
			sensorManager.registerListener(this, sensors.get(0), SensorManager.SENSOR_DELAY_UI);
		}
		locationTracker.addListener(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Detaching both listeners here keeps sensor and location callbacks from reaching a paused
		// screen.
		sensorManager.unregisterListener(this);
		locationTracker.removeListener(this);
		super.onPause();
	}

	@Override
	public final void onLocation(LocationFix fix) {
		final float[] results = new float[2];
		// distanceBetween writes the distance in metres to results[0] and the initial bearing in
		// degrees to results[1], which is why the array has two slots.
		Location.distanceBetween(fix.latitude, fix.longitude, station.getPoint().getLatitude(), station.getPoint().getLongitude(), results);
		String text;
		// Under 1 km the label shows whole metres. Under 100 km it shows kilometres cut down by
		// integer division, so 2500.7 m becomes 2 km. Anything farther gets a fixed label.
		if (results[0] < 1000F) {
			text = String.valueOf((int) results[0]) + "米";
		} else if (results[0] < 100000F) {
			text = String.valueOf((int) results[0] / 1000) + "千米";
		} else {
			text = ">99千米";
		}

		distanceText.setText(text);
		this.baseAzimuth = results[1];
	}

	@Override
	public void onSensorChanged(final SensorEvent event) {
		// The heading is subtracted from the bearing so the arrow turns relative to the device: a
		// bearing of 90 and a heading of 30 give 60 degrees. Fractions are dropped, so a change of
		// less than a degree starts no animation.
		int currentRotation = (int) (baseAzimuth - event.values[0]);
		if (lastRotation != currentRotation) {
			final RotateAnimation animation = new RotateAnimation(lastRotation, currentRotation, Animation.RELATIVE_TO_SELF, 0.5F,
					Animation.RELATIVE_TO_SELF, 0.5F);
			// The duration grows by 3 ms per degree, so a turn from 0 to 60 takes 180 ms.
			// Fill-after holds the end angle, so the next animation starts where this one stopped.
			animation.setDuration(Math.abs(lastRotation - currentRotation) * 3);
			animation.setFillAfter(true);
			pointImage.startAnimation(animation);
			lastRotation = currentRotation;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Sends the feedback text for this station off the UI thread behind a progress message. The
	 * result is true only when addMessage returns non-null.
	 */
	final class SubmitFeedbackTask extends ProgressTask {

		public SubmitFeedbackTask(final Activity host, final String message) {
			super(host, message);
		}

		@Override
		protected final Object doInBackground(final Object... params) {
			final String content = (String) params[0];
			return dataService.addMessage(content, station.getDepot()) != null;
		}

		@Override
		public final void onTaskFailed() {
		}

		@Override
		public final void onTaskSucceeded() {
			contentInput.setText(null);
			Toast.makeText(StationIntroActivity.this, "感谢您的反馈，我们会尽快答复您", Toast.LENGTH_LONG).show();
		}
	}
}
