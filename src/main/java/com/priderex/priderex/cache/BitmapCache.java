package com.priderex.priderex.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.priderex.priderex.toolkit.ThreadPool;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Loads images by url into image views, fetching and decoding them off the UI thread and keeping
 * them by url. Called on the UI thread. A "LOCAL:" url names an image the app puts here itself;
 * it is never downloaded.
 */
public class BitmapCache {
	private static final String LOCAL = "LOCAL:";
	private static BitmapCache instance = null;
	private LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>(100);
	// The url each view asked for last, so an image arriving late goes only where it is wanted.
	private Map<ImageView, String> wanted = new WeakHashMap<ImageView, String>();
	private Set<String> loading = Collections.synchronizedSet(new HashSet<String>());
	private Handler uiHandler = new Handler(Looper.getMainLooper());

	public static synchronized BitmapCache getInstance() {
		if (instance == null)
			instance = new BitmapCache();
		return instance;
	}

	public void loadBitmap(CacheOptionsIV options) {
		final String url = options.url;
		wanted.put(options.view, url);
		Bitmap bitmap = url == null ? null : bitmaps.get(url);
		if (bitmap != null) {
			options.view.setImageBitmap(bitmap);
			return;
		}
		if (options.placeholder != -1)
			options.view.setImageResource(options.placeholder);
		// One download at a time for each url; every view that wants it gets the result.
		if (url == null || url.startsWith(LOCAL) || !loading.add(url))
			return;

		ThreadPool.getInstance().addJob(new Runnable() {
			@Override
			public void run() {
				try {
					InputStream is = new URL(url).openStream();
					final Bitmap loaded = BitmapFactory.decodeStream(is);
					is.close();
					if (loaded != null) {
						bitmaps.put(url, loaded);
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								for (Map.Entry<ImageView, String> e : wanted.entrySet())
									if (url.equals(e.getValue()))
										e.getKey().setImageBitmap(loaded);
							}
						});
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					loading.remove(url);
				}
			}
		}, 5);
	}
}
