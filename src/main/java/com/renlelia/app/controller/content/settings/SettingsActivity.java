package com.renlelia.app.controller.content.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.renlelia.app.R;
import com.renlelia.app.controller.app.App;

/**
 * The settings screen, opened from the home screen's drawer. Its preferences are stored in the
 * default preferences file, where the home screen, the new-warning form and both services read
 * them.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.activityResumed();
    }

    @Override
    protected void onPause() {
        App.activityPaused();
        super.onPause();
    }
}
