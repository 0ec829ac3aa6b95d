/*
 * Waits in the background for a location fix from a LocationTracker and hands the best one found
 * to a ResultCallback. onPreExecute registers the task as a listener, onLocation keeps the fix
 * with the smallest accuracy value, doInBackground checks it once per second, and onPostExecute
 * unregisters and delivers it.
 */
package com.norsato.station.gtg.ui.format;

import android.os.AsyncTask;
import android.os.SystemClock;

import com.norsato.location.LocationCallback;
import com.norsato.location.LocationFix;
import com.norsato.location.LocationTracker;

public final class PollTask extends AsyncTask<Object, Object, Object> implements
		LocationCallback {
	public interface ResultCallback {
		void onResult(final LocationFix location);
	}

	private ResultCallback callback;
	private LocationTracker manager;
	private LocationFix cachedResult;
	private int maxWaitSeconds = 60, acceptThreshold = Integer.MAX_VALUE;
	private boolean registered, cancelled;

	public PollTask(final LocationTracker manager,
			final ResultCallback callback) {
		this.callback = callback;
		this.manager = manager;
	}

	/**
	 * doInBackground reads the limit on every poll, so call this before execute for a full
	 * 30-second limit.
	 */
	public final void useShortWait() {
		maxWaitSeconds = 30;
	}

	@Override
	protected final void onPreExecute() {
		manager.addListener(this);
		registered = true;
		super.onPreExecute();
	}

	@Override
	protected final Object doInBackground(Object... params) {
		int i = 0;
		LocationFix result;
		while (true) {
			SystemClock.sleep(1000);
			if (cancelled) {
				return null;
			}
			result = cachedResult;
			// Once the limit is reached, the best fix so far is returned, or null if none arrived.
			if (i >= maxWaitSeconds) {
				break;
			}
			// With a 60-second limit, a fix not accepted at i = 10 moves i to 45, leaving about 15
			// more polls for a better one.
			if (result != null) {
				if (result.accuracy <= acceptThreshold
						|| !manager.isGpsEnabled()) {
					return result;
				} else if ((maxWaitSeconds - i) > 15) {
					// a fix is available: wait at most 15 more seconds for a better one
					i = maxWaitSeconds - 15;
				}
			}
			i++;
		}
		return result;
	}

	@Override
	protected final void onPostExecute(Object result) {
		LocationFix location = (LocationFix) result;
		if (null != manager && registered) {
			manager.removeListener(this);
		}
		this.manager = null;
		cachedResult = null;
		if (!cancelled) {
			if (callback != null) {
				callback.onResult(location);
			}
		}
		callback = null;
	}

	@Override
	public final void onLocation(LocationFix fix) {
		if (null == cachedResult || fix.accuracy < cachedResult.accuracy) {
			cachedResult = fix;
		}
	}

	/**
	 * Does not call AsyncTask.cancel, so onPostExecute still runs and unregisters; only the
	 * callback is skipped.
	 */
	public final void cancel() {
		cancelled = true;
	}
}
