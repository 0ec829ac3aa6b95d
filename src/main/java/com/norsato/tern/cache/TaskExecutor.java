/*
 * Runs background work on a small thread pool, either directly through execute or repeatedly
 * through a daemon Timer. schedule wraps a task in ExclusiveTask and has the timer hand it to the
 * pool every 15 seconds after a 60-second delay. The wrapper's running flag keeps two runs of one
 * task from overlapping.
 */
package com.norsato.tern.cache;

import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor implements Executor {

	protected final ThreadLocal currentExecutor = new ThreadLocal();
	protected final class ExclusiveTask implements Runnable {
		final Runnable task;
		volatile boolean running;
		final int mask;
		
		ExclusiveTask(Runnable task){
			this.task = task;
			mask = 0;
		}

		@Override
		public final void run() {
			// Claims the task under its own monitor; a tick that finds it still running returns at
			// once.
			synchronized(this) {
				if(running) return;
				running=true;
			}
			
			// Marks this thread so that isCurrentExecutor is true while the task runs.
			currentExecutor.set(TaskExecutor.this);
			try {
				this.task.run();
			} catch(final Throwable t){
				StringUtil.LOG.error(t,t);
			}
			currentExecutor.set(null);

			this.running = false;
		}
		/**
		 * With mask fixed at 0, this is true only for a query mask of 0.
		 */
		public final boolean matches(final int mask) {
			return (mask == (this.mask & mask));
		}

		public final boolean isRunnable() {
			return TaskExecutor.this.canRun(this.mask);
		}
	}

	protected final ArrayList pendingTasks = new ArrayList();
		
	/**
	 * Uses one core thread and at most three; once all three are busy and 16 tasks are queued,
	 * execute throws RejectedExecutionException.
	 */
	protected final ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 3, 60L, 
			TimeUnit.SECONDS, new ArrayBlockingQueue(16));
	
	protected final Timer timer = new Timer("Background-Task",true);

	public final synchronized void schedule(final Runnable task){
		final ExclusiveTask runner = new ExclusiveTask(task);
		timer.schedule(new TimerRunner(this, runner), 60000L, 15000L);
	}
	
	public final boolean isCurrentExecutor() {
		return (this == currentExecutor.get());
	}

	@Override
	public void execute(Runnable task) {
		pool.execute(task);
	}
	
	protected final void runPending(final int mask){
		final ArrayList pending = this.pendingTasks;
		ExclusiveTask task;
		// Walks backwards so that removing a started task does not shift the ones not yet checked.
		for(int i=pending.size()-1; i>=0; i--){
			task = (ExclusiveTask)pending.get(i);
			if(!task.matches(mask)) continue;
			if(task.isRunnable()){
				pending.remove(i);
				this.execute(task);
			}
		}
	}

	public boolean canRun(int mask) {
		return true;
	}

	public final void shutdown() {
		this.timer.cancel();
		this.pendingTasks.clear();
		this.pool.shutdown();
	}
	
}
