package com.talronia.talronia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.talronia.talronia.rest.ClientResource;
import com.talronia.talronia.rest.SessionService;
import com.talronia.talronia.rest.SessionServiceFactory;
import com.talronia.talronia.util.NewsManager;
import com.talronia.talronia.view.AdFactory;
import com.talronia.talronia.view.ButtonUtils;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The app's start: shows the news, joins a session as producer, lets the user pick images and
 * hands them to ImageScrollerActivity. The client leaves the session when this activity goes away.
 */
public class MainActivity extends Activity {
    private static final String TAG = MainActivity.class.getName();
    private static final int REQUEST_PICK_IMAGES = 1;

    private SessionService sessionService;
    private String sessionId;
    private String clientId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        this.sessionService = SessionServiceFactory.getSessionService();

        // Load the interstitial that ImageScrollerActivity shows once it is loaded
        AdFactory.getInterstitial(getString(R.string.banner_ad_unit_id), this)
                .loadAd(AdFactory.buildAdRequest());

        showNews();

        final EditText sessionIdText = (EditText) findViewById(R.id.sessionIdText);
        final Button joinButton = (Button) findViewById(R.id.joinButton);
        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                joinSession(sessionIdText.getText().toString().trim());
            }
        });
        ButtonUtils.addClickEffect(joinButton);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Leave the session joined here, if any
        if (sessionId != null) {
            sessionService.leaveSession(sessionId, clientId, new Callback<List<ClientResource>>() {
                @Override
                public void success(List<ClientResource> clients, Response response) {
                    Crashlytics.log(Log.DEBUG, TAG, "Left session");
                }

                @Override
                public void failure(RetrofitError error) {
                    Crashlytics.logException(error);
                    Log.d(TAG, "Failed to leave session", error);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_PICK_IMAGES && resultCode == RESULT_OK) {
            Intent intent = new Intent(this, ImageScrollerActivity.class);
            intent.putExtra(ImageScrollerActivity.TAG_SESSION_ID, sessionId);
            intent.putExtra(ImageScrollerActivity.TAG_CLIENT_ID, clientId);
            intent.putParcelableArrayListExtra(ImageScrollerActivity.TAG_SELECTED_PATHS,
                    data.getParcelableArrayListExtra(GalleryActivity.TAG_SELECTED_PATHS));
            startActivity(intent);
        }
    }

    private void showNews() {
        final NewsManager newsManager = new NewsManager(this);
        newsManager.newsToCurrentDate(new NewsManager.Callback() {
            @Override
            public void newsObtained(String content, Exception error) {
                if (content != null) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle(R.string.app_name)
                            .setMessage(content)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    newsManager.setCheckpointToCurrentDate();
                }
            }
        });
    }

    private void joinSession(final String id) {
        final String name = Build.DEVICE;
        sessionService.joinSession(id, name, Build.MANUFACTURER, Build.MODEL,
                new Callback<List<ClientResource>>() {
                    @Override
                    public void success(List<ClientResource> clients, Response response) {
                        Crashlytics.log(Log.INFO, TAG, "Joined session " + id);
                        sessionId = id;
                        clientId = name;
                        startActivityForResult(new Intent(MainActivity.this, GalleryActivity.class),
                                REQUEST_PICK_IMAGES);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Crashlytics.logException(error);
                        Log.d(TAG, "Failed to join session " + id, error);
                        Toast.makeText(MainActivity.this, getString(R.string.join_failure),
                                Toast.LENGTH_LONG).show();
                    }
                });
    }
}
