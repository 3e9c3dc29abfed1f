/*
 * Each job is wrapped with its priority and a rising sequence number so the priority queue can
 * order it. Priority only decides among jobs waiting while all three threads are busy; a job
 * arriving before three threads exist starts at once.
 */
package com.priderex.priderex.toolkit;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs jobs on background threads. Queued jobs with a lower priority number run first, equal
 * numbers in the order they were added.
 */
public class ThreadPool {
	private static final int THREADS = 3;
	private static ThreadPool instance = null;
	private AtomicLong added = new AtomicLong();
	private ThreadPoolExecutor executor = new ThreadPoolExecutor(THREADS, THREADS, 0, TimeUnit.MILLISECONDS,
			new PriorityBlockingQueue<Runnable>());

	public static synchronized ThreadPool getInstance() {
		if (instance == null)
			instance = new ThreadPool();
		return instance;
	}

	public void addJob(Runnable job, int priority) {
		// The counter makes every order unique, so equal priorities never compare equal and keep
		// arrival order.
		executor.execute(new Job(job, priority, added.incrementAndGet()));
	}

	private static class Job implements Runnable, Comparable<Job> {
		Runnable job;
		int priority;
		long order;

		Job(Runnable job, int priority, long order) {
			this.job = job;
			this.priority = priority;
			this.order = order;
		}

		@Override
		public void run() {
			job.run();
		}

		@Override
		public int compareTo(Job other) {
			// A queued image at 5 runs before a queued ad fetch at 20.
			if (priority != other.priority)
				return priority < other.priority ? -1 : 1;
			return order < other.order ? -1 : (order == other.order ? 0 : 1);
		}
	}
}
