/*
 * Thread started by the finalized sentinel: it logs memory in use, runs every live registered
 * callback, then re-arms the registry for the next collection.
 */
package com.norsato.tern.cache;

/**
 * garbage collector signal thread
 *
 */
final class GcSignalThread extends Thread {
	
	final CleanupRegistry registry;
	
	GcSignalThread(final CleanupRegistry registry, final String name){
		super(name);
		this.registry = registry;
	}
	
	@Override
	public final void run(){
		if(StringUtil.warnEnabled) {
			StringUtil.LOG.warn("GcSignal.finalize (" + this.registry.cleanables.size() + ")"
					+ " memory(KB): " +
					(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024+
					"/" + Runtime.getRuntime().totalMemory() / 1024);
		}

		this.registry.cleanupAll();
		this.registry.reinit();
	}
}
