/*
 * Runs the single screen where the user picks a sticker, types a caption, previews it as a video,
 * downloads it or sends it to Messenger. linkUI wires every view once in onCreate, and the sticker
 * grid is filled from StickerHandler's list by refreshStickerList. Requests go to StickerHandler
 * and their results return asynchronously through msgListener, keyed by integer message ids, which
 * then updates the video view, the loading overlay or the share flow. The selected sticker id
 * (currentlySelected) and the isCanned flag are shared state, kept across pause and resume in the
 * activity's SharedPreferences. Purchases for locked stickers go through PurchaseManager, which is
 * set up in onStart, torn down in onStop and sees activity results first.
 */
package com.priderex.priderex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.priderex.priderex.cache.BitmapCache;
import com.priderex.priderex.cache.CacheOptionsCH;
import com.priderex.priderex.cache.CacheOptionsIV;
import com.priderex.priderex.cache.CacheOptionsIVPool;
import com.priderex.priderex.cache.UrlCache;
import com.priderex.priderex.toolkit.Analytics;
import com.priderex.priderex.toolkit.GlobalContext;
import com.priderex.priderex.toolkit.Notify;
import com.priderex.priderex.toolkit.PurchaseManager;
import com.priderex.priderex.toolkit.PriderexToolkit;
import com.priderex.priderex.toolkit.ThreadPool;
import com.priderex.priderex.ui.ChatHead;
import com.priderex.priderex.util.PriderexAdvertisement;
import com.priderex.priderex.util.PriderexAdvertisementCallback;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Vector;

// Main app activity
public class ActivityCreatePost extends Activity {
    private static final int PROTOCOL_VERSION = 20150314;

    // These constants are put in the facebook Intent to let us know that we are running in Messenger
    private static final String EXTRA_THREAD_TOKEN = "com.facebook.orca.extra.THREAD_TOKEN";
    /**
     * checkFacebookReply reads the reply and compose keys as booleans from the app-link extras,
     * defaulting to false. If either is true, shareToFacebook hands the video back to the open
     * Messenger thread instead of starting a new share.
     */
    private static final String EXTRA_IS_REPLY = "com.facebook.orca.extra.IS_REPLY";
    private static final String EXTRA_IS_COMPOSE = "com.facebook.orca.extra.IS_COMPOSE";
    private static final String EXTRA_PROTOCOL_VERSION = "com.facebook.orca.extra.PROTOCOL_VERSION";
    private static final String EXTRA_APP_ID = "com.facebook.orca.extra.APPLICATION_ID";

    private static String APP_ID;
    public void ActivityCreatePost() {
        APP_ID = getResources().getString(R.string.facebook_app_id);
    }

    // Special sticker ids and the Messenger share request code
    private static final int REQUEST_STICKER_ID = -2;
    private static final int AD_STICKER_ID = -3;
    private static final int FACEBOOK_REQUEST_CODE = 1;
    /**
     * The counter counts down from this limit. The watcher only displays the remainder and does
     * not cut the text, so the counter goes negative past 140 characters.
     */
    private static final int POST_MAX_LENGTH = 140;

    // Various UI elements
    private EditText inputView;
    private TextView charRemainingCounter;
    private View postButton, previewButton, downloadButton, deleteText;
    private ImageView stickerHead;
    private VideoView stickerVideo;
    /**
     * Set from the value GetAdToDisplay returns at once, and replaced later by its callback when a
     * download finishes. refreshStickerList reads it to decide whether to add an ad tile.
     */
    private PriderexAdvertisement adToDisplay;

    // Boolean if the preview button has been pressed once (and thus if the video is ready to start)
    private boolean canPlay = false;

    // Control video states
    private static final int IDLE = 0, LOADING = 1, PLAYING = 2;
    /**
     * Shown only in the LOADING state of setVideoState, while a preview video is being fetched.
     */
    private ProgressBar stickerLoading;

    // Various - For retrieving stickers
    private StickyGridHeadersGridView stickerList;
    private StickerAdapter adapter;
    /**
     * Id of the sticker being edited; 0 or less means none is chosen yet. It is saved under
     * "voice" in onPause and restored in onResume.
     */
    private int currentlySelected;

    // Loading state of pressing the button
    private RelativeLayout loadingUI;
    /**
     * True from showLoadingUI until the runnable posted by hideLoadingUI runs. While it is true,
     * OnStickerClick ignores taps on the grid.
     */
    boolean loadingEh;

    // Data given by Facebook
    private String threadToken;
    private boolean isCompose;
    /**
     * These stay false unless Messenger app-link data arrives, so by default shareToFacebook
     * starts a fresh share.
     */
    private boolean isReply;

    // Whether the input holds the sticker's canned text
    private boolean isCanned = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_createpost);

        // setup the global application context for the runtime
        GlobalContext.setContext(getApplicationContext());

        // setup the analytics instance for GA
        Analytics.getInstance();

        // Some initial member variables
        this.loadingEh = false;
        // 0 means no sticker is chosen. restoreVoiceText in onResume overwrites it with the saved
        // id.
        this.currentlySelected = 0;

        // Listen before linkUI starts the first requests, whose answers may come before onStart
        Notify.Singleton().addListener(msgListener);

        // Link the UI
        linkUI();

        // Register for notifications
        PriderexToolkit.registerForPush(this);

        if (PriderexToolkit.shouldShowPushDialog(this)) {
            PriderexToolkit.showPushDialog(this);
        }

        // Try to load an ad
        loadAd();
    }

    /**
     * The returned ad, which may be null, is stored at once. The callback only redraws the grid;
     * the ad tile itself is added the next time refreshStickerList rebuilds the adapter's items.
     */
    private void loadAd() {
        adToDisplay = PriderexAdvertisement.GetAdToDisplay(new PriderexAdvertisementCallback() {
            @Override
            public void downloadComplete(PriderexAdvertisement obj) {
                if ( obj != null ) {
                    adToDisplay = obj;

                    // Posting to the grid moves the redraw onto the UI thread that owns the view.
                    stickerList.post(new Runnable() {
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    // Check to see if the intent has extras and the user is composing a message
    private void checkFacebookReply()  {
        checkFacebookReply(null);
    }

    /**
     * When there is no "al_applink_data" bundle, the three Messenger fields keep their earlier
     * values instead of being reset.
     */
    private void checkFacebookReply ( Intent i ) {
        if ( i == null ) {
            // If i is null, set it to the current intent
            i = getIntent();
        }

        Bundle applinks = i.getBundleExtra("al_applink_data");
        if (applinks != null) {
            Bundle extras = applinks.getBundle("extras");
            isCompose = extras.getBoolean(EXTRA_IS_COMPOSE, false);
            isReply = extras.getBoolean(EXTRA_IS_REPLY, false);
            threadToken = extras.getString(EXTRA_THREAD_TOKEN);
        }
    }

    private void linkUI() {
        // The main activity's post button
        postButton = findViewById(R.id.postButton);
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptToPost();
            }
        });

        // The main activity's download button
        downloadButton = findViewById(R.id.downloadButton);
        // A download result arrives later as message 6 in msgListener.
        downloadButton.setOnClickListener(new OnDownloadClick());

        charRemainingCounter = (TextView)findViewById(R.id.charCounterTextView);

        // A "Delete Icon" that allows users to remove text from who they're messaging to
        deleteText = findViewById(R.id.deleteText);
        // OnClick listener that allows the delete functionality to work.
        deleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the watcher below. That hides the counter and the delete
                // icon and sets isCanned back to true.
                inputView.setText("");
            }
        });

        // The main input text can change--update the counter during text changes
        inputView = (EditText)findViewById(R.id.textInput);
        inputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int charactersRemaining = 0;
                int currentLength = s.toString().length();
                if ( currentLength == 0 ) {
                    charRemainingCounter.setVisibility(View.GONE);
                    // Hides the Delete Icon unless there's text to be deleted
                    deleteText.setVisibility(View.GONE);
                }
                else {
                    charRemainingCounter.setVisibility(View.VISIBLE);
                    // Displays the Delete Icon unless there's no text to be deleted
                    deleteText.setVisibility(View.VISIBLE);
                    // For example, 25 typed characters give 140 - 25 = 115 on the counter.
                    charactersRemaining = POST_MAX_LENGTH - currentLength;
                    charRemainingCounter.setText("" + charactersRemaining);
                }

                // Any non-empty edit marks the text as the user's own. An empty box marks it
                // canned, so the next sticker selection refills it. Every setText in this class
                // passes through here too, which is why updateSelectedSticker sets isCanned again
                // after its own setText.
                isCanned = currentLength == 0;
            }
        });

        // Loading layout UI (when the post button is pressed)
        loadingUI = (RelativeLayout)findViewById(R.id.loadingLayout);

        stickerHead = (ImageView)findViewById(R.id.stickerHead);
        stickerVideo = (VideoView)findViewById(R.id.stickerVideo);
        stickerLoading = (ProgressBar)findViewById(R.id.stickerLoading);

        // The preview and download buttons react to the state of StickerHandler
        previewButton = findViewById(R.id.previewButton);
        previewButton.setOnClickListener(new PlayVideoListener());

        // Preparation follows the setVideoURI or setVideoPath calls in msgListener. Playback
        // starts only if the preview button armed canPlay.
        stickerVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (canPlay) {
                    stickerVideo.start();

                    // The sticker head stays visible for 300 ms after start before PLAYING hides
                    // it.
                    stickerVideo.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setVideoState(PLAYING);
                        }
                    }, 300);

                    // Disarming here stops later prepare events from starting playback without a
                    // new press of the preview button.
                    canPlay = false;
                }
            }
        });

        stickerVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Returns to IDLE, which shows the static sticker head again over the finished
                // video.
                setVideoState(IDLE);
            }
        });

        // Sticker list setup
        stickerList = (StickyGridHeadersGridView)findViewById(R.id.stickerList);
        // Resource 0 is passed because getView inflates its own layout and never uses the
        // adapter's resource id.
        adapter = new StickerAdapter(getApplicationContext(), 0);

        stickerList.setAdapter(adapter);

        // Refresh it
        refreshStickerList();

        // Listen for scrolls
        stickerList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll ( AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount ) {
            }

            @Override
            public void onScrollStateChanged ( AbsListView absListView, int scrollState ) {
                // Any non-idle state, a touch scroll or a fling, hides the keyboard.
                if ( scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE ) {
                    // The list is scrolling -> hide the keyboard
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(inputView.getWindowToken(), 0);
                }
            }
        });
    }

    /**
     * IDLE shows the head with no spinner, LOADING shows the head with the spinner, and PLAYING
     * hides both so the video shows through. Any other value changes nothing.
     */
    private void setVideoState ( int state ) {
        switch ( state ) {
            case IDLE:
                stickerHead.setVisibility(View.VISIBLE);
                stickerLoading.setVisibility(View.INVISIBLE);

                break;

            case LOADING:
                stickerHead.setVisibility(View.VISIBLE);
                stickerLoading.setVisibility(View.VISIBLE);

                break;

            case PLAYING:
                stickerHead.setVisibility(View.INVISIBLE);
                stickerLoading.setVisibility(View.INVISIBLE);

                break;
        }
    }

    /**
     * Rebuilds the grid in a fixed order: the request tile, then the ad tile if an ad is known,
     * then every sticker from StickerHandler.
     */
    private void refreshStickerList () {
        Vector<Sticker> stickers = StickerHandler.Singleton().getStickers();

        loadAd();

        // Reset currently selected sticker
        if (stickers.size() > 0) {
            // With no prior choice (0 or less) the first sticker becomes selected. For example,
            // stickers with ids 12 and 15 select 12, while a restored id of 15 is kept.
            if (currentlySelected <= 0) {
                currentlySelected = stickers.get(0).id;
            }

            updateSelectedSticker();
        }

        // Add the request stickers to the top of the list
        Sticker s = new Sticker();
        s.id = REQUEST_STICKER_ID;

        // Clearing first means repeated refreshes, such as each message 0, do not stack duplicate
        // tiles.
        adapter.clear();
        adapter.add(s);

        // Add a stupid little advertisement, too
        if ( adToDisplay != null ) {
            Sticker adSticker = new Sticker();
            adSticker.id = AD_STICKER_ID;
            // The ad tile reuses the sticker thumbnail path, so getView loads its image through
            // the same cache.
            adSticker.thumbnail = adToDisplay.thumbnail;
            adSticker.locked = false;

            adapter.add(adSticker);
        }

        // On API levels below Honeycomb, myAddAll falls back to adding the stickers one at a time.
        adapter.myAddAll(stickers);
    }

    /**
     * Sends the untrimmed text, unlike preview and download, which trim it. The outcome arrives as
     * message 2 (a Uri to share), 3 or 7 (errors), each of which hides the loading overlay.
     */
    private void attemptToPost() {
        String post = inputView.getText().toString();

        // Tell sticker handler to load the sticker
        StickerHandler.Singleton().createSticker(2, currentlySelected, post);

        // Show loading UI
        showLoadingUI();

        // Log on GA
        Analytics.track("Send", "" + currentlySelected);
    }

    private void showLoadingUI () {
        loadingUI.setVisibility(View.VISIBLE);
        // Set together with the overlay, so sticker taps are blocked for as long as it is visible.
        loadingEh = true;
    }

    private void hideLoadingUI () {
        // Posting to the view lets msgListener call this from whatever thread delivers messages.
        // The flag and the visibility then change together on the UI thread.
        loadingUI.post( new Runnable() {
            @Override
            public void run() {
                loadingEh = false;
                loadingUI.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Inside a Messenger compose or reply flow, finishShareToMessenger returns the video to that
     * thread. Otherwise shareToMessenger opens Messenger with FACEBOOK_REQUEST_CODE.
     */
    private void shareToFacebook(Uri uri, String mimeType) {
        ShareToMessengerParams shareToMessengerParams = ShareToMessengerParams.newBuilder(uri, mimeType).build();

        if (isCompose || isReply) {
            MessengerUtils.finishShareToMessenger(this, shareToMessengerParams);
        } else {
            MessengerUtils.shareToMessenger(this, FACEBOOK_REQUEST_CODE, shareToMessengerParams);
        }
    }

    private void displayShareDialog(Uri uri) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("video/mp4");

        // With a null Uri nothing is launched, so a download without a file only shows the toast
        // in message 6.
        if ( uri != null ) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(shareIntent, "Share"));
        }
    }

    // Message handling for server responses
    private Notify.Listener msgListener = new Notify.Listener() {
        @Override
        public void notify(int id, Object data) {
            // Each case that touches views wraps the work in runOnUiThread. The ones that only
            // call hideLoadingUI rely on its own post.
            switch (id) {
                // Purchase completed: select the bought sticker
                case 4:
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // The message carries the purchased SKU string. It is mapped back to a
                            // sticker id, and the grid is redrawn so the lock overlay and the
                            // selection ring update.
                            int id = PurchaseManager.skuToId((String) data);
                            setCurrentSticker(id);
                            adapter.notifyDataSetChanged();
                            stickerList.invalidate();
                        }
                    });
                    break;

                case 0:
                    runOnUiThread(new Runnable() {
                        public void run() {
                            refreshStickerList();
                        }
                    });

                    break;

                case 1:
                    // Payloads of any other type are ignored, and the video view is left as it
                    // was.
                    if (data instanceof Uri) {
                        // Load the preview video
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Uri uri = (Uri)data;
                                stickerVideo.setVideoURI(uri);
                            }
                        });
                    }

                    break;

                case 5:
                    if (data instanceof String) {
                        // Load the preview video through the url cache
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // A remote preview URL is fed through UrlCache's createUrl before
                                // playback, unlike the local Uri in case 1.
                                String url = UrlCache.getInstance().createUrl((String) data);
                                stickerVideo.setVideoPath(url);
                            }
                        });
                    }

                    break;

                case 2:
                    if ( data instanceof Uri ) {
                        // The overlay is hidden before sharing. Both go through the UI thread
                        // queue, with the post from hideLoadingUI queued first.
                        hideLoadingUI();

                        // Fire off the sharing intent
                        runOnUiThread( new Runnable() {
                            public void run() {
                                Uri uri = (Uri)data;
                                shareToFacebook(uri, "video/mp4");
                            }
                        });
                    }

                    break;

                case 7:
                    hideLoadingUI();

                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(ActivityCreatePost.this, "Error no internet", Toast.LENGTH_SHORT).show();
                        }
                    });

                    break;

                case 3:
                    hideLoadingUI();

                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(ActivityCreatePost.this, "Error occurred", Toast.LENGTH_SHORT).show();
                        }
                    });

                    break;

                // Download finished: tell the user and offer the share dialog
                case 6:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ActivityCreatePost.this, R.string.download_done, Toast.LENGTH_SHORT).show();
                            if ( data instanceof Uri ) {
                                displayShareDialog((Uri)data);
                            }
                        }
                    });

                default:
                    hideLoadingUI();
                    break;
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        // The billing setup is paired with destroy in onStop, so purchases made in the grid need
        // the activity to be started.
        PurchaseManager.getInstance().initIab(this);
        // The listener is registered here (and first in onCreate) and removed in onStop, so server
        // messages are only handled while the activity is visible.
        Notify.Singleton().addListener(msgListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        AppEventsLogger.activateApp(this);
        // Reads the current intent, which onNewIntent may have just replaced.
        checkFacebookReply();

        loadAd();
        // Runs after onCreate's linkUI, so the saved sticker and text replace the defaults chosen
        // by the first refreshStickerList.
        restoreVoiceText();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Kept as the current intent, so the checkFacebookReply in onResume reads the new one.
        setIntent(intent);
        checkFacebookReply(intent);
    }

    @Override
    public void onPause() {
        super.onPause();

        AppEventsLogger.deactivateApp(this);
        // Saved on every pause and restored in onResume, so the caption and sticker survive trips
        // to other screens.
        saveVoiceText();
    }

    @Override
    public void onStop() {
        super.onStop();

        Notify.Singleton().removeListener(msgListener);
        PurchaseManager.getInstance().destroy();
    }

    /**
     * Canned text is stored as "" so that restoring it refills the sticker's current canned text
     * rather than freezing the old copy. For example, after selecting a sticker without typing, ""
     * is saved and onResume shows that sticker's cannedText again.
     */
    private void saveVoiceText () {
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        String text = inputView.getText().toString().trim();
        if ( isCanned ) {
            text = "";
        }

        pref.edit().putInt("voice", currentlySelected).putString("text", text).apply();
    }

    private void restoreVoiceText () {
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        // This setText runs the watcher, so isCanned becomes true for an empty saved text and
        // false for user text.
        inputView.setText(pref.getString("text", ""));
        currentlySelected = pref.getInt("voice", 0);

        // A stored 0 means nothing was saved, and the selection from refreshStickerList stays.
        if (currentlySelected != 0) {
            updateSelectedSticker();
        }
    }

    public void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputView.getWindowToken(), 0);
    }

    // Actual source of truth for the selected sticker
    private void updateSelectedSticker() {
        // Looks up the sticker by id in StickerHandler. An unknown id changes neither the image
        // nor the text, but the video state is still reset.
        Sticker currVoice = StickerHandler.Singleton().getSticker(currentlySelected);

        if (currVoice != null) {
            // Loads the sticker's first frame into the head image through the pooled cache
            // options; the placeholder is set to -1.
            CacheOptionsIV ch = CacheOptionsIVPool.getInstance().getObject(stickerHead, currVoice.firstFrame);
            ch.placeholder = -1;

            BitmapCache.getInstance().loadBitmap(ch);

            String input = inputView.getText().toString().trim();
            // Replaces the text only when the box is empty or still holds canned text, so a
            // caption the user typed survives switching stickers.
            if ( input.isEmpty() || isCanned ) {
                inputView.setText(currVoice.cannedText);
                // The cursor goes to the end of the canned text so typing appends to it.
                inputView.setSelection(currVoice.cannedText.length());

                // Set after setText, because the watcher fired by setText marks any non-empty text
                // as the user's.
                isCanned = true;
            }
        }

        // Shows the new sticker's still image and clears any spinner from an unfinished preview.
        setVideoState(IDLE);
    }

    private void setCurrentSticker(Sticker sticker) {
        setCurrentSticker(sticker.id);
    }

    private void setCurrentSticker(int sticker) {
        currentlySelected = sticker;
        updateSelectedSticker();
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        // PurchaseManager gets the first chance at every result. Only results it reports as
        // unhandled reach the default handling.
        if ( !PurchaseManager.getInstance().handleActivityResult(request, result, data) ) {
            // Do nothing if the IAP manager handled this
            super.onActivityResult(request, result, data);
        }
    }

    // When the preview button is pressed:
    public class PlayVideoListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Flag saying the video is ready to start
            canPlay = true;

            String post = inputView.getText().toString().trim();
            if ( post.isEmpty() ) {
                Toast.makeText(ActivityCreatePost.this, R.string.no_text, Toast.LENGTH_SHORT).show();
            }
            else {
                // The preview source arrives later as message 1 (a Uri) or 5 (a URL string).
                // onPrepared then starts it because canPlay is set.
                StickerHandler.Singleton().createStickerUrl(currentlySelected, post);

                setVideoState(LOADING);

                // Log on GA
                Analytics.track("Preview", "" + currentlySelected);
            }
        }
    }

    // When the download button is pressed:
    private class OnDownloadClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            String post = inputView.getText().toString().trim();

            if ( post.isEmpty() ) {
                Toast.makeText(ActivityCreatePost.this, R.string.no_text, Toast.LENGTH_SHORT).show();
            }
            else {
                StickerHandler.Singleton().downloadSticker(currentlySelected, post);

                // Log on GA
                Analytics.track("Download", "" + currentlySelected);
            }
        }
    }

    // When a sticker in the list is pressed:
    public class OnStickerClick implements View.OnClickListener {
        public OnStickerClick () { }

        @Override
        public void onClick(View v) {
            // The tag is the adapter position that getView stores on every bound or recycled view.
            int pos = (Integer)v.getTag();

            // Taps are dropped while a post is loading, so the selection cannot change under a
            // request in flight.
            if ( !loadingEh ) {
                Sticker s = adapter.getItem(pos);

                // Handle the special stickers
                if (s.id == REQUEST_STICKER_ID) {
                    // Go to the request sticker activity
                    Intent intent = new Intent(ActivityCreatePost.this, ActivityRequestSticker.class);
                    startActivity(intent);
                }
                else if ( s.id == AD_STICKER_ID ) {
                    // Do something with the advertisement...
                    if ( adToDisplay != null && adToDisplay.actionLink != null && adToDisplay.actionLink.length() > 0 ) {
                        // Log to google analytics
                        Analytics.track("Ad Clicked", adToDisplay.title);

                        Uri uri = Uri.parse(adToDisplay.actionLink);
                        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(launchBrowser);
                    }
                }
                // Else handle a normal sticker
                else {
                    String sku = PurchaseManager.getSku(s);
                    // A locked sticker that is not bought starts a purchase and returns without
                    // selecting it. Message 4 selects it once the purchase completes.
                    if ( s.locked && !PurchaseManager.getInstance().isPurchased(sku) ) {
                        PurchaseManager.getInstance().purchase(ActivityCreatePost.this, sku);
                        return;
                    }
                    else {
                        // Simply update the view
                        setCurrentSticker(s);
                    }

                }

                // Update the rest of the list
                stickerList.invalidateViews();
            }
        }
    }

    /**
     * Holds the grid's tiles: the request tile, an optional ad tile, then the stickers. It binds
     * each tile to a ChatHead view and reports a single header section for the sticky-header grid.
     */
    public class StickerAdapter extends ArrayAdapter<Sticker> implements StickyGridHeadersSimpleAdapter {
        ArrayList<String> headers = new ArrayList<String>();
        OnStickerClick onStickerClick = new OnStickerClick();

        Category categories[];
        /**
         * Decoded in the background by the constructor. Until that finishes it is null and no lock
         * overlay is drawn.
         */
        Bitmap lockImage;

        public StickerAdapter(Context context, int resource) {
            super(context, resource, new ArrayList<Sticker>());

            setStickerCategories(new Category[]{
                    new Category(""),
            });

            buildHeaderIds();

            // The lock bitmap is decoded on the thread pool to keep it off the UI thread. The grid
            // is then redrawn on the UI thread so locked tiles get their overlay.
            ThreadPool.getInstance().addJob(new Runnable() {
                @Override
                public void run() {
                    lockImage = BitmapFactory.decodeResource(getResources(), R.mipmap.lock);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            notifyDataSetChanged();
                        }
                    });
                }
            }, 0);
        }

        public void myAddAll(Collection<Sticker> arr) {
            // addAll(Collection) only exists from Honeycomb on, so older devices add the stickers
            // one at a time.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
                addAll(arr);
            } else {
                for(Sticker s: arr) {
                    add(s);
                }
            }
        }

        // The sticker categories and their ordering
        public void setStickerCategories ( Category[] cat ) {
            categories = cat;
        }

        private void buildHeaderIds() {
            // Rebuilt on every data change and always left holding a single "" header.
            headers.clear();
            headers.add("");
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView ( int position, View convertView, ViewGroup viewGroup ) {
            Sticker voice = getItem(position);

            if (convertView == null) {
                // New views get the shared click listener once. Recycled views keep it, and only
                // their per-item state is reset.
                convertView = buildView();
                convertView.setOnClickListener(onStickerClick);
            }
            else {
                // A recycled view may still carry the lock overlay of its previous item, so it is
                // cleared before rebinding.
                resetView(convertView);
            }

            // The position tag must be refreshed on every bind, because OnStickerClick uses it to
            // find the item.
            convertView.setTag(position);
            convertView.setVisibility(View.VISIBLE);

            ChatHead head = (ChatHead)convertView.findViewById(R.id.chatHead);
            if ( voice.id != REQUEST_STICKER_ID ) {
                // Create option for the cache
                CacheOptionsCH ch = new CacheOptionsCH(head, voice.thumbnail);
                // The ad tile also goes through this branch, loading its thumbnail like an
                // ordinary sticker.
                BitmapCache.getInstance().loadBitmap(ch);

                // Dim the image if not purchased
                String sku = PurchaseManager.getSku(voice);
                // The overlay needs three things: the sticker is locked, its SKU is not purchased,
                // and the lock bitmap has finished loading.
                if ( voice.locked && !PurchaseManager.getInstance().isPurchased(sku) && lockImage != null ) {
                    head.setImageOverlay(lockImage);
                }

                // The selection ring follows currentlySelected. invalidateViews after a tap
                // rebinds every tile so only the new choice is ringed.
                if (voice.id == currentlySelected) {
                    head.setSelected(true);
                }
                else {
                    head.setSelected(false);
                }
            }
            else {
                head.setSelected(false);
                // The request tile uses a fixed image and is never shown as selected.
                head.setImageResource(R.mipmap.request_sticker_btn);
            }

            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            // Headers are rebuilt before the base class notifies the grid, so header lookups see
            // current data during the redraw.
            buildHeaderIds();
            super.notifyDataSetChanged();
        }

        @SuppressLint("InflateParams")
        private View buildView() {
            return inflate(R.layout.listview_voice);
        }

        @SuppressLint("InflateParams")
        private View inflate ( int resId ) {
            LayoutInflater inflater = (LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            return inflater.inflate(resId, null);
        }

        @Override
        @SuppressLint("NewApi")
        public void addAll(Sticker... items) {
            // Adds each item through add, which keeps the older-API fallback in myAddAll working
            // the same way.
            for (Sticker s : items) {
                add(s);
            }
        }

        private void resetView(View convertView) {
            ChatHead head = (ChatHead) convertView.findViewById(R.id.chatHead);
            head.setImageOverlay(null);
        }

        // Get the id of the category at the specific position in categories array
        private long getIdOfCategory ( int pos ) {
            if ( pos == -1 ) {
                return -1;
            }

            // Walks back to the nearest category whose title is shown. isTitleHidden always
            // returns true, so every call ends at -1; for example, getIdOfCategory(0) calls
            // getIdOfCategory(-1), which returns -1.
            return categories[pos].isTitleHidden() ? getIdOfCategory(pos - 1) : pos;
        }

        @Override
        public long getHeaderId(int position) {
            String category = "";

            // Every item is looked up under the "" category. The single Category("") matches at
            // index 0, so every position gets header id -1.
            for ( int i = 0; i < categories.length; i++ ) {
                if ( categories[i].category.equals(category) ) {
                    return getIdOfCategory(i);
                }
            }


            return headers.indexOf(category);
        }

        @SuppressLint("InflateParams")
        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflate(R.layout.listview_voice);
            }
            convertView.setVisibility(View.VISIBLE);

            String category = "";

            // Check to see if the group should be displayed
            for ( int i = 0; i < categories.length; i++ ) {
                if ( categories[i].category.equals(category) ) {
                    // With the only category's id at -1, every header view is set to GONE, so the
                    // grid shows no section titles.
                    if ( getIdOfCategory(i) == -1 ) {
                        convertView.setVisibility(View.GONE);
                    }
                }
            }

            return convertView;
        }
    }

    private class Category {
        public String category;
        public int showLabel;

        public Category ( String name ) { category = name; }
        /**
         * Returning true here makes getIdOfCategory resolve every category to -1, which hides
         * every header.
         */
        public boolean isTitleHidden () { return true; }
    }
}
