/*
 * Common base for the app's screens. onCreate fetches the application's service container and its
 * StationStore, so subclasses must call super.onCreate before they use either; resume and pause
 * are reported to Baidu's StatService. It also offers a title bar with a back button, a destroyed
 * flag for work that ends after the screen closes, and ProgressTask, an AsyncTask that shows a
 * progress dialog while it runs and calls its success or failure hook only if the screen is still
 * alive.
 */
package com.norsato.station.gtg.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.norsato.AppManager;
import com.norsato.GTGApplication;
import com.norsato.station.gtg.R;
import com.norsato.system.StationStore;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 界面基类
 */
public class BaseActivity extends Activity implements View.OnClickListener {

	/**
	 * One formatter is shared by all screens; SimpleDateFormat is not thread-safe, so it should be
	 * used from one thread at a time.
	 */
	public static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.CHINA);

	protected StationStore systemService;
    protected AppManager serviceContainer;

    /**
     * Covers destruction that did not come from finish, for which isFinishing returns false.
     */
    private boolean destroyed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        serviceContainer= ((GTGApplication) getApplication()).getCore();
        systemService=(StationStore) serviceContainer.getService(StationStore.class);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		StatService.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		StatService.onPause(this);
		super.onPause();
	}

	/**
	 * Needs a layout that contains tvPageTitle and btnGoBack, so call it after setContentView; the
	 * back button then reaches onClick below.
	 */
	protected final void setPageTitle(String title) {
		((TextView) findViewById(R.id.tvPageTitle)).setText(title);
		((Button) findViewById(R.id.btnGoBack)).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// A subclass that overrides onClick without calling super loses this back handling.
		case R.id.btnGoBack:
			finish();
			break;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}

	protected final boolean isFinishingOrDestroyed() {
		return isFinishing() || destroyed;
	}

	protected final DisplayMetrics getDisplayMetrics() {
		DisplayMetrics outMetrics =  new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		return outMetrics;
	}

	/**
	 * 拨打电话
	 * @param tel 电话号码
	 */
	protected final void dialPhone(String tel) {
		Intent intent = new Intent();
		// ACTION_DIAL opens the dialer with the number filled in; the user still has to start the
		// call.
		intent.setAction(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:"+tel));
		startActivity(intent);
	}

	/**
	 * Only id 0 is built here; every other id goes to the default implementation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// 对话框 0：提示时区设置不正确
		return id == 0
				? new AlertDialog.Builder(this).setTitle("时区设置不正确").setMessage(
						"您当前的手机时区设置不是标准的中国时间时区(GMT+8:00)，为保证班次查询与购票的正常，请进入\"设置\"->\"日期与时间\"，设置系统时区为 GMT+8:00时区和时间,并注意重启应用").setPositiveButton(
						"确定", new DateSettingsListener(this)).setNegativeButton("否", null).show()
				: super.onCreateDialog(id);
	}

    public final void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Raw AsyncTask whose doInBackground must return a non-null Boolean, because onPostExecute
     * casts the result and unboxes it.
     */
    protected abstract class ProgressTask extends AsyncTask {

        private ProgressDialog progressDialog;

        @Override
        protected void onPostExecute(Object o) {
            Boolean result = (Boolean) o;
            // The dialog is dismissed and a hook runs only while the task is not cancelled and the
            // screen is alive; otherwise the result is dropped.
            if (!isCancelled() && !isFinishing() && !isFinishingOrDestroyed()) {
                progressDialog.dismiss();
                if(result) {
                    onTaskSucceeded();
                } else {
                    onTaskFailed();
                }
            }
            // The dialog reference is cleared in every case so that the finished task does not
            // keep it.
            progressDialog = null;
        }

        public ProgressTask(Activity activity, String title) {
            // Defaults to a dialog the user can cancel.
            this(activity, title, true);
        }

        public ProgressTask(Activity activity, String text, boolean cancellable) {
            // The text becomes the dialog's message. When cancellable is true, a back press or a
            // touch outside cancels the dialog, and the cancel listener is given this task.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(text);
            progressDialog.setCancelable(cancellable);
            progressDialog.setCanceledOnTouchOutside(cancellable);
            if (cancellable) {
                progressDialog.setOnCancelListener(new AsyncCancelListener(this));
            }
            progressDialog.setOwnerActivity(activity);
        }

        @Override
        protected void onPreExecute() {
            // The dialog is not shown over a screen that is already finishing.
            if (!isFinishing()) {
                progressDialog.show();
            }
        }

        /**
         * Empty hooks by default; subclasses override the ones they need.
         */
        protected void onTaskSucceeded() {
        }

        protected void onTaskFailed() {
        }

        protected void onAborted() {
        }
    }
}
