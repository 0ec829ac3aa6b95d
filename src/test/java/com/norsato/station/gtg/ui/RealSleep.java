/*
 * Robolectric shadow of SystemClock whose sleep blocks the calling thread for real time with
 * Thread.sleep, while keeping the paused clock's other behaviour.
 */
package com.norsato.station.gtg.ui;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * The app's 1 s tickers (pay countdown, alarm thread, splash) sleep on their own threads in real
 * time, as on a phone; Robolectric's own clock would race through them at once.
 * Set for every test in robolectric.properties.
 */
@Implements(SystemClock.class)
public class RealSleep extends ShadowPausedSystemClock {
	@Implementation
	protected static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag, so the sleeping thread's own loop can still see the
			// interrupt and stop.
			Thread.currentThread().interrupt();
		}
	}
}
