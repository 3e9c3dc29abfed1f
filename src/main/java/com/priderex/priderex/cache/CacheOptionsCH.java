/*
 * Chat heads load like any image view; the three-argument constructor replaces the -1 (none)
 * placeholder.
 */
package com.priderex.priderex.cache;

import com.priderex.priderex.ui.ChatHead;

/**
 * Load options for a chat head.
 */
public class CacheOptionsCH extends CacheOptionsIV {
	public CacheOptionsCH(ChatHead head, String url) {
		super(head, url);
	}

	public CacheOptionsCH(ChatHead head, String url, int placeholder) {
		super(head, url);
		this.placeholder = placeholder;
	}
}
