/*
 * Shows a set of locally selected images in a wrap-around swipe pager while uploading them in the
 * background to a remote session, and mirrors the shown image, its zoom and a fullscreen flag to
 * that session through SessionService calls. onCreate reads the session id and image list from the
 * intent, builds one ImageState per image, wires the pager and the fullscreen button, and then
 * starts the uploader. The imageStates list is the shared state: page changes move the selected
 * flag, upload callbacks fill in remoteUri, and zoom gestures record zoom values. Remote
 * active-image and zoom updates are sent only once an image has a remoteUri; when an upload
 * finishes for the image currently shown, its activation and zoom are sent then. The screen is
 * kept on while an upload runs, and this is released when the upload completes or when onStop
 * cancels it.
 */
package com.talronia.talronia;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.talronia.talronia.data.ImageInfo;
import com.talronia.talronia.rest.ImageUploader;
import com.talronia.talronia.rest.MediaResource;
import com.talronia.talronia.rest.SessionResource;
import com.talronia.talronia.rest.SessionService;
import com.talronia.talronia.rest.SessionServiceFactory;
import com.talronia.talronia.util.SoundPlayer;
import com.talronia.talronia.view.AdFactory;
import com.talronia.talronia.view.ButtonUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.ortiz.touch.TouchImageView;
import com.thehayro.view.InfinitePagerAdapter;
import com.thehayro.view.InfiniteViewPager;

import java.io.File;
import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ImageScrollerActivity extends Activity {
    private static final String TAG = ImageScrollerActivity.class.getName();

    /**
     * Intent extra keys for passing the session id and the ImageInfo list into this activity;
     * onCreate reads the session id and the selected paths under these keys.
     */
    public static final String TAG_SESSION_ID = "imagescroller.sessionid";
    public static final String TAG_CLIENT_ID = "imagescroller.clientid";
    public static final String TAG_SELECTED_PATHS = "imagescroller.selected.paths";

    /**
     * Transition direction sent to the session with each active-image change. The page listener
     * compares its direction field to these constants with == and !=, so that field must only ever
     * hold one of these three constant references.
     */
    private static final String TRANSITION_DIRECTION_UNSPECIFIED = "unspecified";
    private static final String TRANSITION_DIRECTION_LEFT = "left";
    private static final String TRANSITION_DIRECTION_RIGHT = "right";

    /**
     * Identifies the remote session in every SessionService and ImageUploader call; getStringExtra
     * yields null if the caller did not supply it.
     */
    private String sessionId;
    private SessionService sessionService;

    /**
     * Index-aligned with the ImageInfo list from the intent and with the pager's Integer
     * indicators, so index i everywhere refers to the same image.
     */
    private ArrayList<ImageState> imageStates;
    private InfiniteViewPager pager;
    /**
     * Non-null only while an upload is running; onStop and uploadCompleted both set it to null,
     * and onStop uses the null check to decide whether to cancel and release keep-screen-on.
     */
    private ImageUploader uploader;
    /**
     * Last fullscreen value requested from the session; it starts off and flips on each button
     * click.
     */
    private boolean isFullscreen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The action bar starts hidden; tapping an image in the pager toggles it back on and off.
        ActionBar actionBar = getActionBar() ;

        if (actionBar != null) {
            actionBar.hide();
        }

        // The layout must be set before initializePager and initializeFullScreenUpdates look up
        // the pager, button and ad fragment by id.
        setContentView(R.layout.activity_image_scroller);

        // show interstitial ad
        showInterstitial();

        // Get intent
        Intent intent = getIntent();
        // Stored before the session service, pager listeners and uploader are set up, since all of
        // them send this id with their requests.
        sessionId = intent.getStringExtra(TAG_SESSION_ID);

        // Get session service
        this.sessionService = SessionServiceFactory.getSessionService();

        // Get image paths
        ArrayList<ImageInfo> imagePaths =
                intent.getParcelableArrayListExtra(TAG_SELECTED_PATHS);

        // Must run before initializePager, whose adapter and paging flag read imageStates. The
        // list extra must be present, because its size is read directly.
        initializeImageStates(imagePaths);

        // Initialize pager and fullscreen
        initializePager();
        initializeFullScreenUpdates();

        // Upload images
        uploadImages(imagePaths);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The null check skips this after uploadCompleted has already run. A cancellation that is
        // later reported through uploadCompleted as UploadCanceledException stays silent there.
        if (uploader != null) {
            // Toggle keep-screen-on off
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            uploader.cancel();
            // Cleared so that a later onStop does not cancel the same uploader again.
            uploader = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_image_scroller, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean isHandled = true;

        // Both known items open another activity with a slide transition and count as handled; any
        // other id is passed to the superclass, whose result is returned.
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            // overridePendingTransition must follow startActivity so that it applies to this
            // launch.
            startActivity(intent);

            // Override transitions
            overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
        } else if (id == R.id.action_help) {
            Intent intent = new Intent(this, HelpActivity.class);
            startActivity(intent);

            // Override transitions
            overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
        } else {
            isHandled = super.onOptionsItemSelected(item);
        }

        return isHandled;
    }

    private void showInterstitial() {
        InterstitialAd interstitialAd =
                AdFactory.getInterstitial(getString(R.string.banner_ad_unit_id), this);

        // The interstitial is shown only if the ad returned by AdFactory is already loaded at this
        // moment; otherwise nothing is displayed.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * Copies each ImageInfo's localPath into a fresh ImageState. Index 0 is marked selected, which
     * matches the adapter's starting indicator of 0. An empty list leaves no entry selected.
     */
    private void initializeImageStates(ArrayList<ImageInfo> imagePaths) {
        this.imageStates = new ArrayList<ImageState>(imagePaths.size());

        for (int i = 0; i < imagePaths.size(); i++) {
            ImageState imageState = new ImageState();

            if (i == 0)
                imageState.selected = true;

            imageState.localPath = imagePaths.get(i).localPath;

            imageStates.add(imageState);
        }
    }

    private void initializePager() {
        InfinitePagerAdapter pagerAdapter = new ImageInfinitePagerAdapter();

        pager = (InfiniteViewPager) findViewById(R.id.imageScroller);
        pager.setAdapter(pagerAdapter);
        // With one image, next and previous indicators wrap to that same image, so swiping is
        // turned off.
        pager.setPagingEnabled(imageStates.size() > 1);
        // The listener keeps drag state across callbacks: onPageScrolled works out a direction,
        // onPageSelected uses it for the sound and the remote update, and onPageScrollStateChanged
        // resets it when a new drag begins.
        pager.setOnInfinitePageChangeListener(new InfiniteViewPager.OnInfinitePageChangeListener() {
            private int lastOffset = 0;
            private String direction = TRANSITION_DIRECTION_UNSPECIFIED;

            // Direction comes from comparing each nonzero pixel offset with the previous one. For
            // example, after a reset, offsets 30 then 90 give right, and a following 60 gives
            // left.
            @Override
            public void onPageScrolled(Object indicator, float positionOffset, int positionOffsetPixels) {
                // The zeroes signal to us that user touched screen but didn't scroll (and therefore
                // no intent to synch active page).
                if (positionOffsetPixels != 0) {
                    // User is scrolling
                    if (positionOffsetPixels > lastOffset)
                        direction = TRANSITION_DIRECTION_RIGHT;
                    else
                        direction = TRANSITION_DIRECTION_LEFT;

                    lastOffset = positionOffsetPixels;
                }
            }

            @Override
            public void onPageSelected(Object indicator) {
                // Keep previous selected index and set current index
                Integer previouslySelectedIndex = null;
                // Linear scan for the entry still marked selected, which is the page shown before
                // this change.
                int i = 0;

                for (ImageState imageState : imageStates) {
                    if (imageState.selected) {
                        previouslySelectedIndex = i;
                        break;
                    }

                    i++;
                }

                // Integer.equals compares values, so reselecting the same index does nothing,
                // while a real change plays a sound, moves the selection and notifies the session.
                if (previouslySelectedIndex == null || !previouslySelectedIndex.equals(indicator)) {
                    // Play slide sound
                    if (direction != TRANSITION_DIRECTION_UNSPECIFIED) {
                        // Check user preference for sound
                        SharedPreferences sharedPref =
                                PreferenceManager.getDefaultSharedPreferences(ImageScrollerActivity.this);

                        boolean isSoundPreferred = sharedPref.getBoolean("pref_sounds", true);

                        if (isSoundPreferred) {
                            // The left sound is played for a leftward drag and the right sound
                            // otherwise.
                            SoundPlayer.playSound(
                                    ImageScrollerActivity.this,
                                    direction == TRANSITION_DIRECTION_LEFT ?
                                            R.raw.left :
                                            R.raw.right);
                        }
                    }

                    // Update image states
                    imageStates.get(previouslySelectedIndex).selected = false;

                    // The adapter's indicators are Integers, so the Object passed in is cast back
                    // to an index into imageStates.
                    ImageState imageState = imageStates.get((Integer) indicator);
                    imageState.selected = true;

                    // Update active remote image
                    if (imageState.remoteUri != null) {
                        Crashlytics.log(Log.DEBUG, TAG, "Setting image at index " + indicator + " as active...");
                        // Passes the tracked drag direction so the session receives which way the
                        // swipe went; both callbacks only log.
                        sessionService.setActiveImage(
                                sessionId,
                                imageState.remoteUri,
                                direction,
                                new Callback<SessionResource>() {
                            @Override
                            public void success(SessionResource sessionResource, Response response) {
                                Crashlytics.log(Log.DEBUG, TAG, "Set image at index " + indicator + " as active");
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                Crashlytics.logException(error);
                                Log.d(TAG, "Failed to set image at index " + indicator + " as active", error);
                            }
                        });
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                Crashlytics.log(Log.DEBUG, TAG, "onPageScrollStateChanged: " + state);

                // Starting a new drag clears the offset and direction, so the next page change
                // reflects only the current gesture.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    lastOffset = 0;
                    direction = TRANSITION_DIRECTION_UNSPECIFIED;
                }
            }
        });
    }

    /**
     * Wires the fullscreen toggle and sets the button's initial vertical placement. The button is
     * aligned to the parent bottom when the ad fragment is absent or its view is GONE, and that
     * rule is removed otherwise. AdFragment's listener later changes the same rule when an ad
     * loads or fails.
     */
    private void initializeFullScreenUpdates() {
        // Re-position the full screen button if ad view is not visible
        final Button fullscreenButton = (Button) findViewById(R.id.fullscreenButton);

        // Toggle full screen on the remote session
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag flips before the request and is sent as 1 for on or 0 for off; the
                // callbacks only log.
                isFullscreen = !isFullscreen;
                sessionService.setFullscreen(
                        sessionId,
                        isFullscreen ? 1 : 0,
                        new Callback<SessionResource>() {
                            @Override
                            public void success(SessionResource sessionResource, Response response) {
                                Crashlytics.log(Log.DEBUG, TAG, "Set session to full screen: " + (isFullscreen ? "on" : "off"));
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                Crashlytics.logException(error);
                                Log.d(TAG, "Failed toggling fullscreen", error);
                            }
                        });
            }
        });

        ButtonUtils.addClickEffect(fullscreenButton);

        // Place button in place
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fullscreenButton.getLayoutParams();

        if (params != null) {
            boolean placeAtBottom = false;

            final Fragment adFragment = getFragmentManager().findFragmentById(R.id.adFragment);

            if (adFragment != null) {
                // Any visibility other than GONE, including INVISIBLE, counts as the ad still
                // taking its place.
                boolean isVisible = adFragment.getView().getVisibility() != View.GONE;

                if (!isVisible) {
                    placeAtBottom = true;
                }
            } else {
                // No ad view
                placeAtBottom = true;
            }

            if (placeAtBottom) {
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            } else {
                // A value of 0 for the subject removes the ALIGN_PARENT_BOTTOM rule from the
                // params.
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            }

            fullscreenButton.setLayoutParams(params);
        }
    }

    /**
     * Keeps the screen on for the duration of the upload. The uploader reports each image by its
     * index in imagePaths, which is the same index used in imageStates.
     */
    private void uploadImages(ArrayList<ImageInfo> imagePaths) {
        // Set up and start uploader task
        uploader = new ImageUploader(sessionService, sessionId);

        // Toggle keep-screen-on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        uploader.uploadImages(imagePaths, new ImageUploader.Callback() {
            @Override
            public void imageUploaded(final int index, Uri remoteUri) {
                // Recording remoteUri lets later page changes and zoom gestures on this image
                // reach the session.
                final ImageState imageState = imageStates.get(index);
                imageState.remoteUri = remoteUri;

                // If the user is already viewing this image, it is activated now with an
                // unspecified direction, because no swipe caused this change.
                if (imageState.selected) {
                    // Update remote active image
                    Crashlytics.log(Log.DEBUG, TAG, "Setting image at index " + index + " as active...");
                    sessionService.setActiveImage(
                            sessionId,
                            remoteUri,
                            TRANSITION_DIRECTION_UNSPECIFIED,
                            new Callback<SessionResource>() {
                                @Override
                                public void success(SessionResource sessionResource, Response response) {
                                    Crashlytics.log(Log.DEBUG, TAG, "Set image at index " + index + " as active");
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    Log.d(TAG, "Failed to set image at index " + index + " as active", error);
                                }
                            });

                    // Zoom done before the upload finished is pushed now. For example, a recorded
                    // scale of 2.5 is sent, while the default of 1.0 sends nothing.
                    if (imageState.zoom.scale > 1f) {
                        updateImageZoomStateRemotely(index, imageState);
                    }
                }
            }

            // Always clears the uploader and keep-screen-on. A cancellation is then silent; any
            // other exception triggers vibration or sound, a log entry and a failure toast;
            // success triggers the same feedback with a success toast.
            @Override
            public void uploadCompleted(Exception exception) {
                // Reclaim resources
                uploader = null;

                // Toggle keep-screen-on off
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                if (exception != null) {
                    // Report failures other than cancellation
                    if (!(exception instanceof ImageUploader.UploadCanceledException)) {
                        makeSoundsOnUploadCompleted();

                        Crashlytics.logException(exception);
                        Log.e(TAG, "Error uploading images", exception);

                        Toast.makeText(ImageScrollerActivity.this,
                                getString(R.string.images_upload_failure), Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Let the user know we are done
                    makeSoundsOnUploadCompleted();

                    Toast.makeText(ImageScrollerActivity.this,
                            getString(R.string.images_uploaded), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Reads two preferences, both of which default to on when they have never been set. Vibration,
     * if enabled, lasts 500 ms, and the load sound plays if sounds are enabled.
     */
    private void makeSoundsOnUploadCompleted() {
        // TODO: Move this to a utility home
        // Check user preferences for vibrate and sound
        SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(ImageScrollerActivity.this);

        boolean isVibrationPreferred = sharedPref.getBoolean("pref_vibrate", true);

        if (isVibrationPreferred) {
            // Vibrate for 500 milliseconds
            Vibrator v = (Vibrator)this.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(500);
        }

        boolean isSoundPreferred = sharedPref.getBoolean("pref_sounds", true);

        if (isSoundPreferred) {
            SoundPlayer.playSound(ImageScrollerActivity.this, R.raw.load);
        }
    }

    /**
     * The session is given the image's file name rather than its remote URI; for example,
     * /sdcard/DCIM/a.jpg is sent as a.jpg. The offset, center and scale are sent exactly as stored
     * in ImageState.zoom.
     */
    private void updateImageZoomStateRemotely(final int index, final ImageState imageState) {
        String imageFileName = new File(imageState.localPath).getName();

        // Update remote zoom state for image
        Crashlytics.log(Log.DEBUG, TAG, "Setting image at index " + index + " zoom state...");
        sessionService.setImageZoom(
                sessionId,
                imageFileName,
                imageState.zoom.offset.x,
                imageState.zoom.offset.y,
                imageState.zoom.center.x,
                imageState.zoom.center.y,
                imageState.zoom.scale,
                new Callback<MediaResource>() {
                    @Override
                    public void success(MediaResource mediaResource, Response response) {
                        Crashlytics.log(Log.DEBUG, TAG, "Set image at index " + index + " zoom state");
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Crashlytics.logException(error);
                        Log.d(TAG, "Failed to set image at index " + index + " zoom info", error);
                    }
                });
    }

    /**
     * Returns the largest power of two for which both halved source dimensions, divided by it,
     * still exceed the target. For example, a 4000x3000 image with a target of 800x600 gives
     * halves of 2000x1500; sizes 1, 2 and 4 pass the test and 8 fails, so the result is 4 and the
     * decode is 1000x750. The result is 1 when the image already fits within the target.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options,
                                             int destWidth, int destHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > destHeight || width > destWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Largest power of 2 that keeps both dimensions larger than the requested ones
            while ((halfHeight / inSampleSize) > destHeight && (halfWidth / inSampleSize) > destWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Decodes in two passes. The first reads only the bounds, without allocating pixels, and the
     * second decodes with the sample size derived from them. Any exception is logged and null is
     * returned; decodeFile also yields null for a file it cannot decode.
     */
    private Bitmap decodeFileForSize(String imagePath, int minWidth, int minHeight) {
        Bitmap scaledImage = null;

        // Decode image size
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        try {
            BitmapFactory.decodeFile(imagePath, options);

            // Decode the appropriate size
            options.inJustDecodeBounds = false;
            options.inSampleSize = calculateInSampleSize(options, minWidth, minHeight);

            // RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha channel; dithering
            // softens the banding this causes.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inDither = true;

            scaledImage = BitmapFactory.decodeFile(imagePath, options);
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            Log.e(TAG, "Error decoding image file", ex);
        }

        return scaledImage;
    }

    /** A fragment containing a Google ad view. */
    public static class AdFragment extends Fragment {
        /**
         * Assigned in onActivityCreated; onPause, onResume and onDestroy forward to it only once
         * it is set.
         */
        private AdView mAdView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Inflate the layout for this fragment.
            return inflater.inflate(R.layout.fragment_ad, container, false);
        }

        @Override
        public void onActivityCreated(Bundle bundle) {
            super.onActivityCreated(bundle);

            // Prepare ad view
            mAdView = (AdView) getView().findViewById(R.id.adView);
            // The fragment view is hidden before the ad request. A failed load keeps it hidden and
            // pins the fullscreen button to the bottom, while a successful load shows it and
            // removes that pin, matching the placement rule in initializeFullScreenUpdates.
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);

                    // In case Google ads fail, hide the ad fragment
                    getView().setVisibility(View.GONE);

                    // Re-position the full screen button
                    final Button fullscreenButton = (Button) getActivity().findViewById(R.id.fullscreenButton);

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fullscreenButton.getLayoutParams();
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                    fullscreenButton.setLayoutParams(params);
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();

                    // Show ad fragment (in case it was closed during a previous failure) and release
                    // the full screen button from the bottom of the hosting activity
                    getView().setVisibility(View.VISIBLE);

                    final Button fullscreenButton = (Button) getActivity().findViewById(R.id.fullscreenButton);
                    final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fullscreenButton.getLayoutParams();

                    // A value of 0 removes the bottom alignment, so the button no longer sits at
                    // the bottom of the parent.
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                    fullscreenButton.setLayoutParams(params);
                }
            });

            // Hide ad view for now
            getView().setVisibility(View.GONE);

            // Request ad
            mAdView.loadAd(AdFactory.buildAdRequest());
        }

        /** Called when leaving the activity */
        @Override
        public void onPause() {
            // The ad is paused before the superclass pause and destroyed before the superclass
            // destroy, but resumed only after the superclass resume.
            if (mAdView != null) {
                mAdView.pause();
            }

            super.onPause();
        }

        /** Called when returning to the activity */
        @Override
        public void onResume() {
            super.onResume();

            if (mAdView != null) {
                mAdView.resume();
            }
        }

        /** Called before the activity is destroyed */
        @Override
        public void onDestroy() {
            if (mAdView != null) {
                mAdView.destroy();
            }

            super.onDestroy();
        }
    }

    /**
     * Indicators are Integer indexes into imageStates, starting at 0, and they wrap around at both
     * ends. With 3 images, the next of 2 is 0 and the previous of 0 is 2; with 1 image, both
     * return 0.
     */
    public class ImageInfinitePagerAdapter extends InfinitePagerAdapter<Integer> {
        private final LayoutInflater layoutInflater;
        private DisplayMetrics displayMetrics;

        /**
         * Reads the screen size once; each page's bitmap is decoded to fit these width and height
         * pixel values.
         */
        public ImageInfinitePagerAdapter() {
            super(0);
            this.displayMetrics = new DisplayMetrics();
            this.layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            Display d = getWindowManager().getDefaultDisplay();
            d.getMetrics(displayMetrics);
        }

        @Override
        public Integer getNextIndicator() {
            return getCurrentIndicator() == imageStates.size() - 1 ? 0 : getCurrentIndicator() + 1;
        }

        @Override
        public Integer getPreviousIndicator() {
            return getCurrentIndicator() == 0 ? imageStates.size() - 1 : getCurrentIndicator() - 1;
        }

        /**
         * Each call inflates a fresh page and decodes its image file again, scaled for the screen.
         * Zoom is capped at 5x, and the listeners keep the page's ImageState and the pager's
         * paging flag up to date.
         */
        @Override
        public ViewGroup instantiateItem(final Integer indicator) {
            // Inflate a new layout from our resources
            final ViewGroup view = (ViewGroup) layoutInflater.inflate(
                    R.layout.image_scroller_item,
                    null);

            // Initiate fields and set up touch listener
            final ImageState imageState = imageStates.get(indicator);

            final File file = new File(imageState.localPath);
            Bitmap bitmap = decodeFileForSize(
                    file.getAbsolutePath(),
                    displayMetrics.widthPixels,
                    displayMetrics.heightPixels);

            final TouchImageView imageView = (TouchImageView) view.findViewById(R.id.image);
            imageView.setImageBitmap(bitmap);
            imageView.setMaxZoom(5f);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps toggle the action bar that onCreate hid.
                    if (getActionBar().isShowing()) {
                        getActionBar().hide();
                    } else {
                        getActionBar().show();
                    }
                }
            });
            imageView.setOnTouchImageViewListener(new TouchImageView.OnTouchImageViewListener() {
                @Override
                public void onMove(boolean completed) {
                    Log.d(TAG, "onMove: completed = " + completed + ", state = " + imageView.getState()
                            + ", sp.x = " + imageView.getScrollPosition().x + ", sp.y = " + imageView.getScrollPosition().y);

                    // While zoomed in beyond the minimum, paging is turned off so that drags pan
                    // the image instead of switching pages. For example, with a minimum of 1 and a
                    // current zoom of 1.5, paging is off; returning to 1 turns it back on when
                    // there are at least two images.
                    pager.setPagingEnabled(imageStates.size() > 1 && !(imageView.getCurrentZoom() > imageView.getMinZoom()));

                    // Zoom state is saved only when a gesture finishes. It is sent only if the
                    // image is already uploaded; otherwise imageUploaded sends it later if the
                    // image is selected and its scale is above 1.
                    if (completed) {
                        // Track changes when interaction is completed
                        imageState.zoom.scale = imageView.getCurrentZoom();
                        imageState.zoom.offset = new PointF();
                        imageState.zoom.center = imageView.getScrollPosition();

                        if (imageState.remoteUri != null) {
                            updateImageZoomStateRemotely(indicator, imageState);
                        }
                    }
                }
            });

            return view;
        }
    }

    /**
     * Per-image record: localPath comes from the intent, remoteUri stays null until the upload
     * reports it, and selected marks the page being shown. Page selection clears the previous
     * entry before setting the new one.
     */
    class ImageState {
        public String localPath;
        public Uri remoteUri;
        public Zoom zoom = new Zoom();
        public boolean selected = false;

        /**
         * Holds values sent unchanged by updateImageZoomStateRemotely; a scale above the default
         * of 1.0 is treated as zoomed in when an upload completes.
         */
        public class Zoom {
            PointF offset = new PointF(0, 0);
            PointF center = new PointF(0, 0);

            float scale = 1.0f;
        }
    }
}
