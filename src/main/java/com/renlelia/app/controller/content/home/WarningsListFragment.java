/*
 * Shows the warnings stored locally for one region or subregion in a tabbed RecyclerView,
 * downloads them from the server and fills the ad slots. The host sets mRegion through setmRegion,
 * or it comes back from saved state; onResume then starts retrieveWarningListFromServer and
 * retrieveAdversatingsFromServer. A list reply that parses saves its warnings in the local Warning
 * table and removes stored ones the reply left out. It then ends either in
 * retrieveWarningFromServerById for one missing warning or in retrieveWarningListFromDB, which
 * reselects the current tab so its listener reads that tab's rows from the database into the
 * adapter. lastWarningsUpdateFromServer and lastAdsUpdateFromServer skip a repeat download within
 * the same clock minute, and setmRegion clears them when the region changes.
 */
package com.renlelia.app.controller.content.home;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.renlelia.app.R;
import com.renlelia.app.controller._library.httpConnection.ConnCallback;
import com.renlelia.app.controller._library.httpConnection.ConnManager;
import com.renlelia.app.controller._library.util.ConnectionUtil;
import com.renlelia.app.controller._library.util.DialogUtil;
import com.renlelia.app.controller._library.util.DrawableUtil;
import com.renlelia.app.controller._library.util.StringUtil;
import com.renlelia.app.controller.app.App;
import com.renlelia.app.controller.app.AppManager;
import com.renlelia.app.model.localDB.Adversating;
import com.renlelia.app.model.localDB.Warning;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link RegionsListFragment.OnListFragmentInteractionListener}
 * interface.
 */
public class WarningsListFragment extends Fragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Read from the arguments in onCreate; 1 or less gives a single-column LinearLayoutManager in
     * onCreateView, and more gives a GridLayoutManager with that many columns.
     */
    private int mColumnCount = 1;

    public static final String TAG = "Warning List Fragment";
    private static final String ARG_DEFAULT_REGION = "default_region";

    /**
     * Taken from the host in onAttach and set back to null in onDetach.
     */
    private RegionsListFragment.OnListFragmentInteractionListener mListener;
    private SwipeRefreshLayout mWarningsSRL;
    private RecyclerView mWarningsRV;
    private FloatingActionButton fab;
    private WarningsListAdapter mAdapter;
    /**
     * Region or subregion id whose warnings are listed. While it is null, onResume only shows the
     * searching title and tab changes leave the rows as they are. It is saved under the key
     * mRegion and restored in onActivityCreated.
     */
    private String mRegion;
    private boolean firstTime = true;
    /**
     * Time of the last API_OK warnings reply; retrieveWarningListFromServer skips the download
     * while this falls in the current minute. Error replies leave it untouched, and setmRegion
     * resets it to null for a new region.
     */
    private Calendar lastWarningsUpdateFromServer;
    private Calendar lastAdsUpdateFromServer;
    /**
     * Warning id given through setIntentWarningToken; after the next list download it is fetched
     * on its own when the reply did not contain it. It must parse as an int, since the reply check
     * runs Integer.parseInt on it.
     */
    private String intentWarningToken;
    private TabLayout mTabs;
    /**
     * Set by WarningsListFragment$$InjectAdapter through App.inject in onCreate; that adapter
     * writes the field directly, so it has to stay visible to it.
     */
    @Inject public AppManager appManager;
    private LinearLayout mAdBannerLL;
    /**
     * Replaced with a new list at the start of every ad reply. It holds the ads that are not
     * highlighted plus any Google fillers, and is handed to the adapter through addAds.
     */
    private List<Adversating> mAdList;
    private ImageView mRegionAdIV;
    private AdView bannerLoweAD;
    private AdRequest adRequest;
    /**
     * True once an ad reply contained a highlighted ad; onAdLoaded then keeps the AdMob banner
     * hidden while still showing the ad strip.
     */
    private boolean destacado = false;


    /**
     * Stores the column count in the arguments bundle, which the fragment manager keeps when it
     * re-creates the fragment; onCreate reads it back.
     */
    @SuppressWarnings("unused")
    public static WarningsListFragment newInstance(int columnCount) {
        WarningsListFragment fragment = new WarningsListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public WarningsListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // App.inject fills appManager here, before onCreateView, whose FAB setup, adapter token
        // and listeners all read it; injecting any later would leave those reads on a null field.
        super.onCreate(savedInstanceState);
        ((App)getActivity().getApplication()).inject(this);

        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
        // A newly created fragment starts without a highlighted ad, so the AdMob banner can show
        // until an ad reply sets the flag again.
        destacado = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only a re-created fragment restores the region here; otherwise mRegion keeps the value
        // setmRegion gave it, if any.
        if (savedInstanceState != null) {
            mRegion = savedInstanceState.getString("mRegion");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mRegion", mRegion);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_warning_list, container, false);

        final Context c = view.getContext();
        mWarningsRV = (RecyclerView) view.findViewById(R.id.warningsRV);
        if (mColumnCount <= 1) {
            mWarningsRV.setLayoutManager(new LinearLayoutManager(c));
        } else {
            mWarningsRV.setLayoutManager(new GridLayoutManager(c, mColumnCount));
        }

        // SwipeDownToRefresh
        mWarningsSRL = (SwipeRefreshLayout) view.findViewById(R.id.warningsSRL);
        mWarningsSRL.setColorSchemeResources(R.color.accent, R.color.primary_light, R.color.primary);
        // A pull to refresh downloads only when the last download is from an earlier minute;
        // otherwise retrieveWarningListFromServer stops the spinner and reloads the stored rows.
        mWarningsSRL.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                retrieveWarningListFromServer();
            }
        });

        mAdBannerLL = (LinearLayout) view.findViewById(R.id.adBannerLL);
        mRegionAdIV = (ImageView) view.findViewById(R.id.prominentAdIV);

        // Vamos a implementar la banda de AdMob
        bannerLoweAD = (AdView) view.findViewById(R.id.bannerLoweAD);

        // One request for the lower AdMob banner per view creation; the listener below decides the
        // strip visibility and the list's bottom padding once the result arrives.
        adRequest = new AdRequest.Builder().build();
        bannerLoweAD.loadAd(adRequest);
        bannerLoweAD.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Non-admin users see the ad strip and the list gets 28 dp of bottom padding.
                // Admins get the strip hidden and 72 dp, the same values onResume applies. For
                // example, 28 dp at a density of 2.0 is 56 px.
                if (!appManager.is_user_admin()) {
                    // A highlighted ad already shown in the prominent image hides the AdMob banner
                    // but keeps its strip visible.
                    if (destacado){
                        bannerLoweAD.setVisibility(View.GONE);
                    } else {
                        bannerLoweAD.setVisibility(View.VISIBLE);
                    }
                    mAdBannerLL.setVisibility(View.VISIBLE);

                    int dp = 28;
                    mWarningsRV.setPadding(0, 0, 0, dpToPx(dp, WarningsListFragment.this.getContext()));
                } else {
                    mAdBannerLL.setVisibility(View.GONE);
                    int dp = 72;
                    mWarningsRV.setPadding(0, 0, 0, dpToPx(dp, WarningsListFragment.this.getContext()));
                }
            }

            @Override
            public void onAdFailedToLoad(int i) {
                // With no AdMob ad the whole strip is hidden and the list takes the 72 dp padding,
                // whatever the user's admin state.
                mAdBannerLL.setVisibility(View.GONE);

                int dp = 72;
                mWarningsRV.setPadding(0,0,0, dpToPx(dp, WarningsListFragment.this.getContext()));
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when when the user is about to return
                // to the app after tapping on an ad.
            }
        });

        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        // Status 1 greys the button; the click handler checks the same value, so this tint and the
        // behaviour below stay in step.
        if (appManager.getUser_status() == 1) {
            fab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(c, R.color.light_gray)));
        }

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any other status starts the new-warning screen through the host, which is cast
                // to HomeActivity; a different host would throw ClassCastException here and in the
                // other HomeActivity casts of this class.
                if (appManager.getUser_status() != 1){
                    ((HomeActivity)getActivity()).startNewWarningActivity();
                } else {
                    // Status 1 gets a cancelable error dialog with the error_status_readOnly
                    // message instead of the new-warning screen.
                    AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
                    adb.setCancelable(true)
                            .setTitle("ERROR")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(R.string.error_status_readOnly);
                    AlertDialog ad = adb.create();
                    ad.show();
                }
            }
        });

        // Only the first entry of warnings_tabs is used, as the text of the all-warnings tab, so
        // the array needs at least one entry; the other tabs show icons only.
        final String[] tab_title_types = getResources().getStringArray(R.array.warnings_tabs);

        // The adapter starts empty; rows arrive through swap when a tab is selected and ads
        // through addAds. The access token is read once here, so getAccount() must already return
        // an account.
        mAdapter = new WarningsListAdapter(new ArrayList<Warning>(), getActivity(), appManager.getAccount().getAccessToken());
        mWarningsRV.setAdapter(mAdapter);

        // Creamos los tabs
        mTabs = (TabLayout) view.findViewById(R.id.tabs);
        // Tab positions decide what is listed. Position 0 shows all warnings of the region, and
        // positions 1 to 5 are the tabs with the control, radar, helicopter, thief and incident
        // icons, in that order. Adding, removing or moving a tab changes which type every later
        // tab queries.
        mTabs.addTab(mTabs.newTab().setText(tab_title_types[0]));
        TabLayout.Tab control_tab = mTabs.newTab();
        control_tab.setIcon(R.drawable.ic_control_24dp);
        mTabs.addTab(control_tab);
        TabLayout.Tab radar_tab = mTabs.newTab();
        radar_tab.setIcon(R.drawable.ic_radar_24dp);
        mTabs.addTab(radar_tab);
        TabLayout.Tab helicopter_tab = mTabs.newTab();
        helicopter_tab.setIcon(R.drawable.ic_helicopter_24dp);
        mTabs.addTab(helicopter_tab);
        TabLayout.Tab thief_tab = mTabs.newTab();
        thief_tab.setIcon(R.drawable.ic_thief_24dp);
        mTabs.addTab(thief_tab);
        TabLayout.Tab incident_tab = mTabs.newTab();
        incident_tab.setIcon(R.drawable.ic_incidence_24dp);
        mTabs.addTab(incident_tab);

        // Every icon tab gets the tab_icon_color_selector tint so its icon follows the selected
        // state; the first tab has text and no icon, so it is skipped. From API 23 the list is
        // resolved against the activity theme.
        for (int i=0; i < mTabs.getTabCount(); i++) {

            Drawable drawable;
            ColorStateList colorTabs;
            if (Build.VERSION.SDK_INT >= 23) {
                colorTabs = getResources().getColorStateList(R.color.tab_icon_color_selector, getActivity().getTheme());
            } else {
                colorTabs = getResources().getColorStateList(R.color.tab_icon_color_selector);
            }

            if (mTabs.getTabAt(i).getIcon() != null) {
                drawable = mTabs.getTabAt(i).getIcon();
                Drawable wrapDrawable = DrawableCompat.wrap(drawable);
                DrawableCompat.setTintList(wrapDrawable, colorTabs);
            }
        }

        // The selection listener is attached only after this, so selecting tab 0 here loads no
        // rows; the first rows appear when retrieveWarningListFromDB reselects the tab.
        mTabs.getTabAt(0).select();

        // Selecting and reselecting run the same reload, which lets retrieveWarningListFromDB
        // refresh the list by selecting the tab that is already selected. The FAB is shown again
        // in both, since a download hides it.
        mTabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                fab.show();
                if (mAdapter != null && mRegion != null) {
                    List<Warning> warning_list = null;
                    // Position 0 reads every stored warning for mRegion itself, which can be a
                    // subregion id; an empty result adds a toast naming the region.
                    if (tab.getPosition() == 0) {
                        //Mostramos todos los avisos de la region
                        warning_list = Warning.getAllWarningsByRegion(mRegion, getContext());
                        if (warning_list.size()==0) {
                            Toast.makeText(getContext(), getString(R.string.text_no_warnings) + " " + getRegionTitle(mRegion), Toast.LENGTH_SHORT).show();
                        }
                        mAdapter.swap(warning_list);
                    } else {
                        // tab.getPosition() minus 1 gives the type; for example the radar tab at
                        // position 2 queries type 1.
                        // Rows are stored under the province; a subregion keeps only its own.
                        warning_list = Warning.getAllWarningsByTypeAndRegion((tab.getPosition()-1), getRegionIfSubregion(mRegion));
                        // retainAll compares with Warning.equals: if the type query returns A, B
                        // and C and the region query returns B and D, the tab shows only B. The
                        // same filter runs for a plain region, where it keeps the type rows that
                        // the region query also returns.
                        warning_list.retainAll(Warning.getAllWarningsByRegion(mRegion, getContext()));
                        if (warning_list.size()==0) {
                            Toast.makeText(getContext(), getString(R.string.text_no_warnings_type), Toast.LENGTH_SHORT).show();
                        }
                        mAdapter.swap(warning_list);
                    }
                }
                String region_title;
                // The host gets page 1, whether location was chosen by hand, the title and the
                // selected tab; a region id unknown to getRegionTitle passes a null title.
                if (mRegion != null) { region_title = getRegionTitle(mRegion); } else { region_title = getString(R.string.title_searching); }
                ((HomeActivity)getActivity()).setPagination(1, !((HomeActivity)getActivity()).ismAutomaticLocation(), region_title, mTabs.getSelectedTabPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                fab.show();
                if (mAdapter != null && mRegion != null) {
                    List<Warning> warning_list = null;
                    if (tab.getPosition() == 0) {
                        //Mostramos todos los avisos de la region
                        warning_list = Warning.getAllWarningsByRegion(mRegion, getContext());
                        if (warning_list.size()==0) {
                            Toast.makeText(getContext(), getString(R.string.text_no_warnings) + " " + getRegionTitle(mRegion), Toast.LENGTH_SHORT).show();
                        }
                        mAdapter.swap(warning_list);
                    } else {
                        // Rows are stored under the province; a subregion keeps only its own.
                        warning_list = Warning.getAllWarningsByTypeAndRegion((tab.getPosition()-1), getRegionIfSubregion(mRegion));
                        warning_list.retainAll(Warning.getAllWarningsByRegion(mRegion, getContext()));
                        if (warning_list.size()==0) {
                            Toast.makeText(getContext(), getString(R.string.text_no_warnings_type), Toast.LENGTH_SHORT).show();
                        }
                        mAdapter.swap(warning_list);
                    }
                }
                String region_title;
                if (mRegion != null) { region_title = getRegionTitle(mRegion); } else { region_title = getString(R.string.title_searching); }
                ((HomeActivity)getActivity()).setPagination(1, !((HomeActivity)getActivity()).ismAutomaticLocation(), region_title, mTabs.getSelectedTabPosition());
            }
        });


        return view;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Each resume with a region asks for both downloads; within the same minute the warnings
        // call falls back to a database reload and the ads call does nothing.
        if (this.mRegion != null) {
            ((HomeActivity)getActivity()).setPagination(1, !((HomeActivity)getActivity()).ismAutomaticLocation(), this.getRegionTitle(mRegion), mTabs.getSelectedTabPosition());
            retrieveWarningListFromServer();
            retrieveAdversatingsFromServer();
        } else {
            ((HomeActivity)getActivity()).setPagination(1, !((HomeActivity)getActivity()).ismAutomaticLocation(), getString(R.string.title_searching), mTabs.getSelectedTabPosition());
        }

        // Modificamos el padding, según si es usuario admin o no...
        if (mWarningsRV != null) {
            // Admins get 72 dp and other users 28 dp, matching the ad callbacks, so a resume sets
            // the padding before any ad result arrives.
            if (appManager.is_user_admin()) {
                int dp = 72;
                mWarningsRV.setPadding(0, 0, 0, dpToPx(dp, WarningsListFragment.this.getContext()));
            } else {
                int dp = 28;
                mWarningsRV.setPadding(0, 0, 0, dpToPx(dp, WarningsListFragment.this.getContext()));
            }
        }
    }

    /**
     * Multiplies dp by the screen density and rounds to the nearest pixel: 28 dp at density 2.625
     * is 73.5, which gives 74. A null context, as for a detached fragment, gives 0 and so no
     * padding.
     */
    public static int dpToPx(int dp, Context context) {
        if (context != null) {
            float density = context.getResources().getDisplayMetrics().density;
            return Math.round(dp * density);
        } else {
            return 0;
        }
    }

    /**
     * Both download stamps are cleared when the region changes, compared ignoring case, or when
     * either value is null, so the next resume downloads at once; passing madrid again, or MADRID,
     * keeps them.
     */
    public void setmRegion(String region) {
        if (region == null || mRegion == null || !mRegion.equalsIgnoreCase(region)) {
            lastWarningsUpdateFromServer = null;
            lastAdsUpdateFromServer = null;
        }
        this.mRegion = region;
    }

    public void setIntentWarningToken(String intentWarningToken) {
        this.intentWarningToken = intentWarningToken;
    }

    /**
     * Null until onCreateView has run.
     */
    public WarningsListAdapter getmAdapter() {
        return mAdapter;
    }

    /**
     * Looks the id up, ignoring case, first among the region values and then among the subregion
     * values, and returns the title at the same index. Each value array and its title array must
     * therefore stay in the same order. Null or an unknown id returns null.
     */
    public String getRegionTitle(String region) {
        String[] regiones = getResources().getStringArray(R.array.pref_regions_titles);

        String[] regiones_id = getResources().getStringArray(R.array.pref_regions_values);

        int i = 0;
        while (i < regiones_id.length) {
            if (regiones_id[i].equalsIgnoreCase(region)) {
                return regiones[i];
            }
            i = i + 1;
        }

        String[] subregiones = getResources().getStringArray(R.array.subregions_titles);
        String[] subregiones_id = getResources().getStringArray(R.array.subregions_values);

        i = 0;
        while (i < subregiones_id.length) {
            if (subregiones_id[i].equalsIgnoreCase(region)) {
                return subregiones[i];
            }
            i = i + 1;
        }
        return null;
    }

    /**
     * True only when both values are non-null and era, year, day of year, hour and minute all
     * match. Seconds are ignored, so 10:15:00 and 10:15:59 match while 10:15:59 and 10:16:00 do
     * not.
     */
    private boolean isSameMinute(Calendar c1, Calendar c2){
        return ((c1 != null) && (c2 != null)
                && c1.get(Calendar.ERA) == c2.get(Calendar.ERA)
                && c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR)
                && c1.get(Calendar.HOUR_OF_DAY) == c2.get(Calendar.HOUR_OF_DAY)
                && c1.get(Calendar.MINUTE) == c2.get(Calendar.MINUTE));
    }


    /**
     * Starts a list download only when a region and AppManager exist and the last download is from
     * an earlier minute. Otherwise it either fetches the warning last created here, if that
     * warning is missing locally and belongs to this region, or reloads the stored rows. It is
     * called from the swipe listener and onResume.
     */
    public void retrieveWarningListFromServer(){
        if ((mRegion == null) || (appManager==null)) {
            if ((appManager != null) && (!Warning.existsWarningByToken(appManager.getLast_created_warning_id())) && (appManager.getLast_created_warning_id() != 0) && appManager.getLast_created_warning_region().equalsIgnoreCase(mRegion)) {
                retrieveWarningFromServerById(String.valueOf(appManager.getLast_created_warning_id()));
                // The created id and time are cleared right after the request starts, so the
                // warning is fetched once even if this method runs again.
                appManager.setLast_created_warning_id(0);
                appManager.setLast_warning_created_calendar(null);
            } else {
                // isAdded keeps view and resource access off a detached fragment; in that case
                // nothing is shown or reloaded.
                if (isAdded()) {
                    if (mWarningsSRL.isRefreshing()) {
                        mWarningsSRL.setRefreshing(false);
                    }
                    retrieveWarningListFromDB();
                }
            }
            return;
        }
        // A null stamp, after setmRegion changed the region or before any API_OK reply, downloads
        // whenever a connection exists.
        if ((lastWarningsUpdateFromServer==null) || (!isSameMinute(lastWarningsUpdateFromServer, Calendar.getInstance()))) {
            if (ConnectionUtil.hasInternet(App.getInstance().getApplicationContext())) {
                if (isAdded()) {
                    // The indefinite snackbar and the hidden FAB mark the download; the callback
                    // dismisses the snackbar and shows the FAB for every result, even on a
                    // detached fragment.
                    final Snackbar snackbar = Snackbar.make(mWarningsSRL, R.string.action_downloading_warnings, Snackbar.LENGTH_INDEFINITE);
                    snackbar.show();
                    fab.hide();
                    // Cogemos los avisos
                    ConnManager connManager = new ConnManager(getContext());
                    String accessToken = appManager.getAccount().getAccessToken();
                    //Definir fecha actual.
                    Calendar now = Calendar.getInstance();
                    // Formateamos la fecha
                    final SimpleDateFormat df =new SimpleDateFormat("yyyy-MM-dd HH:mm:00",Locale.getDefault());
                    //Desde que momento se hará el FETCH
                    final String lastUpdateDateTime = df.format(now.getTime());

                    //Current REGION
                    final String mCurrentRegionLambda = mRegion;
                    // mCurrentRegionLambda fixes the region at request time, so a setmRegion call
                    // before the reply does not change where warnings are saved or which are
                    // deleted. The time is sent with seconds set to 00, so 10:15:42 is sent as
                    // 10:15:00.
                    connManager.getWarningByRegionAndDate(accessToken, lastUpdateDateTime, mCurrentRegionLambda, new ConnCallback() {
                        @Override
                        public void callback(int resultType, HashMap<String, String> responseHeader, JSONObject responseData) {
                            // A reply for a detached fragment only restores the FAB and the
                            // snackbar; nothing is parsed, saved or deleted.
                            if (!isAdded()) {
                                fab.show();
                                if ((snackbar!=null) && snackbar.isShown()) { snackbar.dismiss(); }
                                return;
                            }
                            fab.show();
                            if ((snackbar!=null) && snackbar.isShown()) { snackbar.dismiss(); }
                            // Evaluamos el resultType
                            switch (resultType) {
                                // The stamp is taken before parsing, so even a reply that fails to
                                // parse holds off another download until the minute changes.
                                case ConnManager.API_OK:
                                    // OK, el servidor contesta de forma satisfactoria
                                    // Los datos vienen en JSON

                                    // Añadimos la marca de tiempo para la siguiente búsqueda
                                    lastWarningsUpdateFromServer = Calendar.getInstance();
                                    // Ids of the warnings read from this reply, in reply order;
                                    // they decide which stored warnings of the region are kept and
                                    // whether a follow-up fetch is needed.
                                    List<Integer> token_ids = new ArrayList<>();
                                    // Stays false when a warning fails to parse: the ids after it
                                    // are then unknown, so no stored warning is deleted.
                                    boolean listRead = false;
                                    // A reply without a warnings key still sets listRead with no
                                    // ids, so the finally block deletes the region's stored
                                    // warnings just as for an empty array.
                                    try {
                                        // Obtenemos un Array de Avisos
                                        if (responseData.has("warnings")) {
                                            JSONArray warnings = responseData.getJSONArray("warnings");
                                            if (warnings.length() > 0) {
                                                // Nos recorremos el array
                                                for (int i = 0; i < warnings.length(); i++) {
                                                    JSONObject warning = warnings.getJSONObject(i);

                                                    // Guardamos los IDs de los avisos recibidos
                                                    final int id_aviso = warning.getInt("id");
                                                    token_ids.add(id_aviso);
                                                    // An existing row is updated in place, so the
                                                    // counters below can keep the larger of the stored
                                                    // and received values; a new id starts from a blank
                                                    // Warning.
                                                    Warning aviso;

                                                    // 1º Preguntamos a la BD si existe el Aviso Y LO EXTRAEMOS
                                                    if (Warning.existsWarningByToken(id_aviso)) {
                                                        aviso = Warning.getWarningByWarningtoken(id_aviso);
                                                    } else {
                                                        aviso = new Warning();
                                                    }

                                                    // The list path marks rows as not new, while
                                                    // retrieveWarningFromServerById marks them new. The
                                                    // region stored further down is the province id from
                                                    // getRegionIfSubregion, not a subregion id.
                                                    aviso.setNew(false);

                                                    // Guardamos el Id
                                                    aviso.setWarningToken(warning.getInt("id"));

                                                    // Parseamos los datos del aviso
                                                    // Obtenemos el Tipo
                                                    aviso.setType(warning.getInt("type"));

                                                    //Parseamos la fecha para crear un Calendar
                                                    Calendar creation_calendar = Calendar.getInstance();
                                                    // The date must match yyyy-MM-dd HH:mm:ss and is
                                                    // read in the default time zone; a ParseException
                                                    // ends the loop, keeps the warnings saved so far and
                                                    // leaves listRead false.
                                                    SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
                                                    Date date = originalFormat.parse(warning.getString("date"));
                                                    creation_calendar.setTime(date);
                                                    // Asignamos esta fecha a la creación
                                                    aviso.setCreationDate(creation_calendar);

                                                    // Extraemos la ubicación
                                                    aviso.setAddress(warning.getString("address"));

                                                    //Latitude
                                                    aviso.setLatitude(warning.getDouble("lat"));
                                                    //Longitude
                                                    aviso.setLongitude(warning.getDouble("lng"));

                                                    // Extraemos la descripción
                                                    if (warning.has("description")) {
                                                        // description, map_url, photo_url and audio_url are
                                                        // optional: a missing key sets the field to null,
                                                        // replacing any stored value.
                                                        aviso.setDescription(warning.getString("description"));
                                                    } else {
                                                        aviso.setDescription(null);
                                                    }

                                                    //Si los datos nuevos son mayores, se actualizan....

                                                    // STATS
                                                    if (aviso.getValidated() < warning.getInt("validated")) {  aviso.setValidated(warning.getInt("validated"));}
                                                    // Validation and end dates are overwritten only when
                                                    // present, while validated and finished only grow: a
                                                    // stored validated of 3 and a received 2 keeps 3.
                                                    if (warning.has("validated_date")) {aviso.setLast_validation(warning.getString("validated_date")); }
                                                    if (warning.has("finished_date")) {aviso.setLast_ending(warning.getString("finished_date")); }
                                                    if (aviso.getFinished() < warning.getInt("finished")) { aviso.setFinished(warning.getInt("finished")); }


                                                    //MAPURL
                                                    if (warning.has("map_url")) {
                                                        aviso.setMap_url(warning.getString("map_url"));
                                                    } else {
                                                        aviso.setMap_url(null);
                                                    }

                                                    //Regiones
                                                    aviso.setRegion(getRegionIfSubregion(mCurrentRegionLambda));

                                                    // En cada Aviso se añade el PHOTO_URL
                                                    if (warning.has("photo_url")) {
                                                        aviso.setPhoto_url(warning.getString("photo_url"));
                                                    } else {
                                                        aviso.setPhoto_url(null);
                                                    }

                                                    // En cada Aviso se añade el AUDIO_URL
                                                    if (warning.has("audio_url")) {
                                                        aviso.setAudio_url(warning.getString("audio_url"));
                                                    } else {
                                                        aviso.setAudio_url(null);
                                                    }

                                                   //NOMBRE DE LA PERSONA y FOTO DEL AUTOR
                                                    if (warning.has("person")){
                                                        JSONObject person = warning.getJSONObject("person");

                                                        // Once person exists, its name is required; a
                                                        // warning without person leaves the stored author
                                                        // fields as they were.
                                                        aviso.setAuthor_name(person.getString("name"));

                                                        if (person.has("photo_url")) { aviso.setAuthor_photo_url(person.getString("photo_url")); } else { aviso.setAuthor_photo_url(null); }
                                                    }

                                                    // SPAM VALUES
                                                    if (aviso.getSpam() < warning.getInt("spam")) { aviso.setSpam(warning.getInt("spam")); }
                                                    // Each spam counter keeps the larger of the stored
                                                    // and received values, like the stats above; all
                                                    // four keys are required, so a missing one throws
                                                    // JSONException and ends the loop.
                                                    if (aviso.getSpam_photo() < warning.getInt("spam_photo")) { aviso.setSpam_photo(warning.getInt("spam_photo")); }
                                                    if (aviso.getSpam_audio() < warning.getInt("spam_audio")) { aviso.setSpam_audio(warning.getInt("spam_audio")); }
                                                    if (aviso.getSpam_comment() < warning.getInt("spam_comment")) { aviso.setSpam_comment(warning.getInt("spam_comment")); }

                                                    //Añadimos el campo de SUBREGIONES AFECTADAS
                                                    JSONArray subregiones = warning.getJSONArray("subregiones");
                                                    // Entries are copied as strings in reply order and
                                                    // joined by StringUtil.convertArrayToString. The
                                                    // subregiones key itself is required, and an empty
                                                    // array stores the conversion of a zero-length
                                                    // array.
                                                    String[] afectadas = new String[subregiones.length()];
                                                    if (subregiones.length()>0) {
                                                        for (int j=0; j < subregiones.length(); j++) {
                                                            afectadas[j] = subregiones.get(j).toString();
                                                        }
                                                    }

                                                    aviso.setSubregions(StringUtil.convertArrayToString(afectadas));

                                                    // COMMENTS COUNTER
                                                    aviso.setComments_counter((warning.has("comments_count")) ? warning.getInt("comments_count") : 0);

                                                    // Grabamos los datos en DB
                                                    aviso.save();
                                                }
                                            } else {
                                                // Comprobamos si tenemos un Last_Created_Warning_Id en el AppManager
                                                if ((appManager.getLast_created_warning_id() == 0) || (appManager.getLast_warning_created_calendar()==null) || (!isSameMinute(appManager.getLast_warning_created_calendar(), Calendar.getInstance()))) {
                                                    // The empty-list toast is skipped while AppManager
                                                    // records a warning created in the current clock
                                                    // minute.
                                                    Toast.makeText(getContext(), getString(R.string.text_no_warnings) + " " + getRegionTitle(mCurrentRegionLambda), Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }
                                        // Reached only when every warning in the reply was parsed
                                        // and saved.
                                        listRead = true;
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    } finally {
                                        // Comprobamos el último aviso recibido y creado
                                        if (token_ids.size() > 0) {
                                            // When the reply had ids and a warning was created
                                            // this minute, the id from
                                            // getLast_created_notification_warning_id is added
                                            // once to the keep list, so the cleanup below leaves
                                            // that row.
                                            if ((appManager.getLast_created_warning_id() != 0) && (appManager.getLast_warning_created_calendar() != null) && (isSameMinute(appManager.getLast_warning_created_calendar(), Calendar.getInstance()))) {
                                                // El aviso lo hemos creado en el mismo minuto: se conserva aunque el servidor aún no lo envíe.
                                                if (!token_ids.contains(appManager.getLast_created_notification_warning_id()))
                                                token_ids.add(appManager.getLast_created_notification_warning_id());
                                            }
                                        }


                                        //Aqui depuramos y borramos los avisos de la BD que no se han devuelto en esta consulta (no están en la lista)
                                        if (listRead && token_ids.size() > 0) {
                                            // Hands the ids and the request region to
                                            // Warning.deleteNotInListWarnings; with stored ids 4,
                                            // 7 and 9 and a reply of 7 and 9, 4 is the one not in
                                            // the list.
                                            Warning.deleteNotInListWarnings(token_ids, mCurrentRegionLambda, getContext());
                                        } else if (listRead) {
                                            Integer condicional;
                                            if ((appManager.getLast_created_warning_id() != 0) && (appManager.getLast_warning_created_calendar() != null) && (isSameMinute(appManager.getLast_warning_created_calendar(), Calendar.getInstance()))) {
                                                // El aviso lo hemos creado en el mismo minuto.
                                                condicional = appManager.getLast_created_notification_warning_id();
                                            } else {
                                                condicional = null;
                                            }
                                            // A read reply with no ids clears the region through
                                            // deleteWarningsByRegion. It passes as condicional the
                                            // notification id of a warning created this minute, or
                                            // null when there is none.
                                            Warning.deleteWarningsByRegion(mCurrentRegionLambda, getContext(), condicional);
                                        }

                                        // Only one follow-up runs, checked in this order: the
                                        // intent warning if the reply lacked it, then the last
                                        // created warning of this region if it is missing locally,
                                        // else the database reload. Integer.parseInt throws
                                        // NumberFormatException for a token that is not a number.
                                        if (intentWarningToken != null && !token_ids.contains(Integer.parseInt(intentWarningToken))) {
                                            retrieveWarningFromServerById(intentWarningToken);
                                            intentWarningToken = null;
                                        } else if (!Warning.existsWarningByToken(appManager.getLast_created_warning_id()) && (appManager.getLast_created_warning_id() != 0) && !token_ids.contains(appManager.getLast_created_warning_id()) && (appManager.getLast_created_warning_region().equalsIgnoreCase(mCurrentRegionLambda))) {
                                            // Comprobamos si tenemos un Last_Created_Warning_Id en el AppManager
                                            // Si no id de Aviso creado no existe en la consulta
                                            // Obtenemos el aviso por su ID, siempre y cuando pertenezca a esta región.
                                            retrieveWarningFromServerById(String.valueOf(appManager.getLast_created_warning_id()));
                                            // Clearing the id and the time makes the created
                                            // warning a one-time fetch.
                                            appManager.setLast_created_warning_id(0);
                                            appManager.setLast_warning_created_calendar(null);
                                        } else {
                                            // This branch also ends a reply that could not be
                                            // parsed; the reload shows whatever rows were saved.
                                            intentWarningToken = null;
                                            mWarningsSRL.setRefreshing(false);
                                            retrieveWarningListFromDB();
                                        }
                                    }
                                    break;
                                // Failures show a toast and stop the spinner but leave the stamp
                                // unset, so another try in the same minute downloads again.
                                case ConnManager.API_TIME_OUT:
                                    // TIME OUT
                                    Toast.makeText(getContext(), getString(R.string.api_time_out), Toast.LENGTH_SHORT).show();
                                    mWarningsSRL.setRefreshing(false);
                                    break;
                                case ConnManager.API_NO_CONNECTION:
                                    // SIN CONEXIÓN A INTERNET
                                    Toast.makeText(getContext(), getString(R.string.api_no_connection), Toast.LENGTH_SHORT).show();
                                    mWarningsSRL.setRefreshing(false);
                                    break;
                                case ConnManager.API_AUTH_FAILURE:
                                    // AUTENTICACIÓN (SESSION TOKEN) RECHAZADA
                                    Toast.makeText(getContext(), getString(R.string.api_auth_failure), Toast.LENGTH_SHORT).show();
                                    mWarningsSRL.setRefreshing(false);
                                    break;
                                case ConnManager.API_SERVER:
                                    // SERVER RESPONSE FAIL
                                    Toast.makeText(getContext(), getString(R.string.api_server_failure), Toast.LENGTH_SHORT).show();
                                    mWarningsSRL.setRefreshing(false);
                                    break;
                                default: //5
                                    // INCORRRECT DATA: Vemos si hay un error y lo mostramos
                                    mWarningsSRL.setRefreshing(false);
                                    // Other result codes show the server's code and error fields.
                                    // A body lacking them shows the unexpected-error text, and a
                                    // null body only stops the spinner.
                                    if (responseData != null) {
                                        try {
                                            Toast.makeText(getContext(), "ERROR: " + responseData.getString("code") + ": " + responseData.getString("error"), Toast.LENGTH_SHORT).show();
                                        } catch (JSONException e) {
                                            Toast.makeText(getContext(), getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show();
                                            e.printStackTrace();
                                        }
                                    }
                                    break;
                            }
                        }
                    });
                }
            } else {
                // Without a connection an error dialog replaces the download; the stamp is not
                // set, so the next call checks the connection again.
                if (isAdded()) { DialogUtil.alertDialog_ERROR(getContext(), getString(R.string.error_internet_disconnected)).show(); mWarningsSRL.setRefreshing(false); }
            }
        } else {
            // Comprobamos si tenemos un Last_Created_Warning_Id en el AppManager
            if (!Warning.existsWarningByToken(appManager.getLast_created_warning_id()) && (appManager.getLast_created_warning_id() != 0) && appManager.getLast_created_warning_region().equalsIgnoreCase(mRegion)) {
                            // Si no id de Aviso creado no existe en la consulta
                            // Obtenemos el aviso por su ID, siempre y cuando pertenezca a esta región.
                            retrieveWarningFromServerById(String.valueOf(appManager.getLast_created_warning_id()));
                            appManager.setLast_created_warning_id(0);
                            appManager.setLast_warning_created_calendar(null);
                        } else {
                            // Within the same minute, with no created warning to fetch, the stored
                            // rows are reloaded and any running spinner is stopped.
                            if (isAdded()) {
                                if (mWarningsSRL.isRefreshing()) {
                                    mWarningsSRL.setRefreshing(false);
                                }
                                retrieveWarningListFromDB();
                            }
                        }
        }
    }

    /**
     * Fetches one warning by id, saves it as a new row marked new, then reloads from the database
     * after any result. The region saved comes from mRegion at reply time, not at request time as
     * in the list download.
     */
    private void retrieveWarningFromServerById(String warning_id) {
        if (ConnectionUtil.hasInternet(App.getInstance().getApplicationContext())) {
            if (isAdded()) {
                final Snackbar snackbar = Snackbar.make(mWarningsSRL, R.string.action_downloading_warnings, Snackbar.LENGTH_INDEFINITE);
                snackbar.show();
                fab.hide();
                // Cogemos los avisos
                ConnManager connManager = new ConnManager(getContext());
                String accessToken = appManager.getAccount().getAccessToken();

                connManager.getWarningById(warning_id, accessToken, new ConnCallback() {
                    @Override
                    public void callback(int resultType, HashMap<String, String> responseHeader, JSONObject responseData) {
                        // A detached fragment returns here without stopping the spinner, restoring
                        // the FAB or reloading.
                        if (!isAdded()) {
                            return;
                        }

                        mWarningsSRL.setRefreshing(false);
                        fab.show();

                        if ((snackbar != null) && snackbar.isShown()) {
                            snackbar.dismiss();
                        }
                        // Evaluamos el resultType
                        switch (resultType) {
                            case ConnManager.API_OK:
                                // OK, el servidor contesta de forma satisfactoria
                                // Los datos vienen en JSON

                                try {
                                    // Creamos el aviso y la ubicación en DB

                                    Warning aviso = new Warning();
                                    // Unlike the list path, no stored row with this id is looked
                                    // up first, so the counters below compare against a blank
                                    // Warning; description is required here.
                                    aviso.setNew(true);

                                    aviso.setWarningToken(responseData.getInt("id"));

                                    // Parseamos los datos del aviso
                                    aviso.setType(responseData.getInt("type"));

                                    //Parseamos la fecha para crear un Calendar
                                    Calendar creation_calendar = Calendar.getInstance();
                                    SimpleDateFormat originalFormat = new SimpleDateFormat(
                                            "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                    Date date = originalFormat.parse(responseData.getString("date"));
                                    creation_calendar.setTime(date);
                                    aviso.setCreationDate(creation_calendar);

                                    aviso.setAddress(responseData.getString("address"));

                                    //Latitude
                                    aviso.setLatitude(responseData.getDouble("lat"));
                                    //Longitude
                                    aviso.setLongitude(responseData.getDouble("lng"));

                                    aviso.setDescription(responseData.getString("description"));

                                    //NUMERO DE VALIDACIONES
                                    if (aviso.getValidated() < responseData.getInt("validated")) {  aviso.setValidated(responseData.getInt("validated"));}
                                    if (responseData.has("validated_date")) {aviso.setLast_validation(responseData.getString("validated_date")); }
                                    if (responseData.has("finished_date")) {aviso.setLast_ending(responseData.getString("finished_date")); }
                                    if (aviso.getFinished() < responseData.getInt("finished")) { aviso.setFinished(responseData.getInt("finished")); }

                                    //MAPURL
                                    if (responseData.has("map_url")) {
                                        aviso.setMap_url(responseData.getString("map_url"));
                                    } else {
                                        aviso.setMap_url(null);
                                    }

                                    //REGIONES
                                    aviso.setRegion(getRegionIfSubregion(mRegion));

                                    //FOTOS
                                    if (responseData.has("photo_url")) {
                                        aviso.setPhoto_url(responseData.getString("photo_url"));
                                    } else {
                                        aviso.setPhoto_url(null);
                                    }

                                    //AUDIOS
                                    if (responseData.has("audio_url")) {
                                        aviso.setAudio_url(responseData.getString("audio_url"));
                                    } else {
                                        aviso.setAudio_url(null);
                                    }

                                    //NOMBRE DE LA PERSONA
                                    if (responseData.has("person")){
                                        JSONObject person = responseData.getJSONObject("person");
                                        aviso.setAuthor_name(person.getString("name"));
                                        if (person.has("photo_url")) {
                                            aviso.setAuthor_photo_url(person.getString("photo_url"));
                                        } else {
                                            aviso.setAuthor_photo_url(null);
                                        }
                                    }

                                    //Numero de validaciones y tiempo desde la última
                                    // Si los datos nuevos son mayores, se actualizan...
                                    if (aviso.getValidated() < responseData.getInt("validated")) {aviso.setValidated(responseData.getInt("validated"));}
                                    if (responseData.has("validated_date")) {aviso.setLast_validation(responseData.getString("validated_date")); }
                                    if (responseData.has("finished_date")) {aviso.setLast_ending(responseData.getString("finished_date")); }
                                    // Si los datos nuevos son mayores, se actualizan...
                                    if (aviso.getFinished() < responseData.getInt("finished")) {aviso.setFinished(responseData.getInt("finished")); }

                                    //Añadimos el campo de SUBREGIONES AFECTADAS
                                    JSONArray subregiones = responseData.getJSONArray("subregiones");
                                    String[] afectadas = new String[subregiones.length()];
                                    if (subregiones.length()>0) {
                                        for (int j=0; j < subregiones.length(); j++) {
                                            String code = subregiones.get(j).toString();
                                            // Each entry loses its first two and last two
                                            // characters, so a six-character entry abcdef is
                                            // stored as cd; an entry shorter than four characters
                                            // throws StringIndexOutOfBoundsException.
                                            code = code.substring(2);
                                            code = code.substring(0,(code.length()-2));
                                            afectadas[j]= code;
                                        }
                                    }

                                    aviso.setSubregions(StringUtil.convertArrayToString(afectadas));

                                    //COMMENTS COUNTER
                                    aviso.setComments_counter((responseData.has("comments_count")) ? responseData.getInt("comments_count") : 0);

                                    // Grabamos el objeto remoto en local
                                    aviso.save();

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                break;
                            // Error results only show a toast; the spinner was already stopped
                            // above, and the database reload still follows.
                            case ConnManager.API_TIME_OUT:
                                // TIME OUT
                                Toast.makeText(getContext(), getString(R.string.api_time_out), Toast.LENGTH_SHORT).show();
                                break;
                            case ConnManager.API_NO_CONNECTION:
                                // SIN CONEXIÓN A INTERNET
                                Toast.makeText(getContext(), getString(R.string.api_no_connection), Toast.LENGTH_SHORT).show();
                                break;
                            case ConnManager.API_AUTH_FAILURE:
                                // AUTENTICACIÓN (SESSION TOKEN) RECHAZADA
                                Toast.makeText(getContext(), getString(R.string.api_auth_failure), Toast.LENGTH_SHORT).show();
                                break;
                            case ConnManager.API_SERVER:
                                // SERVER RESPONSE FAIL
                                Toast.makeText(getContext(), getString(R.string.api_server_failure), Toast.LENGTH_SHORT).show();
                                break;
                            default: //5
                                // INCORRRECT DATA: Vemos si hay un error y lo mostramos
                                if (responseData != null) {
                                    try {
                                        Toast.makeText(getContext(), "ERROR: " + responseData.getString("code") + ": " + responseData.getString("error"), Toast.LENGTH_SHORT).show();
                                    } catch (JSONException e) {
                                        Toast.makeText(getContext(), getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show();
                                        e.printStackTrace();
                                    }
                                }
                                break;
                        }
                        // Runs after every result on an added fragment, parse failures included,
                        // so the list shows whatever is now stored.
                        retrieveWarningListFromDB();
                    }
                });
            }
        } else {
            if (isAdded()) { DialogUtil.alertDialog_ERROR(getContext(), getString(R.string.error_internet_disconnected)).show(); mWarningsSRL.setRefreshing(false); }
        }
    }

    /**
     * Marks the region's stored warnings seen, deletes old warnings, then reselects the current
     * tab so its listener reloads the adapter. The subregion test is an exact, case-sensitive
     * match, unlike the lookups that ignore case.
     */
    public void retrieveWarningListFromDB(){
        if (mRegion != null) {
            // Vamos a comprobar si la región está registrada como subregión
            String[] subregiones = getResources().getStringArray(R.array.subregions_values);
            HashSet<String> subregiones_set = new HashSet<String>(Arrays.asList(subregiones));
            if (subregiones_set.contains(mRegion)) {
                Warning.markAsSeenBySubRegion(mRegion, getContext());
            } else {
                Warning.markAsSeenByRegion(mRegion);
            }

            // The limit passed on is now minus one day, for example 10:00 today becomes 10:00
            // yesterday.
            Calendar limit_date = Calendar.getInstance();
            limit_date.add(Calendar.DAY_OF_YEAR, -1);
            //Borramos los avisos con más de 1 día
            Warning.deleteWarningsBeforeDate(limit_date);
            // Recargamos los avisos de la pestaña actual
            mTabs.getTabAt(mTabs.getSelectedTabPosition()).select();
        } else {
            // With no region, a host using manual location goes back through onBackPressed; with
            // automatic location nothing happens.
            if (!((HomeActivity)getActivity()).ismAutomaticLocation()) {  getActivity().onBackPressed(); }
        }
    }

    /**
     * Returns a region value unchanged when it matches exactly, case included. Otherwise it swaps
     * a matching subregion id for its title, finds the per-province title array in
     * subRegions_arrays that holds that title, and returns the province id the switch picks. A
     * value found nowhere comes back unchanged, or as its title if only the first lookup matched.
     */
    private String getRegionIfSubregion(String region) {
        String region_id = region;
        String[] regiones = getResources().getStringArray(R.array.pref_regions_values);

        if (!Arrays.asList(regiones).contains(region_id)) {
            //Es una subregion o ciudad
            String[] subregiones_id = getResources().getStringArray(R.array.subregions_values);
            String[] subregiones = getResources().getStringArray(R.array.subregions_titles);
            // There is no break, so with duplicate ids the last match wins.
            for (int j = 0; j < subregiones_id.length; j++) {
                if (subregiones_id[j].equalsIgnoreCase(region_id)) {
                    region_id = subregiones[j];
                }
            }
            String[] all_subregiones_array = getResources().getStringArray(R.array.subRegions_arrays);
            for (int j = 0; j < all_subregiones_array.length; j++) {
                // Array resources are resolved by name at run time; a name with no resource gives
                // id 0, and getStringArray then throws Resources.NotFoundException.
                int id = getResources().getIdentifier(all_subregiones_array[j], "array", getActivity().getPackageName());
                String[] subregiones_array = getResources().getStringArray(id);
                if (Arrays.asList(subregiones_array).contains(region_id)) {
                    // The array name picks the province id; for example, a title in
                    // madrid_subregions_titles returns madrid, and an unlisted name keeps the
                    // title. Matching goes on through later arrays, so a title in two arrays takes
                    // the last one.
                    switch (all_subregiones_array[j]) {
                        case "coruna_subregions_titles":
                            region_id = "lacoruna";
                            break;
                        case "pontevedra_subregions_titles":
                            region_id = "pontevedra";
                            break;
                        case "lugo_subregions_titles":
                            region_id = "lugo";
                            break;
                        case "orense_subregions_titles":
                            region_id = "orense";
                            break;
                        case "asturias_subregions_titles":
                            region_id = "asturias";
                            break;
                        case "cantabria_subregions_titles":
                            region_id = "cantabria";
                            break;
                        case "guipuzcoa_subregions_titles":
                            region_id = "guipuzcoa";
                            break;
                        case "navarra_subregions_titles":
                            region_id = "navarra";
                            break;
                        case "barcelona_subregions_titles":
                            region_id = "barcelona";
                            break;
                        case "tarragona_subregions_titles":
                            region_id = "tarragona";
                            break;
                        case "burgos_subregions_titles":
                            region_id = "burgos";
                            break;
                        case "valladolid_subregions_titles":
                            region_id = "valladolid";
                            break;
                        case "leon_subregions_titles":
                            region_id = "leon";
                            break;
                        case "madrid_subregions_titles":
                            region_id = "madrid";
                            break;
                        case "murcia_subregions_titles":
                            region_id = "murcia";
                            break;
                        case "toledo_subregions_titles":
                            region_id = "toledo";
                            break;
                        case "sevilla_subregions_titles":
                            region_id = "sevilla";
                            break;
                        case "huelva_subregions_titles":
                            region_id = "huelva";
                            break;
                        case "almeria_subregions_titles":
                            region_id = "almeria";
                            break;
                        case "jaen_subregions_titles":
                            region_id = "jaen";
                            break;
                        case "cadiz_subregions_titles":
                            region_id = "cadiz";
                            break;
                        case "granada_subregions_titles":
                            region_id = "granada";
                            break;
                        case "cordoba_subregions_titles":
                            region_id = "cordoba";
                            break;
                        case "malaga_subregions_titles":
                            region_id = "malaga";
                            break;
                        case "baleares_subregions_titles":
                            region_id = "islasbaleares";
                            break;
                        case "tenerife_subregions_titles":
                            region_id = "tenerife";
                            break;
                        case "las_palmas_subregions_titles":
                            region_id = "laspalmas";
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        return region_id;
    }

    // Descargamos los anuncios
    public void retrieveAdversatingsFromServer(){
        // Needs a region and AppManager. The download is also skipped within the same minute as
        // the last API_OK reply or without a connection, with no message in either case.
        if ((mRegion == null) || (appManager==null)) { return; }
        if (((lastAdsUpdateFromServer==null) || (!isSameMinute(lastAdsUpdateFromServer, Calendar.getInstance()))) && ConnectionUtil.hasInternet(App.getInstance().getApplicationContext())) {
            ConnManager connManager = new ConnManager(getContext());
            String accessToken = appManager.getAccount().getAccessToken();
            //Current REGION
            final String mCurrentRegionLambda = getRegionIfSubregion(mRegion);
            connManager.getAdversatingByRegion(accessToken, mCurrentRegionLambda, new ConnCallback() {
                @Override
                public void callback(int resultType, HashMap<String, String> responseHeader, JSONObject responseData) {
                    // Replaced on every reply, even a failed one, though only a successful reply
                    // reaches the adapter.
                    mAdList = new ArrayList<>();
                    switch (resultType) {
                        case ConnManager.API_OK:
                            // OK, el servidor contesta de forma satisfactoria
                            // Los datos vienen en JSON
                            // Añadimos la marca de tiempo para la siguiente búsqueda
                            lastAdsUpdateFromServer = Calendar.getInstance();
                            // The stamp is set before this check, so a reply reaching a detached
                            // fragment still holds off another ad download that minute.
                            if (getActivity() != null && isAdded()) {
                                try {
                                    // Obtenemos un Array de Anuncios
                                    JSONArray ads = responseData.getJSONArray("pubs");

                                    for (int i = 0; i < ads.length(); i++) {
                                        // nombre, url, image_url, destacado and date are all
                                        // required; a missing key throws JSONException and ends
                                        // the loop, keeping the ads already read.
                                        JSONObject adObject = ads.getJSONObject(i);
                                        Adversating anuncio = new Adversating();
                                        anuncio.setName(adObject.getString("nombre"));
                                        anuncio.setUrl(adObject.getString("url"));
                                        anuncio.setImage_url(adObject.getString("image_url"));
                                        anuncio.setDestacado(adObject.getBoolean("destacado"));
                                        anuncio.setDate(adObject.getString("date"));
                                        // Por último añadimos le banner
                                        if (anuncio.isDestacado()) {
                                            // Cargamos la imagen asíncronamente desde URL.
                                            String ad_image_url = getString(R.string.url_uploads_pubs) + anuncio.getImage_url();
                                            DownloadAdImage downloadAdImage = new DownloadAdImage(getContext(), mRegionAdIV, anuncio);
                                            downloadAdImage.execute(ad_image_url);
                                            destacado = true;
                                        } else {
                                            mAdList.add(anuncio);
                                        }

                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } finally {
                                    // A Google placeholder with only its name set fills the list
                                    // when it holds zero or one ad: 0 ads give [Google], 1 ad
                                    // gives [ad, Google], and 2 or more pass unchanged.
                                    if (mAdList.size()==0) {
                                        //Comprobamos si la lista está vacía y añadimos un anuncio de Google
                                        Adversating anuncio = new Adversating();
                                        anuncio.setName("Google");
                                        mAdList.add(anuncio);
                                    } else {
                                        //Comprobamos si la lista tiene un solo anuncio y añadimos uno de Google
                                        if (mAdList.size() == 1) {
                                            Adversating anuncio = new Adversating();
                                            anuncio.setName("Google");
                                            mAdList.add(anuncio);
                                        }
                                    }
                                    // Guardamos los valores en el Adapter
                                    mAdapter.addAds(mAdList);
                                }
                            }
                            break;
                        // Failures are silent and leave the stamp unset, so the next resume asks
                        // again.
                        case ConnManager.API_TIME_OUT:
                            // TIME OUT
                            break;
                        case ConnManager.API_NO_CONNECTION:
                            // SIN CONEXIÓN A INTERNET
                            break;
                        case ConnManager.API_AUTH_FAILURE:
                            // AUTENTICACIÓN (SESSION TOKEN) RECHAZADA
                            break;
                        case ConnManager.API_SERVER:
                            // SERVER RESPONSE FAIL
                            break;
                        default: //5
                            // INCORRRECT DATA
                            break;
                    }
                }
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement RegionsListFragment.OnListFragmentInteractionListener, the
        // interface declared in that class; any other host makes attach fail with a
        // RuntimeException.
        if (context instanceof RegionsListFragment.OnListFragmentInteractionListener) {
            mListener = (RegionsListFragment.OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {

        void onWarningsListInteraction(Warning warning);
    }

    /**
     * Downloads the highlighted ad image in the background, then on the main thread either shows,
     * caches and links the image or hides the strip.
     */
    class DownloadAdImage extends AsyncTask<String,Void,Bitmap> {
        private ImageView adIV;
        private Adversating adversating;
        private Context context;

        public DownloadAdImage(Context c, ImageView iv, Adversating e) {
            this.context = c;
            this.adIV = iv;
            this.adversating = e;
        }

        protected Bitmap doInBackground(String... urls) {
            String imageURL = urls[0];
            Bitmap bimage = null;
            // Any exception from bitmapFromUrl ends as a null bitmap, which onPostExecute treats
            // as a failed download.
            try {
                // Pequeña magim para obtener la imagen de la URL
                bimage = DrawableUtil.bitmapFromUrl(imageURL);
            } catch (Exception e) {
            }
            return bimage;
        }

        protected void onPostExecute(Bitmap result) {
            if(result != null) {
                // A loaded image replaces the AdMob banner and is cached in AppManager under the
                // ad's image_url; for admins the strip and the image stay hidden.
                bannerLoweAD.setVisibility(View.GONE);
                adIV.setImageBitmap(result);
                appManager.addBitmapToCache(adversating.getImage_url(), result);

                if (!appManager.is_user_admin()) {
                    mAdBannerLL.setVisibility(View.VISIBLE);
                    adIV.setVisibility(View.VISIBLE);
                    int dp = 28;
                    mWarningsRV.setPadding(0, 0, 0, dpToPx(dp, WarningsListFragment.this.getContext()));
                } else {
                    mAdBannerLL.setVisibility(View.GONE);
                    adIV.setVisibility(View.GONE);
                    int dp = 72;
                    mWarningsRV.setPadding(0, 0, 0, dpToPx(dp, WarningsListFragment.this.getContext()));
                }
                adIV.setClickable(true);
                adIV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Uri webpage = Uri.parse(adversating.getUrl());
                        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                        // The click opens the ad URL only when some app can handle it, which
                        // avoids ActivityNotFoundException.
                        if (intent.resolveActivity(context.getPackageManager()) != null) {
                            context.startActivity(intent);
                        }
                    }
                });

            } else {
                // Without an image the strip is hidden, the list gets 72 dp of padding and the
                // image stops taking clicks.
                mAdBannerLL.setVisibility(View.GONE);
                adIV.setVisibility(View.GONE);
                int dp = 72;
                mWarningsRV.setPadding(0, 0, 0, dpToPx(dp, WarningsListFragment.this.getContext()));
                adIV.setClickable(false);
            }
        }
    }

}
