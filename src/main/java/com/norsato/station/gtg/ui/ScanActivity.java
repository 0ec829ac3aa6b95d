/*
 * Runs a camera QR scanner and turns each scanned text into a ticket lookup that leads to the next
 * screen. The camera opens once a preview surface exists, either directly in onResume or later in
 * surfaceCreated. onPause stops the CaptureHandler and closes the driver, so each resume builds a
 * fresh handler. onScanResult starts TicketDataLoadTask, and depending on the payload's type it
 * opens ChooseDestActivity or ScaneCoachActivity directly, or first runs DestListLoadTask or
 * CoachLoadTask. The busy flag is set while a lookup runs and cleared on each failure or abort,
 * and each of these posts restartWhat so that scanning resumes.
 */
package com.norsato.station.gtg.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import com.norsato.station.gtg.R;
import com.norsato.tern.cache.StringUtil;
import com.norsato.ticket.TicketService;
import com.zxing.camera.CameraManager;
import com.zxing.decoding.CaptureHandler;
import com.zxing.decoding.InactivityTimer;
import com.zxing.view.ViewfinderView;

import java.util.List;
import java.util.Vector;

public class ScanActivity  extends BaseActivity  implements SurfaceHolder.Callback,
	View.OnClickListener
{
	/**
	 * Message restartWhat (1) is posted 1 s after each scan result and after
	 * every failed or aborted load.
	 */
	private Handler handler = new ScanMessageHandler(this);
	private final int restartWhat = 1;
	private final int quitWhat = 2;
	
	CaptureHandler captureHandler;
	/**
	 * True between surfaceCreated and surfaceDestroyed, and it tells onResume whether the camera
	 * can open now or must wait for the surface callback.
	 */
	private boolean hasSurface;
	private InactivityTimer inactivityTimer;
	private CameraManager cameraManager;
	private Button flashButton;
	private Vector decodeFormats;
	private String characterSet;
	private TicketService ticketService;
	private TicketData scanPayload;
	/**
	 * Set by a non-empty scan and cleared only when a lookup step fails or is aborted; it stays
	 * set when the screen moves on to the next activity.
	 */
	boolean busy;
	private ViewfinderView viewfinderView;
	private SurfaceView previewView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan);
		setPageTitle("扫一扫");
		this.ticketService = (TicketService) this.serviceContainer
				.getService(TicketService.class);
		// init is called before get, which returns the manager used here for every open, close and
		// flash call.
		CameraManager.init(this.getApplication());
		this.cameraManager = CameraManager.get();
		this.viewfinderView = ((ViewfinderView) findViewById(R.id.viewfinder_view));
		this.previewView = ((SurfaceView) findViewById(R.id.preview_view));
		this.hasSurface = false;
		this.inactivityTimer = new InactivityTimer(this);
		this.flashButton = ((Button)findViewById(R.id.btn_left));
		this.flashButton.setText("打开闪光灯");
		this.flashButton.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceHolder surfaceHolder = this.previewView.getHolder();
		if (this.hasSurface) {
			// The surface survived the pause, so surfaceCreated will not fire again and the camera
			// has to be opened here.
			boolean initSuccess = initCamera(surfaceHolder);
			if (!initSuccess) {
				showToast("请允许获取摄像头权限");
				finish();
			}
		} else {
			// With no surface yet, opening the camera waits for surfaceCreated through this
			// callback.
			surfaceHolder.addCallback(this);
			// Older Android versions need push buffers for camera preview.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		this.decodeFormats = null;
		this.characterSet = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The handler is quit before closeDriver, and nulling the field makes the next initCamera
		// build a new CaptureHandler.
		if (this.captureHandler != null) {
			this.captureHandler.quitSynchronously();
			this.captureHandler = null;
		}
		this.cameraManager.closeDriver();
		
	}

	@Override
	protected void onDestroy() {
		this.inactivityTimer.shutdown();
		super.onDestroy();
	}

	/**
	 * Empty text only shows a toast, while any other text sets busy and starts the lookup with
	 * that text.
	 */
	public final void onScanResult(com.google.zxing.Result result) {
		this.inactivityTimer.onActivity();
		if (StringUtil.isEmpty(result.getText())) {
			showToast("扫描失败！");
		} else {
			this.busy = true;
			final String value = result.getText();
			new TicketDataLoadTask().execute(new String[]{value});
		}
		this.handler.sendEmptyMessageDelayed(restartWhat, 1000L);
	}
	
	/**
	 * Returns false instead of throwing when opening fails, and both callers then show a
	 * permission toast and finish. The flash button visibility and the CaptureHandler are set only
	 * while no handler exists, so a call with a live handler only reopens the driver.
	 */
	private boolean initCamera(SurfaceHolder surfaceHolder){
		boolean success=false;
		try{
			this.cameraManager.openDriver(surfaceHolder);
			if(this.captureHandler==null){
				flashButton.setVisibility(this.cameraManager.isFlashSupported()?View.VISIBLE:View.GONE);
				this.captureHandler = new CaptureHandler(this, this.decodeFormats,
						this.characterSet);
			}
			success=true;
		}catch (Exception e) {
			success=false;
		}
		return success;
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceholder) {
		// The hasSurface check keeps a repeated callback from opening the camera twice.
		if(!this.hasSurface){
			this.hasSurface=true;
			boolean initSuccess=initCamera(surfaceholder);
			if(!initSuccess){
				showToast("您拒绝了摄像头访问权限，请允许！");
				finish();
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		this.hasSurface=false;
	}

	public final ViewfinderView getViewfinderView() {
		return this.viewfinderView;
	}

	/**
	 * Returns null while paused, since onPause clears captureHandler.
	 */
	public final Handler getHandler() {
		return this.captureHandler;
	}

	final boolean isStopped() {
		return isFinishingOrDestroyed();
	}

	/**
	 * Called by ScanMessageHandler before it restarts the scan; nothing needs resetting.
	 */
	static void beforeHandleMessage(ScanActivity activity) {
	}

	public final void drawViewfinder() {
		this.viewfinderView.drawViewfinder();
	}
	@Override
	public void onClick(View view){
		// isOn is read before toggling, so the label names the next action: a flash that was on is
		// turned off and the button again offers to turn it on. If a flash call throws, only a
		// toast is shown and the label is left unchanged.
		if (this.flashButton == view) {
			try {
				boolean isOn=this.cameraManager.isFlashOn();
				if(isOn){
					this.cameraManager.turnOffFlash();
				}else{
					this.cameraManager.turnOnFlash();
				}
				this.flashButton.setText((isOn?"打开":"关闭")+"闪光灯");
			} catch (Exception e) {
				showToast("硬件不支持");
			}
		}else{
			super.onClick(view);
		}
	}

	private final class TicketDataLoadTask extends ProgressTask {
		private String ticketJson;

		@Override
		protected Object doInBackground(Object... params) {
			// strings[0] is the scanned text passed by onScanResult, and success means the
			// service's answer converted to a non-null string.
			String[] strings=(String[])params;
			if (strings != null) {
				ticketJson = StringUtil
						.toString(ScanActivity.this.ticketService
								.getQRCode(strings[0]));
				if (ticketJson != null) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}

		public TicketDataLoadTask() {
			super(ScanActivity.this, "数据加载中");
			this.ticketJson = "";
		}

		@Override
		protected void onAborted() {
			ScanActivity.this.busy = false;
			ScanActivity.this.handler.sendEmptyMessageDelayed(restartWhat, 1000L);
		}

		@Override
		protected void onTaskSucceeded() {
			// The payload is kept on the activity because DestListLoadTask and CoachLoadTask read
			// and fill it after this task ends.
			ScanActivity.this.scanPayload = TicketData.obtain(this.ticketJson);
			if (!ScanActivity.this.scanPayload.isValid()) {
				ScanActivity.this.showToast("无效的扫内容");
				ScanActivity.this.busy = false;
				ScanActivity.this.handler.sendEmptyMessageDelayed(restartWhat, 1000L);
			} else {
				Intent intent;

				// Type 6 with more than one station goes to destination choice, while a single
				// station is selected as index 0 here and the coach screen opens at once. Type 8
				// first resolves an id through CoachLoadTask, and type 7 first loads route names
				// through DestListLoadTask.
				if (ScanActivity.this.scanPayload.isTicketType6()) {
					if (ScanActivity.this.scanPayload.getStationNames().size() > 1) {
						intent = new Intent(ScanActivity.this,
								ChooseDestActivity.class);
						intent.putExtra("object",
								ScanActivity.this.scanPayload);
						ScanActivity.this.busy = true;
						ScanActivity.this.startActivity(intent);
						ScanActivity.this.finish();
					} else {
						intent = new Intent(ScanActivity.this,
								ScaneCoachActivity.class);
						ScanActivity.this.scanPayload.setSelectedIndex(0);
						intent.putExtra("object",
								ScanActivity.this.scanPayload);
						ScanActivity.this.startActivity(intent);
						ScanActivity.this.finish();
					}

				} else if (ScanActivity.this.scanPayload.isTicketType8()) {
						new CoachLoadTask().execute(new Void[] {});
					ScanActivity.this.busy = true;
				} else if(ScanActivity.this.scanPayload.isTicketType7()) {
					ScanActivity.this.busy=true;
					new DestListLoadTask().execute(new Void[] {});
				}
			}
		}

		@Override
		protected void onTaskFailed() {
			ScanActivity.this.busy=false;
			ScanActivity.this.handler.sendEmptyMessageDelayed(restartWhat, 1000L);
		}
	}

	private final class DestListLoadTask extends ProgressTask {
		@Override
		protected Object doInBackground(Object... params) {
			// The route names are stored on the payload even when null, and only a non-null list
			// counts as success.
			List passengers = ScanActivity.this.ticketService
					.getRouteNames(ScanActivity.this.scanPayload
							.getEntryList());
			ScanActivity.this.scanPayload.setPassengers(passengers);
			return passengers != null;
		}

		public DestListLoadTask() {
			super(ScanActivity.this, "数据加载中");
		}

		@Override
		protected void onAborted() {
			ScanActivity.this.busy = false;
			ScanActivity.this.handler.sendEmptyMessageDelayed(restartWhat, 1000L);
		}

		@Override
		protected void onTaskSucceeded() {
			Intent intent;
			// The branch depends on the number of entries, not on the loaded names: a single entry
			// selects index 0 and skips destination choice.
			if (ScanActivity.this.scanPayload.getEntryList().size() == 1){
				 intent = new Intent(ScanActivity.this,
						ScaneCoachActivity.class);
				ScanActivity.this.scanPayload.setCurrentIndex(0);
			} else {
				intent = new Intent(ScanActivity.this,
						ChooseDestActivity.class);
			}
			intent.putExtra("object",
					ScanActivity.this.scanPayload);
			ScanActivity.this.startActivity(intent);
			ScanActivity.this.finish();
		}

		@Override
		protected void onTaskFailed() {
			ScanActivity.this.busy = false;
			ScanActivity.this.handler.sendEmptyMessageDelayed(restartWhat, 1000L);
		}
	}

	private final class CoachLoadTask extends ProgressTask {
		@Override
		protected Object doInBackground(Object... params) {
			// The service result is stored as the payload's order id only when non-null, and a
			// null result fails the task, so the coach screen opens only with an id set.
			String id = ScanActivity.this.ticketService
					.getStationName(ScanActivity.this.scanPayload
							.getCurrentEntry());
			boolean succeed = id != null;
			if (succeed) {
				ScanActivity.this.scanPayload.setOrderId(id);
			}
			return succeed;
		}

		public CoachLoadTask() {
			super(ScanActivity.this, "数据加载中");
		}

		@Override
		protected void onAborted() {
			ScanActivity.this.busy = false;
			ScanActivity.this.handler.sendEmptyMessageDelayed(restartWhat, 1000L);
		}

		@Override
		protected void onTaskSucceeded() {
			Intent intent = new Intent(ScanActivity.this,
					ScaneCoachActivity.class);
			intent.putExtra("object",
					ScanActivity.this.scanPayload);
			ScanActivity.this.startActivity(intent);
			ScanActivity.this.finish();
		}

		@Override
		protected void onTaskFailed() {
			ScanActivity.this.busy = false;
			ScanActivity.this.handler.sendEmptyMessageDelayed(restartWhat, 1000L);
		}
	}
}
