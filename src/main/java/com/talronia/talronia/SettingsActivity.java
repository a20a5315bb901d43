package com.talronia.talronia;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen: sounds and vibration, stored in the default shared preferences.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
