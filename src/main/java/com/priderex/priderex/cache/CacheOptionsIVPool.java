package com.priderex.priderex.cache;

import android.widget.ImageView;

/**
 * Reuses one options object per image view, kept as the view's tag. A reused object keeps its
 * other fields, such as the placeholder, from its last use.
 */
public class CacheOptionsIVPool {
	private static CacheOptionsIVPool instance = null;

	public static synchronized CacheOptionsIVPool getInstance() {
		if (instance == null)
			instance = new CacheOptionsIVPool();
		return instance;
	}

	public CacheOptionsIV getObject(ImageView view, String url) {
		if (!(view.getTag() instanceof CacheOptionsIV))
			view.setTag(new CacheOptionsIV(view, url));
		CacheOptionsIV options = (CacheOptionsIV) view.getTag();
		options.url = url;
		return options;
	}
}
