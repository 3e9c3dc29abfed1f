package com.priderex.priderex.cache;

import android.widget.ImageView;

/**
 * What BitmapCache loads: the image at url into view, with the placeholder resource shown until it
 * arrives (-1 for none).
 */
public class CacheOptionsIV {
	public ImageView view;
	public String url;
	public int placeholder = -1;

	public CacheOptionsIV(ImageView view, String url) {
		this.view = view;
		this.url = url;
	}
}
