package com.talronia.talronia;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.talronia.talronia.data.ImageInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import sessionserver.SessionServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Upload, browse, zoom and fullscreen on ImageScrollerActivity against the session server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ImageScrollerActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<DataSource> sounds = new ArrayList<DataSource>();
    private SessionServer server;

    @Before
    public void startServer() throws IOException {
        server = startJoinedServer("s1");
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sounds.add(source);
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("talronia.endpoint");
    }

    /** Starts the stand-in, points the app at it and lets a display join the session. */
    static SessionServer startJoinedServer(String sessionId) throws IOException {
        SessionServer server = SessionServer.start(0);
        System.setProperty("talronia.endpoint", server.endpoint());
        HttpURLConnection join = (HttpURLConnection) new URL(server.endpoint() + "/sessions/" + sessionId
                + "/clients?role=display&name=display").openConnection();
        join.setRequestMethod("POST");
        assertEquals(200, join.getResponseCode());
        return server;
    }

    /** Idles the main looper, where retrofit's callbacks arrive, until done holds. */
    static void waitUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    private JSONObject state() throws Exception {
        return new JSONObject(server.sessionJson("s1"));
    }

    private JSONObject media(int index) throws Exception {
        return state().getJSONArray("media").getJSONObject(index);
    }

    private String mediaUrl(int index) throws Exception {
        return media(index).getString("url");
    }

    private DataSource sound(int resId) {
        return DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + resId);
    }

    private ActivityController<ImageScrollerActivity> open(String sessionId, int... sizes) throws Exception {
        return Robolectric.buildActivity(ImageScrollerActivity.class,
                TestImages.scrollerIntent(context, sessionId, TestImages.write(folder.getRoot(), sizes))).setup();
    }

    private ImageScrollerActivity uploaded(int... sizes) throws Exception {
        ImageScrollerActivity activity = open("s1", sizes).get();
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(context.getString(R.string.images_uploaded), ShadowToast.getTextOfLatestToast());
        return activity;
    }

    @Test
    public void uploadsEveryImageThenActivatesTheFirstAndNotifies() throws Exception {
        uploaded(40, 30, 30, 40);

        JSONObject state = state();
        JSONArray media = state.getJSONArray("media");
        assertEquals(2, media.length());
        for (int i = 0; i < 2; i++) {
            JSONObject image = media.getJSONObject(i);
            assertEquals("image" + i + ".png", image.getString("name"));
            assertEquals(i == 0 ? 40 : 30, image.getInt("width"));
            assertEquals(i == 0 ? 30 : 40, image.getInt("height"));
        }
        assertEquals(mediaUrl(0), state.getString("active_media"));
        assertEquals(500, shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertTrue(sounds.contains(sound(R.raw.load)));
    }

    @Test
    public void uploadEndsQuietlyWhenSoundsAndVibrationAreOff() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_sounds", false).putBoolean("pref_vibrate", false).commit();

        uploaded(40, 30);

        assertFalse(shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertTrue(sounds.isEmpty());
    }

    /** Lets the refused upload's retries run: a second of the main looper's clock at a time. */
    private static void runRetries() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 400 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(5);
            looper.idleFor(Duration.ofSeconds(1));
        }
    }

    @Test
    public void refusedUploadIsRetriedWithGrowingWaitsThenGivenUp() throws Exception {
        long start = SystemClock.uptimeMillis();
        open("nobody", 40, 30);

        runRetries();

        assertEquals(context.getString(R.string.images_upload_failure), ShadowToast.getTextOfLatestToast());
        // waits of 2, 4, 16 and 256 seconds come before giving up
        assertTrue(SystemClock.uptimeMillis() - start >= 278_000);
    }

    /** Waits until the upload has scheduled its next retry and answers the wait in seconds. */
    private static long retryWait() throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        waitUntil(() -> looper.getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis());
        return Math.round((looper.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis()) / 1000.0);
    }

    @Test
    public void eachImageStartsItsRetriesFromTheShortestWait() throws Exception {
        ArrayList<ImageInfo> images = TestImages.write(folder.getRoot(), 40, 30, 30, 40);
        File first = new File(images.get(0).localPath), second = new File(images.get(1).localPath);
        File firstAway = new File(folder.getRoot(), "first"), secondAway = new File(folder.getRoot(), "second");
        assertTrue(first.renameTo(firstAway) && second.renameTo(secondAway));
        Robolectric.buildActivity(ImageScrollerActivity.class, TestImages.scrollerIntent(context, "s1", images)).setup();

        assertEquals(2, retryWait());
        assertTrue(firstAway.renameTo(first));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, retryWait());
        assertTrue(secondAway.renameTo(second));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(context.getString(R.string.images_uploaded), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingTheScreenCancelsTheUploadSilently() throws Exception {
        open("nobody", 40, 30).pause().stop();

        runRetries();

        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void swipesActivateTheNeighbourWithDirectionAndSound() throws Exception {
        ViewPager pager = uploaded(40, 30, 30, 40, 20, 20).findViewById(R.id.imageScroller);
        sounds.clear();

        swipe(pager, true);
        waitUntil(() -> activeIs(1, "right"));
        assertEquals(List.of(sound(R.raw.right)), sounds);

        swipe(pager, false);
        swipe(pager, false);
        waitUntil(() -> activeIs(2, "left"));
        assertEquals(List.of(sound(R.raw.right), sound(R.raw.left), sound(R.raw.left)), sounds);
    }

    @Test
    public void singleImageDoesNotPage() throws Exception {
        ViewPager pager = uploaded(40, 30).findViewById(R.id.imageScroller);
        sounds.clear();

        swipe(pager, true);

        assertTrue(sounds.isEmpty());
        assertTrue(activeIs(0, null));
    }

    @Test
    public void pinchSendsScaleAndCentreAndStopsPaging() throws Exception {
        ViewPager pager = uploaded(40, 30, 30, 40).findViewById(R.id.imageScroller);
        sounds.clear();

        pinch(currentImage(pager), 2f, 8);
        waitUntil(() -> media(0).getDouble("scale") > 1.99);
        JSONObject zoom = media(0);
        assertEquals(0.5, zoom.getJSONObject("center").getDouble("x"), 1e-3);
        assertEquals(0.5, zoom.getJSONObject("center").getDouble("y"), 1e-3);

        swipe(pager, true);
        assertTrue(sounds.isEmpty());
    }

    @Test
    public void fullscreenButtonTogglesTheSession() throws Exception {
        View button = uploaded(40, 30).findViewById(R.id.fullscreenButton);

        button.performClick();
        waitUntil(() -> state().getInt("fullscreen") == 1);
        button.performClick();
        waitUntil(() -> state().getInt("fullscreen") == 0);
    }

    private boolean activeIs(int index, String direction) throws Exception {
        JSONObject state = state();
        return mediaUrl(index).equals(state.getString("active_media"))
                && (direction == null || direction.equals(state.getJSONObject("transition").getString("direction")));
    }

    /** The image on the page that the pager shows. */
    private static View currentImage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getScrollX()) {
                return page.findViewById(R.id.image);
            }
        }
        throw new AssertionError("no page in view");
    }

    /**
     * Swipes the pager one page with real touch events (toNext: right to left) and lets it settle.
     * Robolectric never draws, so ViewPager.computeScroll(), which runs the settle on a phone,
     * is called once a 16 ms frame.
     */
    private static void swipe(ViewPager pager, boolean toNext) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idle();
        float width = pager.getWidth();
        float from = width * (toNext ? 0.9f : 0.1f);
        float to = width * (toNext ? 0.1f : 0.9f);
        long down = SystemClock.uptimeMillis();
        touch(pager, down, MotionEvent.ACTION_DOWN, from);
        for (int i = 1; i <= 10; i++) {
            looper.idleFor(Duration.ofMillis(10));
            touch(pager, down, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10);
        }
        touch(pager, down, MotionEvent.ACTION_UP, to);
        for (int frame = 0; frame < 60; frame++) {
            looper.idleFor(Duration.ofMillis(16));
            pager.computeScroll();
        }
        looper.idle();
    }

    static void touch(View view, long down, int action, float x) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * A two-finger pinch about the view's centre whose total scale is factor. ScaleGestureDetector
     * ignores spans below the minimum scaling span and starts only after the span changed by more
     * than twice the touch slop.
     */
    private static void pinch(View view, float factor, int steps) {
        ViewConfiguration config = ViewConfiguration.get(view.getContext());
        float begin = config.getScaledMinimumScalingSpan() + 2 * config.getScaledTouchSlop() + 2;
        float start = config.getScaledMinimumScalingSpan() + 1;
        float end = begin * factor;
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() / 2f;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].pressure = coords[i].size = 1;
        }
        long down = SystemClock.uptimeMillis();
        long time = down;
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        for (int s = -2; s <= steps + 2; s++) {
            float span = s < 0 ? start : s > steps ? end : begin + (end - begin) * s / steps;
            coords[0].x = cx - span / 2;
            coords[1].x = cx + span / 2;
            coords[0].y = coords[1].y = cy;
            int action = s == -2 ? MotionEvent.ACTION_DOWN
                    : s == -1 ? MotionEvent.ACTION_POINTER_DOWN | second
                    : s == steps + 1 ? MotionEvent.ACTION_POINTER_UP | second
                    : s == steps + 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, time += 10, action, s == -2 || s == steps + 2 ? 1 : 2,
                    properties, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }
}
