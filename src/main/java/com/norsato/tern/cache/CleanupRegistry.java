/*
 * Runs registered cleanup callbacks after the garbage collector reclaims a softly held sentinel
 * object. Callbacks are held through WeakReferences, once each by identity. When the sentinel is
 * finalized it starts GcSignalThread, which calls cleanupAll and then reinit to arm a new sentinel
 * and a new thread. cleanupAll copies the live callbacks under the list lock and runs them outside
 * it.
 */
package com.norsato.tern.cache;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class CleanupRegistry {

	private final static CleanupRegistry INSTANCE = new CleanupRegistry();
	
	/**
	 * gc signal trigger(being collected)
	 */
	protected final class GcSentinel {
		/**
		 * Runs on the finalizer thread once the collector has cleared the soft reference and
		 * reclaimed the sentinel.
		 */
		@Override
		protected final void finalize() throws Throwable {
			CleanupRegistry.this.gcThread.start();
		}
	}

	transient SoftReference sentinelRef;
	
	private volatile Thread gcThread;
	
	/**
	 * Entries are weakly held, so a cache that nothing else references drops out and cleanupAll
	 * prunes its slot.
	 */
	final ArrayList cleanables = new ArrayList();
	
	CleanupRegistry(){
		reinit();
	}
	
	public static interface Cleanable {
		void cleanup();
	}
	
	/**
	 * Returns false for null or for a callback already present, compared by identity.
	 */
	private boolean add(final Cleanable cleanable){
		if(cleanable == null) return false;
		
		synchronized(cleanables){
			WeakReference ref;
			for(int i=cleanables.size()-1; i>=0; i--){
				ref = (WeakReference)cleanables.get(i);
				if(ref != null && ref.get() == cleanable) return false;
			}
			
			cleanables.add(new WeakReference(cleanable));
			if(StringUtil.traceEnabled) {
				StringUtil.LOG.trace("Cleanables add(" + cleanables.size() + "):" + cleanable.hashCode());
			}
			return true;
		}
	}
	
	public static boolean register(final Cleanable cleanable){
		return INSTANCE.add(cleanable);
	}
	
	/**
	 * Builds a new thread each round, since a Thread can be started only once.
	 */
	@SuppressWarnings("unchecked")
	final void reinit(){
		sentinelRef = new SoftReference(new GcSentinel());
		this.gcThread = new GcSignalThread(this, "GcSignal.finalize");

		if(StringUtil.traceEnabled) {
			StringUtil.LOG.trace("GcSignal.reinit (" + cleanables.size() + ")"
					+ " memory(KB): " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024 + "/"
							+ Runtime.getRuntime().totalMemory() / 1024);
		}
		
	}
	
	/**
	 * 不使用iterator。
	 */
	final void cleanupAll(){
		Cleanable cleanable;
		final ArrayList list;
		// Walking backwards keeps removals from shifting unvisited slots; reading the copy
		// backwards again runs callbacks in registration order.
		synchronized(this.cleanables){
			list = new ArrayList(this.cleanables.size());
			for(int i=cleanables.size()-1; i>=0; i--){
				cleanable = (Cleanable)((WeakReference)this.cleanables.get(i)).get();
				if(cleanable == null) {
					StringUtil.LOG.warn("Cleanables remove null element at " + i);
					cleanables.remove(i); 
				} else {
					list.add(cleanable);
				}
			}
		}

		for(int i=list.size()-1; i>=0; i--){
			cleanable = (Cleanable)list.get(i);
			try {
				cleanable.cleanup();
			} catch(Throwable t){
				StringUtil.LOG.error(new StringBuilder(String.valueOf(cleanable.toString())).append(" cleanupAtGC failed.").toString(), t);
			}
		}
	}
}
