/*
 * Puts two files in the files dir, 25 and 23 hours old, starts the main screen and waits until the
 * one past a day is removed while the other stays.
 */
package com.priderex.priderex;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CleanCacheTest extends AppTest {
	@Test
	public void filesOlderThanADayAreDeletedOnStart() throws Exception {
		File old = new File(app().getFilesDir(), "old.mp4");
		File recent = new File(app().getFilesDir(), "recent.mp4");
		assertTrue(old.createNewFile() && recent.createNewFile());
		old.setLastModified(System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
		recent.setLastModified(System.currentTimeMillis() - 23 * 60 * 60 * 1000L);
		start();
		// waitFor idles the main looper between polls, for up to 20 seconds.
		waitFor(() -> !old.exists());
		assertTrue(recent.exists());
	}
}
