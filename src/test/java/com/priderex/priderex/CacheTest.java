/*
 * Checks image delivery to a view that changes the url it wants, and the switch from url to cached
 * file once a video is saved.
 */
package com.priderex.priderex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.priderex.priderex.cache.BitmapCache;
import com.priderex.priderex.cache.CacheOptionsIV;
import com.priderex.priderex.cache.CacheOptionsIVPool;
import com.priderex.priderex.cache.UrlCache;
import com.priderex.priderex.cache.VideoCache;
import com.priderex.priderex.toolkit.GlobalContext;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheTest extends AppTest {
	@Test
	public void aReusedViewGetsOnlyTheImageItAskedForLast() throws Exception {
		startStandIn();
		ImageView view = new ImageView(app());
		// The pool makes a fresh options object and keeps it as the view's tag; this load starts a
		// download for the url.
		CacheOptionsIV options = CacheOptionsIVPool.getInstance().getObject(view, server.url() + "/image/1/frame.png");
		BitmapCache.getInstance().loadBitmap(options);
		// Reused for an image the app holds itself, which it has none of: the placeholder stays.
		options = CacheOptionsIVPool.getInstance().getObject(view, "LOCAL:unknownAvatar");
		// Without this the reused object would keep -1 and show no placeholder.
		options.placeholder = R.mipmap.lock;
		BitmapCache.getInstance().loadBitmap(options);
		ImageView other = new ImageView(app());
		// If the first download is still running, loading.add fails and no second job starts; the
		// running one still feeds every view that wants the url.
		BitmapCache.getInstance().loadBitmap(new CacheOptionsIV(other, server.url() + "/image/1/frame.png"));
		waitFor(() -> other.getDrawable() instanceof BitmapDrawable);
		// view now maps to the local url in wanted, so the delivered bitmap skipped it and the
		// lock stays.
		assertEquals(R.mipmap.lock, shadowOf(view.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void playsTheCachedFileOnceVideoCacheHoldsIt() throws Exception {
		GlobalContext.setContext(app());
		String url = "http://127.0.0.1/video/1.mp4?text=hi";
		assertEquals(url, UrlCache.getInstance().createUrl(url));
		// One byte is enough: createUrl checks only that the file exists.
		FileOutputStream out = VideoCache.openOutput(url);
		out.write(1);
		out.close();
		assertEquals(VideoCache.getFile(url).getAbsolutePath(), UrlCache.getInstance().createUrl(url));
		assertEquals(app().getFilesDir(), VideoCache.getFile(url).getParentFile());
	}
}
