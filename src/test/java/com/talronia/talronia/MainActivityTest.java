package com.talronia.talronia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.talronia.talronia.data.ImageInfo;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import sessionserver.SessionServer;

import static com.talronia.talronia.ImageScrollerActivityTest.touch;
import static com.talronia.talronia.ImageScrollerActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start from its launcher intent, against the session server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private SessionServer server;

    @Before
    public void startServer() throws Exception {
        server = ImageScrollerActivityTest.startJoinedServer("s1");
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("talronia.endpoint");
    }

    @SuppressWarnings("unchecked")
    private ActivityController<Activity> launch() throws Exception {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<Activity> start = (Class<Activity>) Class.forName(launcher.getComponent().getClassName());
        return Robolectric.buildActivity(start, launcher).setup();
    }

    private void join(Activity activity, String sessionId) {
        ((EditText) activity.findViewById(R.id.sessionIdText)).setText(sessionId);
        activity.findViewById(R.id.joinButton).performClick();
    }

    @Test
    public void joinsPicksImagesAndLeaves() throws Exception {
        ActivityController<Activity> controller = launch();
        Activity activity = controller.get();
        AlertDialog news = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(news).getMessage().toString().startsWith("Wow, good news!"));

        join(activity, "s1");
        waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        String producer = "{\"role\":\"producer\",\"make\":\"" + Build.MANUFACTURER + "\",\"model\":\"" + Build.MODEL
                + "\",\"name\":\"" + Build.DEVICE + "\"}";
        assertTrue(server.sessionJson("s1").contains(producer));
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());

        ArrayList<ImageInfo> picked = TestImages.write(folder.getRoot(), 40, 30);
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra(GalleryActivity.TAG_SELECTED_PATHS, picked));
        Intent scroller = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageScrollerActivity.class.getName(), scroller.getComponent().getClassName());
        assertEquals("s1", scroller.getStringExtra(ImageScrollerActivity.TAG_SESSION_ID));
        assertEquals(Build.DEVICE, scroller.getStringExtra(ImageScrollerActivity.TAG_CLIENT_ID));
        ArrayList<ImageInfo> handed = scroller.getParcelableArrayListExtra(ImageScrollerActivity.TAG_SELECTED_PATHS);
        assertEquals(picked.get(0).localPath, handed.get(0).localPath);

        controller.pause().stop().destroy();
        waitUntil(() -> !server.sessionJson("s1").contains(producer));

        launch();
        assertSame(news, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void failedJoinTellsTheUserAndOpensNoGallery() throws Exception {
        Activity activity = launch().get();

        join(activity, "");
        waitUntil(() -> ShadowToast.getLatestToast() != null);

        assertEquals(context.getString(R.string.join_failure), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    private static Bitmap drawn(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cancelledPressLeavesTheJoinButtonUndimmed() throws Exception {
        View join = launch().get().findViewById(R.id.joinButton);
        Bitmap before = drawn(join);

        touch(join, 0, MotionEvent.ACTION_DOWN, 5);
        touch(join, 0, MotionEvent.ACTION_CANCEL, 5);

        assertTrue(drawn(join).sameAs(before));
    }
}
