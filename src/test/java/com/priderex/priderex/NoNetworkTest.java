package com.priderex.priderex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The app on its default host, which can't be reached from here.
 */
@RunWith(RobolectricTestRunner.class)
public class NoNetworkTest extends AppTest {
	@Test
	public void unreachableHostShowsErrorNoInternet() throws Exception {
		start();
		waitFor(() -> "Error no internet".equals(ShadowToast.getTextOfLatestToast()));
	}
}
