/*
 * Shows the user's chosen regions in a list and syncs each region's warnings from the server into
 * the local Warning table. onResume calls updateWarningsList, which rebuilds the sorted region
 * list and adapter and then calls retrieveWarningListFromServer. That method skips work within the
 * minute of the last full pass; otherwise it chains retrieveWarningsFromRegion one region at a
 * time. Each response upserts the received warnings and deletes that region's stored warnings the
 * server left out. The callback for the last region purges rows older than a day. The identity of
 * mRegions marks the current pass, so replacing the list stops older callbacks.
 */
package com.renlelia.app.controller.content.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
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
import com.renlelia.app.controller._library.util.StringUtil;
import com.renlelia.app.controller.app.App;
import com.renlelia.app.controller.app.AppManager;
import com.renlelia.app.model.localDB.Warning;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegionsListFragment extends Fragment {

    /**
     * Argument key written by newInstance and read back in onCreate.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * One or less gives a vertical list; any larger value gives a grid with that many columns.
     */
    private int mColumnCount = 1;
    /**
     * Host activity, set in onAttach and cleared in onDetach; handed to every adapter built in
     * updateWarningsList.
     */
    private OnListFragmentInteractionListener mListener;

    private RecyclerView mRegionsRV;
    /**
     * Replaced by each updateWarningsList call. swap(false) is called when a download pass starts,
     * and swap(true) when a pass ends or is skipped.
     */
    public RegionsListAdapter mAdapter;
    /**
     * Set only by the callback for the last region of a live pass; it stays null until then, so
     * the first pass always syncs.
     */
    private Calendar lastWarningsUpdateFromServer;
    /**
     * Null until setRegionsFromPreferences runs, then a new list on each call; callbacks compare
     * it by reference to detect a replaced pass.
     */
    private List<String> mRegions;
    public static final String TAG = "Regions List Fragment";
    @Inject
    public AppManager appManager;
    private TextView mNoRegionsTV;
    private SwipeRefreshLayout mRegionListSRL;
    private FloatingActionButton fab;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public RegionsListFragment() {
    }

    /**
     * Storing the count in the arguments Bundle lets it survive re-creation by the fragment
     * manager, which uses the empty constructor.
     */
    public static RegionsListFragment newInstance(int columnCount) {
        RegionsListFragment fragment = new RegionsListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((App) getActivity().getApplication()).inject(this);
        if (getArguments() != null) {
            // getInt returns 0 when the key is absent, and 0 falls into the linear-list case
            // below.
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_regions_list, container, false);

        Context context = view.getContext();
        mRegionsRV = (RecyclerView) view.findViewById(R.id.regionsRV);
        // For example, newInstance(3) gives a three-column grid, while 0 or 1 gives a single
        // column.
        if (mColumnCount <= 1) {
            mRegionsRV.setLayoutManager(new LinearLayoutManager(context));
        } else {
            mRegionsRV.setLayoutManager(new GridLayoutManager(context, mColumnCount));
        }

        mRegionListSRL = (SwipeRefreshLayout) view.findViewById(R.id.regionListSRL);
        mRegionListSRL.setColorSchemeResources(R.color.accent, R.color.primary_light, R.color.primary);
        // A pull goes straight to retrieveWarningListFromServer, so a pull within the minute of
        // the last full sync only stops the spinner and shows the stored data.
        mRegionListSRL.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                retrieveWarningListFromServer();
            }
        });
        mNoRegionsTV = (TextView) view.findViewById(R.id.noRegionsTV);
        // Without LinkMovementMethod, the ClickableSpan added below would not receive taps.
        mNoRegionsTV.setMovementMethod(LinkMovementMethod.getInstance());
        mNoRegionsTV.setText(addClickablePart(getString(R.string.text_no_regions), getString(R.string.clickable_sentence)), TextView.BufferType.SPANNABLE);

        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        //User status 1 is read-only
        if (appManager.getUser_status() == 1){
            // Only the tint changes; the button stays clickable, and the click handler checks the
            // status again.
            fab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context,R.color.light_gray)));
        }
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The status is read at click time, so a status change made after the view was
                // built takes effect here, but not on the tint.
                if(appManager.getUser_status() != 1) {
                    ((HomeActivity) getActivity()).startNewWarningActivity();
                } else {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                    dialog.setCancelable(true).setTitle("ERROR").setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.error_status_readOnly);
                    AlertDialog alertDialog = dialog.create();
                    alertDialog.show();
                }
            }
        });

        return view;
    }

    /**
     * Bolds the last occurrence of sentence inside str and makes it open the region selector. For
     * example, in "No regions. Add some" with sentence "Add some", idx1 is 12 and idx2 is 20.
     */
    private SpannableStringBuilder addClickablePart(String str, String sentence) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(str);
        int idx1 = str.lastIndexOf(sentence);
        int idx2 = idx1 + sentence.length();
        ssb.setSpan(new StyleSpan(Typeface.BOLD), idx1, idx2, 0);
        ssb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // The span can be tapped after the fragment has left its activity; in that case
                // getActivity returns null and the tap is ignored.
                if(getActivity() != null) {
                    ((HomeActivity) getActivity()).showRegionSelector();
                }
            }
        }, idx1, idx2, 0);
        return ssb;
    }

    @Override
    public void onResume() {
        super.onResume();

        ((HomeActivity) getActivity()).setPagination(0, false, null, 0);

        // In automatic-location mode this tab does not sync; it asks the activity to show fragment
        // 1 instead.
        if(!((HomeActivity) getActivity()).ismAutomaticLocation()) {
            updateWarningsList();
        } else {
            ((HomeActivity) getActivity()).showFragment(1);
        }
    }

    /**
     * Guarded by isAdded because it is public and callable while the fragment is detached.
     * Building a new region list here also ends any pass still running on the old list.
     */
    public void updateWarningsList() {
        if(isAdded()) {
            setRegionsFromPreferences();
            mAdapter = new RegionsListAdapter(mRegions, mListener, getContext());
            mRegionsRV.setAdapter(mAdapter);

            //Get the Warnings of every region
            retrieveWarningListFromServer();
        }
    }

    /**
     * The cutoff is now minus one day; for example, a call at 10:00 deletes rows dated before
     * 10:00 the day before. mAdapter must already exist.
     */
    private void deleteOldWarningsFromDB(){
        //Warnings older than one day
        Calendar yesterday  = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);

        //Delete not usefull Warnings from DB
        Warning.deleteWarningsBeforeDate(yesterday);
        mAdapter.swap(true);
    }

    private void setRegionsFromPreferences() {
        mRegions = new ArrayList<>();
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        // A missing key and an empty set both leave mRegions empty, which makes the no-regions
        // text appear.
        Set<String> set = SP.getStringSet("regions", null);
        if(set != null && set.size() >0) {
            mRegions.addAll(set);
            //Sort the regions
            Collections.sort(mRegions, new Comparator<String>() {
                @Override
                public int compare(String s1, String s2) {
                    return s1.compareToIgnoreCase(s2);
                }
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that doesn't implement the listener makes attaching fail at once with a
        // RuntimeException.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach, so an adapter built afterwards would receive null.
        mListener = null;
    }

    /**
     * Three cases: a non-empty list starts or skips a sync; an empty list shows the no-regions
     * text and turns off pull-to-refresh; a null list, before updateWarningsList has run, changes
     * nothing.
     */
    public void retrieveWarningListFromServer() {
        if(mRegions != null && mRegions.size() > 0) {

            mNoRegionsTV.setVisibility(View.GONE);
            mRegionsRV.setVisibility(View.VISIBLE);
            mRegionListSRL.setEnabled(true);

            Calendar now = Calendar.getInstance();

            //Synchronize only if last connection was not in the same minute
            if(!isSameMinute(lastWarningsUpdateFromServer, now)) {
                mAdapter.swap(false);

                // The button stays hidden for the whole pass. It is shown again when the last
                // region answers, when a replaced or detached pass answers, or when there is no
                // internet.
                fab.hide();
                // Indefinite, so it stays visible until the last region's callback or a detached
                // or replaced pass's callback dismisses it.
                final Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.drawer_layout), R.string.action_downloading_warnings, Snackbar.LENGTH_INDEFINITE);
                snackbar.show();

                // One token and one time string serve every request in the chain.
                String token = appManager.getAccount().getAccessToken();
                Calendar date = Calendar.getInstance();
                // The seconds are zeroed, so a start at 10:16:42 sends 10:16:00 for every region.
                // Index 0 is valid here because the list was checked to be non-empty.
                retrieveWarningsFromRegion(0,token, new SimpleDateFormat("yyyy-MM-dd HH:mm:00", Locale.getDefault()).format(date.getTime()), snackbar);
            } else {
                // Skipped pass: no snackbar and no request; only the spinner stops and the stored
                // data is shown.
                if(mRegionListSRL.isRefreshing()){
                    mRegionListSRL.setRefreshing(false);
                }
                mAdapter.swap(true);
            }
        } else if (mRegions != null && mRegions.size() == 0){
            mNoRegionsTV.setVisibility(View.VISIBLE);
            mRegionsRV.setVisibility(View.GONE);
            mRegionListSRL.setEnabled(false);
        }
    }

    /**
     * Compares calendar fields, not elapsed time. 10:15:05 and 10:15:59 match, but 10:15:59 and
     * 10:16:00 don't, although they are one second apart. A null on either side gives false.
     */
    private boolean isSameMinute(Calendar from, Calendar to){
        return from != null && to != null &&
                from.get(Calendar.ERA) == to.get(Calendar.ERA) &&
                from.get(Calendar.YEAR) == to.get(Calendar.YEAR) &&
                from.get(Calendar.DAY_OF_YEAR) == to.get(Calendar.DAY_OF_YEAR) &&
                from.get(Calendar.HOUR_OF_DAY) == to.get(Calendar.HOUR_OF_DAY) &&
                from.get(Calendar.MINUTE) == to.get(Calendar.MINUTE);
    }

    /**
     * Downloads one region per request, in list order. The next region's request is sent from
     * inside this callback before the current response is parsed, so requests chain one after
     * another. Only the callback for the last index hides the snackbar, ends the refresh, records
     * the sync time and purges old rows. regionIndex must be a valid index into mRegions. A pass
     * whose list was replaced meanwhile stops at its next callback, which only hides its snackbar
     * and ends the refresh.
     */
    private void retrieveWarningsFromRegion(final int regionIndex, final String token, final String date, final Snackbar snackbar){
        // Throws if regionIndex is outside the list, which is why callers start at 0 only on a
        // non-empty list.
        final String region = mRegions.get(regionIndex);
        // A new pass (on resume, a push or a change of regions) replaces the list and ends this one.
        final List<String> regions = mRegions;

        // Checked before each request, so losing the connection mid-pass ends the pass at that
        // region.
        if(ConnectionUtil.hasInternet(getContext())) {
            ConnManager mConnManager = new ConnManager(getContext());

            mConnManager.getWarningByRegionAndDate(token, date, region, new ConnCallback() {
                @Override
                public void callback(int code, HashMap<String, String> extraMsg, JSONObject msg) {

                    // isAdded keeps the callback from touching views after detach; the reference
                    // check drops answers for a list that has since been replaced.
                    if(isAdded() && regions == mRegions) {
                        //Check the last region to stop the refresh circle icon
                        if (regionIndex == mRegions.size() - 1) {
                            fab.show();
                            if (snackbar != null && snackbar.isShown()) {
                                snackbar.dismiss();
                            }
                            if(mRegionListSRL.isRefreshing()){
                                mRegionListSRL.setRefreshing(false);
                            }
                            lastWarningsUpdateFromServer = Calendar.getInstance();
                        } else {
                            //If this is not the last region, continue downloading
                            retrieveWarningsFromRegion(regionIndex + 1, token, date, snackbar);
                        }

                        // The next request is already sent, so any outcome here, including a
                        // failure, leaves the chain going.
                        switch (code) {
                            case ConnManager.API_OK:
                                // Id of the user's own recent warning to spare from deletion; it
                                // stays null unless that warning was created in the current
                                // minute.
                                Integer last_created_yellow_warning_id = null;
                                // Ids received for this region; after parsing, the region's other
                                // stored warnings are deleted.
                                List<Integer> warnings_to_store = new ArrayList<Integer>();
                                // Stays false when a warning fails to parse: the ids after it are
                                // then unknown, so no stored warning is deleted.
                                boolean listRead = false;

                                try {

                                    //If warnings field exists, save warnings. If not, it means the list is empty
                                    if (msg.has("warnings")) {
                                        // A missing field and an empty array both lead to deleting
                                        // this region's stored warnings. The empty array does it
                                        // in the else branch below and again in finally; the
                                        // missing field does it only in finally.
                                        JSONArray jsonArray = msg.getJSONArray("warnings");

                                        if (jsonArray.length() > 0) {
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                JSONObject ob = jsonArray.getJSONObject(i);

                                                Warning warning;

                                                //Keep track of the warnings to delete those not in this list
                                                warnings_to_store.add(ob.getInt("id"));

                                                //If it exists, get it
                                                if (Warning.existsWarningByToken(ob.getInt("id"))) {
                                                    warning = Warning.getWarningByWarningtoken(ob.getInt("id"));
                                                } else {
                                                    //If not, create
                                                    warning = new Warning();
                                                    // Only rows created in this pass are marked new;
                                                    // updated rows keep their flag.
                                                    warning.setNew(true);
                                                }

                                                //Put all the data
                                                //Mandatory data
                                                warning.setWarningToken(ob.getInt("id"));
                                                warning.setType(ob.getInt("type"));
                                                Calendar creationDate = Calendar.getInstance();
                                                // Parsed in the default locale and time zone; a date
                                                // in another format throws ParseException and ends
                                                // the loop in the catch below.
                                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                                Date dateObj = sdf.parse(ob.getString("date"));
                                                creationDate.setTime(dateObj);
                                                warning.setCreationDate(creationDate);
                                                warning.setAddress(ob.getString("address"));
                                                warning.setLatitude(ob.getDouble("lat"));
                                                warning.setLongitude(ob.getDouble("lng"));

                                                //Set Description if exists
                                                if (ob.has("description")) {
                                                    warning.setDescription(ob.getString("description"));
                                                } else {
                                                    warning.setDescription(null);
                                                }

                                                //Put Validation
                                                if (warning.getValidated() < ob.getInt("validated")) {
                                                    warning.setValidated(ob.getInt("validated"));
                                                }

                                                //Put Last validated date if exists
                                                if (ob.has("validated_date")) {
                                                    warning.setLast_validation(ob.getString("validated_date"));
                                                }

                                                //Put Last finished date if exists
                                                if (ob.has("finished_date")) {
                                                    warning.setLast_ending(ob.getString("finished_date"));
                                                }

                                                //Put Finished
                                                if (warning.getFinished() < ob.getInt("finished")) {
                                                    warning.setFinished(ob.getInt("finished"));
                                                }

                                                //Set map url if exists
                                                if (ob.has("map_url")) {
                                                    warning.setMap_url(ob.getString("map_url"));
                                                } else {
                                                    warning.setMap_url(null);
                                                }

                                                //Put Region (in case it is a division, the main region will be taken)
                                                warning.setRegion(mAdapter.getRegionIfSubregion(region));

                                                //Set photo url if exists
                                                if (ob.has("photo_url")) {
                                                    warning.setPhoto_url(ob.getString("photo_url"));
                                                } else {
                                                    warning.setPhoto_url(null);
                                                }

                                                //Set audio url if exists
                                                if (ob.has("audio_url")) {
                                                    warning.setAudio_url(ob.getString("audio_url"));
                                                } else {
                                                    warning.setAudio_url(null);
                                                }

                                                //Set author
                                                if (ob.has("person")) {
                                                    JSONObject person = ob.getJSONObject("person");

                                                    warning.setAuthor_name(person.getString("name"));

                                                    //Set author photo url if exists
                                                    if (person.has("photo_url")) {
                                                        warning.setAuthor_photo_url(person.getString("photo_url"));
                                                    } else {
                                                        warning.setAuthor_photo_url(null);
                                                    }
                                                }

                                                //Spam
                                                if (warning.getSpam() < ob.getInt("spam")) {
                                                    warning.setSpam(ob.getInt("spam"));
                                                }

                                                /*Spam extra*/
                                                if (warning.getSpam_photo() < ob.getInt("spam_photo")) {
                                                    warning.setSpam_photo(ob.getInt("spam_photo"));
                                                }

                                                if (warning.getSpam_audio() < ob.getInt("spam_audio")) {
                                                    warning.setSpam_audio(ob.getInt("spam_audio"));
                                                }

                                                if (warning.getSpam_comment() < ob.getInt("spam_comment")) {
                                                    warning.setSpam_comment(ob.getInt("spam_comment"));
                                                }


                                                //Set subRegions
                                                JSONArray subregLArray = ob.getJSONArray("subregiones");
                                                String subregions[] = new String[subregLArray.length()];
                                                if (subregLArray.length() > 0) {
                                                    for (int z = 0; z < subregLArray.length(); z++) {
                                                        // Each element is turned into text with toString, so
                                                        // numeric entries are stored as text too.
                                                        subregions[z] = subregLArray.get(z).toString();
                                                    }
                                                }
                                                warning.setSubregions(StringUtil.convertArrayToString(subregions));

                                                //Set comments_count
                                                if (ob.has("comments_count")) {
                                                    warning.setComments_counter(ob.getInt("comments_count"));
                                                } else {
                                                    warning.setComments_counter(0);
                                                }

                                                // Each warning is saved as soon as it is parsed, so
                                                // a failure partway through the array keeps the
                                                // earlier ones.
                                                warning.save();
                                            }
                                        } else {

                                            /*IF there is no warnings for this region at this time, it means
                                            previous warnings (if any) are not valid anymore. So we delete them from the App*/

                                            /*Exception for the Last YellowWarning Created, as long as it is still valid*/


                                            //If warning created by user was in the current minute
                                            if(appManager.getLast_created_warning_id() != 0 &&
                                                    appManager.getLast_warning_created_calendar() != null &&
                                                    isSameMinute(appManager.getLast_warning_created_calendar(), Calendar.getInstance())){
                                                // The condition tests getLast_created_warning_id,
                                                // while the id kept is
                                                // getLast_created_notification_warning_id.
                                                last_created_yellow_warning_id = appManager.getLast_created_notification_warning_id();
                                            }

                                            //Delete this region's warnings, except the one kept above
                                            Warning.deleteWarningsByRegion(region, getContext(), last_created_yellow_warning_id);
                                        }
                                    }
                                    // Reached only when the whole response parsed without an
                                    // exception.
                                    listRead = true;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                } finally {

                                    /*Delete not in list warnings*/

                                    //Keep in DB only the warnings sent
                                    //First check for the Last Warning created by the user

                                    //Check if last created Warning was the last one created in time
                                    if(warnings_to_store.size() > 0 &&
                                        (appManager.getLast_created_warning_id() != 0 &&
                                        appManager.getLast_warning_created_calendar() != null &&
                                        isSameMinute(appManager.getLast_warning_created_calendar(), Calendar.getInstance())) &&
                                        !warnings_to_store.contains(appManager.getLast_created_notification_warning_id())){
                                        //Add it to the list of warnings to keep, in case the server does not send it yet
                                        warnings_to_store.add(appManager.getLast_created_notification_warning_id());
                                    }

                                    //Delete warnings not in list
                                    if (listRead && warnings_to_store.size() > 0) {
                                        Warning.deleteNotInListWarnings(warnings_to_store, region, getContext());
                                    } else if (listRead) {
                                        /*Exception for the Last YellowWarning Created, as long as it is still valid*/

                                        //If warning created by user was in the current minute
                                        if(appManager.getLast_created_warning_id() != 0 &&
                                                appManager.getLast_warning_created_calendar() != null &&
                                                isSameMinute(appManager.getLast_warning_created_calendar(), Calendar.getInstance())){
                                            last_created_yellow_warning_id = appManager.getLast_created_notification_warning_id();
                                        } else {
                                            last_created_yellow_warning_id = null;
                                        }

                                        //Delete this region's warnings, except the one kept above
                                        Warning.deleteWarningsByRegion(region, getContext(), last_created_yellow_warning_id);
                                    }

                                    //If this is the last region, delete all old warnings from DB
                                    if (regionIndex == mRegions.size() - 1) {
                                        //Delete old warnings from DB and ask Adapter to show the ones downloaded
                                        deleteOldWarningsFromDB();
                                    }
                                }
                                break;

                            // Each failing region shows its own toast and runs the purge, so three
                            // failing regions give three toasts.
                            case ConnManager.API_NO_CONNECTION:
                                Toast.makeText(getContext(), getString(R.string.api_no_connection), Toast.LENGTH_SHORT).show();
                                deleteOldWarningsFromDB();
                                break;
                            case ConnManager.API_TIME_OUT:
                                Toast.makeText(getContext(), getString(R.string.api_time_out), Toast.LENGTH_SHORT).show();
                                deleteOldWarningsFromDB();
                                break;
                            case ConnManager.API_AUTH_FAILURE:
                                Toast.makeText(getContext(), getString(R.string.api_auth_failure), Toast.LENGTH_SHORT).show();
                                deleteOldWarningsFromDB();
                                break;
                            case ConnManager.API_SERVER:
                                Toast.makeText(getContext(), getString(R.string.api_server_failure), Toast.LENGTH_SHORT).show();
                                deleteOldWarningsFromDB();
                                break;
                            // Other codes show the server's code and error text; a null msg shows
                            // nothing, and neither purge nor swap runs.
                            default:
                                //Show error notification depending on the answer's code
                                if (msg != null) {
                                    try {
                                        Toast.makeText(getContext(), "ERROR: " + msg.getString("code") + ": " + msg.getString("error"), Toast.LENGTH_SHORT).show();
                                    } catch (JSONException e) {
                                        Toast.makeText(getContext(), getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show();
                                        e.printStackTrace();
                                    }
                                }
                                break;

                        }
                    } else {
                        // Replaced or detached pass: nothing is parsed or deleted; only the
                        // button, snackbar and spinner are reset.
                        fab.show();
                        if (snackbar != null && snackbar.isShown()) {
                            snackbar.dismiss();
                        }
                        if(mRegionListSRL.isRefreshing()){
                            mRegionListSRL.setRefreshing(false);
                        }
                    }
                }
            });
        } else {
            // The sync time is not recorded here, so the next refresh tries again at once.
            if(isAdded()) {
                DialogUtil.alertDialog_ERROR(getContext(), getString(R.string.error_internet_disconnected)).show();
                // The pass ends here: the stored counts are shown again.
                fab.show();
                if (snackbar != null && snackbar.isShown()) {
                    snackbar.dismiss();
                }
                mRegionListSRL.setRefreshing(false);
                mAdapter.swap(true);
            }
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {
        void onRegionsListInteraction(String region);
    }
}
