/*
 * Tests that LruCache loads on a miss, evicts on cleanup and works at capacity zero, and that
 * TimerRunner survives a tick on a saturated TaskExecutor.
 */
package com.norsato.tern.cache;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class LruCacheTest {

	/** A miss loads through create (the hook the record store uses), cleanup evicts the least recent half. */
	@Test
	public void loadsOnMissAndEvictsLeastRecent() {
		LruCache cache = new LruCache(4, 1 << 28, "t") {
			@Override
			protected Object create(Object key) {
				return "v" + key;
			}
		};
		for (int i = 0; i < 10; i++)
			assertEquals("v" + i, cache.getOrCreate(i));
		// Touching key 0 makes it the most recent, so cleanup keeps it; of the ten entries, the
		// five least recent go.
		cache.getOrCreate(0);
		cache.cleanup();
		assertEquals(5, cache.size());
		assertEquals("v0", cache.getOrCreate(0));
		// An unchanged size shows that key 0 was a hit, not a fresh load.
		assertEquals(5, cache.size());
	}

	@Test
	public void startsEmptyWithCapacityZero() {
		LruCache cache = new LruCache(0, 1 << 28, "z") {
			@Override
			protected Object create(Object key) {
				return "v" + key;
			}
		};
		assertEquals("v1", cache.getOrCreate(1));
		assertEquals(1, cache.size());
	}

	/** A timer tick that finds the pool's three threads and sixteen slots taken must not throw, or it ends the timer. */
	@Test
	public void timerTickOnAFullPoolIsSkipped() {
		TaskExecutor executor = new TaskExecutor();
		CountDownLatch release = new CountDownLatch(1);
		try {
			// Nineteen blocked tasks fill the three threads plus the sixteen queue slots, leaving
			// no room when the tick runs.
			for (int i = 0; i < 19; i++)
				executor.execute(() -> {
					try {
						release.await();
					} catch (InterruptedException e) {
					}
				});
			new TimerRunner(executor, executor.new ExclusiveTask(() -> {})).run();
		} finally {
			// Released in finally so the blocked threads end even if run throws, which lets
			// shutdown finish.
			release.countDown();
			executor.shutdown();
		}
	}
}
