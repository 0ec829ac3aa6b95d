package com.norsato.tern.cache;

import java.util.TimerTask;
import java.util.concurrent.RejectedExecutionException;

final class TimerRunner extends TimerTask {

	private final TaskExecutor.ExclusiveTask task;
	final TaskExecutor owner;

	TimerRunner(final TaskExecutor owner, final TaskExecutor.ExclusiveTask task){
		this.owner = owner;
		this.task = task;
	}
	
	@Override
	public final void run() {
		// On each timer tick the task is handed to the pool only if canRun allows its mask. A tick
		// that the full pool refuses is skipped, so the timer and its other tasks keep running.
		try {
			if(this.task.isRunnable()) this.owner.execute(task);
		} catch(final RejectedExecutionException e) {
			// the next tick hands it over again
		}
	}
}
