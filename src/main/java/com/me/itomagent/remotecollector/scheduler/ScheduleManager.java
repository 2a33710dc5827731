/*
 * Wraps a ScheduledExecutorService whose threads are named from a format string. It records each
 * scheduled task's future in a map keyed by the caller's Runnable, so cancel finds it by that same
 * reference. Every task runs through wrapTask, which logs and swallows exceptions and skips the
 * run once this manager's critical flag is set. Each instance adds itself to a static list at
 * construction, and signalCriticalIssue sets the flag on all of them; nothing clears it. All times
 * and delays are in milliseconds.
 */
package com.me.itomagent.remotecollector.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ScheduleManager {
	/**
	 * Volatile so that pool threads running wrapped tasks see the change made by
	 * signalCriticalIssue.
	 */
	private volatile boolean isCriticalIssue = false;

	/**
	 * Every manager ever constructed; entries are never removed, even after shutdown.
	 */
	private static List<ScheduleManager> scheduleManagers = new ArrayList<>();
	private final ScheduledExecutorService executor;
	private final String threadNameFormat;
	/**
	 * Keys are the caller's Runnable, not the wrapper. Scheduling the same Runnable twice replaces
	 * its earlier entry, leaving the first future unreachable through cancel.
	 */
	private final Map<Runnable, ScheduledFuture<?>> taskMap;
	private static final Logger LOGGER = Logger.getLogger(ScheduleManager.class.getName());

	public ScheduleManager(String threadNameFormat, int threadPool) {
		super();
		this.threadNameFormat = threadNameFormat;
		this.executor = Executors.newScheduledThreadPool(threadPool, new CustomThreadFactory(this.threadNameFormat));
		this.taskMap = new ConcurrentHashMap<>();
		cleanupTasks();
		scheduleManagers.add(this);
		LOGGER.log(Level.INFO, "New Scheduler for {0} is initialized with thread pool {1}", new Object[]
		{ threadNameFormat, threadPool });
	}

	public boolean increaseThreadPoolSize() {
		return increaseThreadPoolSize(1);
	}

	/**
	 * Only a ScheduledThreadPoolExecutor is resized; for any other executor nothing changes, yet
	 * true is still returned.
	 */
	public boolean increaseThreadPoolSize(int sizeToBeIncreased) {
		if (executor instanceof ScheduledThreadPoolExecutor) {
			((ScheduledThreadPoolExecutor) executor).setCorePoolSize(((ScheduledThreadPoolExecutor) executor).getCorePoolSize() + sizeToBeIncreased);
		}
		return true;
	}

	/**
	 * Drops entries whose future has completed or been cancelled, so finished one-shot tasks do
	 * not pile up. It is called from the constructor and from scheduleAtDelay only.
	 */
	private void cleanupTasks() {
		taskMap.entrySet().removeIf(entry ->
		{
			ScheduledFuture<?> future = entry.getValue();
			return future.isDone() || future.isCancelled();
		});
	}

	/**
	 * Takes an absolute epoch-millisecond time and turns it into a delay from now, so now+5000
	 * gives 5000 ms. A time already past is rejected, while a delay of exactly 0 is accepted.
	 */
	public ScheduledFuture schedule(Runnable task, long time) throws NullPointerException, IllegalArgumentException {
		if (task == null) {
			throw new NullPointerException("Task cannot be null");
		}
		long delay = time - System.currentTimeMillis();
		if (delay < 0) {
			throw new IllegalArgumentException("Delay must be greater than zero");
		}
		return this.scheduleAtDelay(task, delay);
	}

	public ScheduledFuture scheduleAtDelay(Runnable task, long delay) throws NullPointerException {
		if (task == null) {
			throw new NullPointerException("Task cannot be null");
		}
		// A negative delay is clamped so the task runs immediately instead of failing.
		if (delay < 0) {
			delay = 0;
		}
		ScheduledFuture<?> future = executor.schedule(wrapTask(task), delay, TimeUnit.MILLISECONDS);
		// Purging before the put keeps the map from growing with finished one-shot tasks.
		cleanupTasks();
		taskMap.put(task, future);
		return future;
	}

	public ScheduledFuture scheduleAtFixedRate(Runnable task, long initialDelay, long period) throws NullPointerException {
		if (task == null) {
			throw new NullPointerException("Task cannot be null");
		}
		// The wrapper swallows exceptions, so a failing run does not stop later runs. A period of
		// zero or less is rejected by the executor.
		ScheduledFuture<?> future = executor.scheduleAtFixedRate(wrapTask(task), initialDelay, period, TimeUnit.MILLISECONDS);
		taskMap.put(task, future);
		return future;
	}

	public ScheduledFuture scheduleWithFixedDelay(Runnable task, long initialDelay, long delay) throws NullPointerException {
		if (task == null) {
			throw new NullPointerException("Task cannot be null");
		}
		// Like the fixed-rate case, but the delay counts from the end of one run to the start of
		// the next.
		ScheduledFuture<?> future = executor.scheduleWithFixedDelay(wrapTask(task), initialDelay, delay, TimeUnit.MILLISECONDS);
		taskMap.put(task, future);
		return future;
	}

	public boolean cancel(Runnable task) {
		if (task == null) {
            throw new NullPointerException("Task cannot be null");
        }
        ScheduledFuture<?> future = taskMap.get(task);
        if (future != null) {
            // cancel(true) interrupts a task that is running. The entry is removed only when
            // cancellation succeeded, so a finished task's entry stays until cleanupTasks purges
            // it.
            boolean wasCancelled = future.cancel(true);
            if (wasCancelled) {
                taskMap.remove(task);
            }
            return wasCancelled;
        }
        return false;
	}

	 public void shutdown() {
	        shutdown(false);
	    }

	 /**
	  * With force, shutdownNow interrupts running tasks and discards queued ones. Without it, new
	  * tasks are refused and the call returns without waiting.
	  */
	 public void shutdown(boolean force) {
	        if (force) {
	            executor.shutdownNow();
	        } else {
	            executor.shutdown();
	        }
	    }

	public boolean isShutdown() {
		return executor.isShutdown();
	}

	private static class CustomThreadFactory implements ThreadFactory {
		private final String threadNameFormat;
		private final AtomicInteger threadCount = new AtomicInteger(0);

		public CustomThreadFactory(String threadNameFormat) {
			this.threadNameFormat = threadNameFormat;
		}

		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r);
			// Names come from the format filled with a 1-based counter per factory, so "poller-%d"
			// gives poller-1, poller-2. A format without a placeholder gives every thread the same
			// name.
			thread.setName(String.format(threadNameFormat, threadCount.incrementAndGet()));
			return thread;
		}
	}
	/**
	 * The flag is checked at each run, so a periodic task keeps being scheduled but does nothing
	 * once the flag is set. Only Exception is caught; an Error still propagates to the executor.
	 */
	private Runnable wrapTask(Runnable task) {
        return () -> {
            if (isCriticalIssue) {
                LOGGER.log(Level.WARNING, "Task aborted due to critical issue.");
                return;
            }
            try {
                task.run();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Task encountered an error", e);
            }
        };
    }
	/**
	 * Flags every manager registered so far, including ones already shut down. Managers created
	 * afterwards start with the flag clear.
	 */
	public static void signalCriticalIssue() {
        for (ScheduleManager scheduleManager : scheduleManagers) {
            scheduleManager.isCriticalIssue = true;
        }
    }
}
