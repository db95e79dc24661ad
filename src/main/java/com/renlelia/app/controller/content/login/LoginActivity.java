/*
 * Hosts the login and register screens in one activity. onCreate sets up the toolbar, deletes a
 * temp directory on external storage, clears notifications, shows fragment 0 and stores
 * notification extras that callers read through the two getters. showFragment builds the fragment
 * list lazily and swaps fragments into the container, pushing a back stack entry for each switch.
 * Fragments report which index is on screen through setPagination (RegisterFragment does so from
 * onResume with index 1). onBackPressed uses that index to ignore back while the visible
 * fragment's task_running is set, and asks for a second press before finishing on the last entry.
 */
package com.renlelia.app.controller.content.login;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.renlelia.app.R;
import com.renlelia.app.controller.app.App;
import com.renlelia.app.controller.app.AppManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class LoginActivity extends AppCompatActivity {

    // DEBUG
    public static final String TAG = "Login Activity";

    private Toolbar toolbar;
    private String[] titles;                        // Toolbar titles
    private List<Fragment> fragments;               // Fragments navigation
    /**
     * Index into fragments and titles of the screen being shown. It starts at -1, so the
     * showFragment(0) call in onCreate commits, and onBackPressed indexes fragments with it.
     */
    private int showingFragment = -1;               // Fragment im showing
    /**
     * Pending "press again" toast. When it is null, the next back press on the last entry only
     * shows the toast; when it is set, the next press finishes the activity. showFragment resets
     * it on every switch.
     */
    private Toast backToast = null;

    @Inject
    public AppManager appManager;

    /**
     * Set only for intents whose action is NotificationArrival, and null when the matching extra
     * is absent.
     */
    private String intentRegion;
    private String intentWarningToken;

    public String getIntentRegion() {
        return intentRegion;
    }

    public String getIntentWarningToken() {
        return intentWarningToken;
    }

    static {
        // Runs in a static block, so AppCompat can load vector drawables from resources before any
        // instance inflates its layout.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        toolbar = findViewById(R.id.toolbar);           // Toolbar
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.app_name);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        ((App)getApplication()).inject(this);       // Dagger inject activity

        // The order of these titles also decides which fragment initFragments puts at each index.
        titles = getResources().getStringArray(R.array.login_activity_titles);  // Toolbar titles

        // Remover archivos temporales de app en almacenamiento externo
        File storageDir = Environment.getExternalStorageDirectory();
        File tempDir = new File(storageDir.getAbsolutePath() + "/.temp/");
        if (tempDir.exists())
            try { tempDir.delete();
            } catch (SecurityException e) { e.printStackTrace(); }

        // Limpiando notificaciones en barra
        NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        try { nMgr.cancelAll();
        } catch (Exception e) { e.printStackTrace(); }

        // Builds the fragment list on first use and commits the first fragment.
        showFragment(0);


        Intent it = getIntent();

        // Checks the action for null before comparing, because launches without an action would
        // otherwise throw.
        if (it.getAction() != null && it.getAction().equals("NotificationArrival")) {

            if (it.hasExtra("regionValue")) {
                intentRegion = it.getStringExtra("regionValue");
            } else intentRegion = null;

            if (it.hasExtra("warningToken")) {
                intentWarningToken = it.getStringExtra("warningToken");
            } else intentWarningToken = null;

        } else if (it.hasExtra("isUncaughtExceptionLaunch") && it.getBooleanExtra("isUncaughtExceptionLaunch", false)) {
            // Launches flagged as uncaught-exception relaunches only log the trace they carry.
            Log.e(TAG, it.getStringExtra("uncaughtExceptionTrace"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the activityPaused call in onPause, so each resume is matched by one pause.
        App.activityResumed();
    }

    @Override
    protected void onPause() {
        App.activityPaused();
        super.onPause();
    }


    /**
     * Picks the fragment type for each index by comparing the title text with the login and
     * register strings. For example, titles {Login, Register} give a LoginFragment at 0 and a
     * RegisterFragment at 1.
     */
    private void initFragments() {
        fragments = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            if (titles[i].equals(getResources().getString(R.string.title_login))) {
                fragments.add(i, LoginFragment.newInstance());
            } else if (titles[1].equals(getResources().getString(R.string.title_register))) {
                fragments.add(i, RegisterFragment.newInstance());
            }
        }
    }

    /**
     * Does nothing if position is already showing. Otherwise it replaces the container and pushes
     * one back stack entry. An IllegalStateException, which commit throws after state is saved, is
     * caught and only printed.
     */
    public void showFragment(int position) {
        try {
            if (fragments == null) initFragments();
            if (showingFragment != position) {
                // Resets the double-press prompt so it starts over on the new screen.
                backToast = null;
                getSupportFragmentManager().beginTransaction().replace(R.id.container, fragments.get(position)).addToBackStack(null).commit();
            }
        } catch (IllegalStateException e) { e.printStackTrace(); }
    }

    public void setPagination(int showingFragment, boolean homeAsUp) {
        this.showingFragment = showingFragment;
        toolbar.setSubtitle(titles[showingFragment]);
        if (!homeAsUp)
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        else
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onBackPressed() {
        hideSoftInput();
        boolean canGoBack;

        // Compares exact classes, so any other class, including a subclass, falls through to
        // canGoBack = true.
        if (fragments.get(showingFragment).getClass() == LoginFragment.class)
            canGoBack = !((LoginFragment) fragments.get(showingFragment)).task_running;
        else if (fragments.get(showingFragment).getClass() == RegisterFragment.class)
            canGoBack = !((RegisterFragment) fragments.get(showingFragment)).task_running;
        else
            canGoBack = true;

        if (canGoBack) {
            // With one entry left, the first press only shows the toast. The second press finishes
            // the activity instead of popping that entry, which would leave the container empty.
            if (getSupportFragmentManager().getBackStackEntryCount() == 1 && backToast == null) {
                backToast = Toast.makeText(this, getResources().getString(R.string.text_press_again), Toast.LENGTH_SHORT);
                backToast.show();
            } else {
                if (backToast != null) backToast.cancel();
                else backToast = null;

                if (getSupportFragmentManager().getBackStackEntryCount() == 1)
                    finish();
                else
                    super.onBackPressed();
            }
        }
    }

    public void hideSoftInput() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the keyboard only when a focused view with a window token exists.
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null)
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

}
