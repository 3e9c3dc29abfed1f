/*
 * Shows a screen asking the user to rate the app. Four ChatHead views get images through
 * BitmapCache, a tinted button opens the app's store page, and a "not now" text closes the screen.
 * onCreate finds the views, fills the two parallel arrays and hooks both click handlers before
 * starting the image loads. The store page opens only when some installed activity can handle the
 * market link, and only then is the event tracked.
 */
package com.priderex.priderex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priderex.priderex.cache.BitmapCache;
import com.priderex.priderex.cache.CacheOptionsCH;
import com.priderex.priderex.toolkit.Analytics;
import com.priderex.priderex.ui.ChatHead;

public class ActivityRequestSticker extends Activity {
	
	ChatHead[] recentVoices;
	int[] placeholderImages;
	RelativeLayout button;
	TextView notNowTextView;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_request_sticker);
	    
	    RelativeLayout background = (RelativeLayout) findViewById(R.id.requestStickerBackground);
	    
	    // The heads and the placeholder ids are paired by index, so both arrays must keep the same
	    // length for setHistoryImages.
	    recentVoices = new ChatHead[4];

	    recentVoices[0] = (ChatHead) findViewById(R.id.chatHead1);
	    recentVoices[1] = (ChatHead) findViewById(R.id.chatHead2);
	    recentVoices[2] = (ChatHead) findViewById(R.id.chatHead3);
	    recentVoices[3] = (ChatHead) findViewById(R.id.chatHead4);
	    
	    placeholderImages = new int[4];
	    
	    placeholderImages[0] = R.mipmap.request_sticker_1;
	    placeholderImages[1] = R.mipmap.request_sticker_2;
	    placeholderImages[2] = R.mipmap.request_sticker_3;
	    placeholderImages[3] = R.mipmap.request_sticker_4;
	    
	    button = (RelativeLayout) findViewById(R.id.requestButtonContainerInside);
	    // MULTIPLY keeps the shape and shading of the background drawable while tinting it with
	    // the blue color.
	    button.getBackground().setColorFilter(getResources().getColor(R.color.default_blue), PorterDuff.Mode.MULTIPLY);
	    button.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				goToRateApp();
				
			}
		});
	    
	    notNowTextView = (TextView) findViewById(R.id.requestButtonNotNow);
	    notNowTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaves the screen the same way the back key does.
				onBackPressed();
				
			}
		});
	    
	    setHistoryImages();
	    
	    background.setBackgroundColor(getResources().getColor(R.color.default_blue));
	    
	    
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	private void setHistoryImages() {
		// Each head gets a load with the same key and the placeholder at its own index.
		for(int i = 0; i < recentVoices.length; i++)
			BitmapCache.getInstance().loadBitmap(new CacheOptionsCH(recentVoices[i], "LOCAL:unknownAvatar", placeholderImages[i]));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch(item.getItemId()) {
			// The action bar's home item is handled here and reported as consumed; other items go
			// to the superclass.
			case android.R.id.home:
				onBackPressed();
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}
	
	private void goToRateApp()
	{
	    Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
	    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
	    // Without this check startActivity would throw ActivityNotFoundException on a device with
	    // no app for market links; in that case the tap does nothing.
	    if (getPackageManager().queryIntentActivities(goToMarket, 0).size() > 0) {
	        startActivity(goToMarket);
	        Analytics.track("RequestTalkingSticker");
	    }
	}
}
