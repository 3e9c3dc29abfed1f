/*
 * Checks the order in which ThreadPool runs waiting jobs: lower priority numbers go first, and
 * equal numbers run in the order they were added.
 */
package com.priderex.priderex.toolkit;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ThreadPoolTest {
	@Test
	public void queuedJobsRunLowestPriorityNumberFirstThenInTheOrderAdded() throws Exception {
		ThreadPool pool = ThreadPool.getInstance();
		final CountDownLatch oneFree = new CountDownLatch(1), othersFree = new CountDownLatch(1);
		// Keeps every thread busy, then frees one, so that the queued jobs run one at a time.
		pool.addJob(() -> await(oneFree), 0);
		pool.addJob(() -> await(othersFree), 0);
		pool.addJob(() -> await(othersFree), 0);
		final List<String> ran = new ArrayList<String>();
		final CountDownLatch done = new CountDownLatch(4);
		for (final String job : new String[] { "30a", "10b", "0c", "10d" })
			pool.addJob(() -> {
				ran.add(job);
				done.countDown();
			}, Integer.parseInt(job.substring(0, job.length() - 1)));
		oneFree.countDown();
		assertTrue(done.await(5, TimeUnit.SECONDS));
		// Releases the other blocking jobs so that their threads return to the pool.
		othersFree.countDown();
		assertEquals(Arrays.asList("0c", "10b", "10d", "30a"), ran);
	}

	/**
	 * Lets a job block on a latch; an interrupt is rethrown as an unchecked exception.
	 */
	static void await(CountDownLatch latch) {
		try {
			latch.await();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
