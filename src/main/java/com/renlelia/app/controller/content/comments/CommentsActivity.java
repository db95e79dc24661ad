/*
 * Screen that lists and posts comments on one Warning, using the local database as the source for
 * the list and the server as the source of truth. The warning comes from the int "warningToken" in
 * the launch extras or saved state, then from the serialized Warning restored by
 * onRestoreInstanceState. Each resume, and each pull-to-refresh, calls downloadCommentsByWarning,
 * which reuses the database copy if the last successful download was in the same clock minute, and
 * otherwise fetches the list, updates or creates each Comment, deletes local ones the server no
 * longer returns and rebuilds the adapter through retrieveCommentsFromDB. Sending escapes the
 * text, posts it, then either appends it locally or downloads again. While a request is in flight
 * task_running is true and showProgress dims the list.
 */
package com.renlelia.app.controller.content.comments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.activeandroid.Cache;
import com.renlelia.app.R;
import com.renlelia.app.controller._library.httpConnection.ConnCallback;
import com.renlelia.app.controller._library.httpConnection.ConnManager;
import com.renlelia.app.controller._library.util.ConnectionUtil;
import com.renlelia.app.controller._library.util.DialogUtil;
import com.renlelia.app.controller.app.App;
import com.renlelia.app.controller.app.AppManager;
import com.renlelia.app.model.localDB.Comment;
import com.renlelia.app.model.localDB.Warning;
import com.google.android.material.snackbar.Snackbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsActivity extends AppCompatActivity {
    /**
     * Class simple name, kept as a log tag.
     */
    public static final String TAG = CommentsActivity.class.getSimpleName();
    /**
     * Set true when a download or send starts and back to false first thing in its callback;
     * onBackPressed ignores back presses while it is true.
     */
    public boolean task_running = false;
    @Inject
    public AppManager appManager;
    private EditText messageET;
    private ListView messagesContainer;
    private Button sendBtn;
    private TextView mNoComments;
    private View mCommentsView;
    private View mProgressView;
    private Warning mWarning;
    private CommentsAdapter adapter;
    private ArrayList<Comment> chatHistory;
    private SwipeRefreshLayout mCommentsListSRL;
    private Toolbar toolbar;
    /**
     * Time of the last successful download (API_OK only); null until one succeeds. It is not saved
     * in the instance state, so a recreated activity always downloads on its first resume.
     */
    private Calendar lastCommentsUpdateFromServer;

    static {
        // Runs once, when the class is loaded, and sets a process-wide flag that lets vector
        // drawables be used from resources on older platforms.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // onRestoreInstanceState runs after onCreate, so the Warning read here replaces the one
        // onCreate looked up by token.
        mWarning = (Warning) savedInstanceState.getSerializable("mWarning");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The Warning is stored as a Serializable under "mWarning", the key that
        // onRestoreInstanceState reads.
        outState.putSerializable("mWarning", mWarning);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //inject Dagger instances (appManager) into this activity
        ((App) getApplication()).inject(this);

        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                mWarning = null;
            } else {
                // A Bundle returns 0 for a missing int key, so a launch without "warningToken"
                // looks up token 0. The code further down checks mWarning for null before using it
                // to request or list comments.
                mWarning = Warning.getWarningByWarningtoken(extras.getInt("warningToken"));
            }
        } else {
            mWarning = Warning.getWarningByWarningtoken(savedInstanceState.getInt("warningToken"));
        }

        // The layout must be set before findViewById below and in initControls.
        setContentView(R.layout.activity_comments);

        //set support action bar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar title stays as set elsewhere; only the subtitle names this screen.
        toolbar.setSubtitle(getResources().getString(R.string.title_activity_comments));

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            //enable ActionBar app icon to behave as action to go back
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // Must follow the injection at the top of onCreate, because initControls reads
        // appManager.getUser_status() to choose the send button's behaviour.
        initControls();
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.activityResumed();
        // Runs on every resume, including the first after onCreate; the one-minute check inside
        // makes quick returns to this screen read from the database instead of the network.
        downloadCommentsByWarning();
    }

    @Override
    protected void onPause() {
        // Paired with App.activityResumed in onResume.
        App.activityPaused();
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //respond to menu item selection
        if (id == android.R.id.home) {
            // Calls the superclass directly, so this class's onBackPressed is skipped: the
            // keyboard is not hidden and task_running is not checked.
            super.onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onBackPressed() {
        hideSoftInput();
        // The keyboard is hidden on every back press, but the screen only closes when no request
        // is running.
        if (!task_running) {
            super.onBackPressed();
        }
    }

    private void initControls() {
        messagesContainer = (ListView) findViewById(R.id.messagesContainer);
        messageET = (EditText) findViewById(R.id.messageEdit);
        sendBtn = (Button) findViewById(R.id.chatSendButton);
        mNoComments = (TextView) findViewById(R.id.noCommentsTV);
        mCommentsView = findViewById(R.id.commentsView);
        mProgressView = findViewById(R.id.commentsPB);
        //restrictions, User with status of readOnly (1) shouldn't be able to comment anything
        if (appManager.getUser_status() != 1) {
            sendBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideSoftInput();

                    // Input is trimmed, so whitespace-only text is ignored like empty text; a
                    // warning not stored has nothing to comment on.
                    String messageText = messageET.getText().toString().trim();
                    if (TextUtils.isEmpty(messageText) || mWarning == null) {
                        return;
                    }

                    // The field is cleared before the request is made, whatever its result.
                    messageET.setText("");
                    sendCommentsByWarning(messageText);

                }
            });
        } else {
            // Read-only users keep a clickable but gray button that only opens an error dialog.
            sendBtn.setBackgroundColor(ContextCompat.getColor(this, R.color.gray));
            sendBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder popMessage = new AlertDialog.Builder(CommentsActivity.this);
                    // The dialog title is a fixed English string; the message comes from
                    // resources.
                    popMessage.setCancelable(true).setTitle("ERROR").setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.error_status_readOnly);
                    AlertDialog alertDialog = popMessage.create();
                    alertDialog.show();
                }
            });
        }
        mCommentsListSRL = (SwipeRefreshLayout) findViewById(R.id.commentsListSRL);
        mCommentsListSRL.setColorSchemeResources(R.color.accent, R.color.primary_light, R.color.primary);
        // A pull always tries a download; within the same minute it only stops the spinner and
        // reloads the list from the database.
        mCommentsListSRL.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                hideSoftInput();
                downloadCommentsByWarning();
            }
        });
    }

    public void hideSoftInput() {
        //Hide keyboard
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // getCurrentFocus is null when no view has focus, and hiding needs that view's window
        // token, so both are checked first.
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        }
    }

    public TextView getmNoComments() {
        return mNoComments;
    }

    /**
     * Each call notifies the list and scrolls to the end, so loading n comments from
     * retrieveCommentsFromDB does this n times.
     */
    public void displayMessage(Comment comment) {
        adapter.add(comment);
        adapter.notifyDataSetChanged();
        scroll();
    }

    private void scroll() {
        // Only called right after an add, so the count is at least 1 and the selection is the last
        // row.
        messagesContainer.setSelection(messagesContainer.getCount() - 1);
    }

    /**
     * Downloads all the comments of the reported warning.
     * If they were already downloaded this minute, they are loaded from the local DB instead.
     */
    private void downloadCommentsByWarning() throws NullPointerException {
        //check if it's not already updated this minute
        if (lastCommentsUpdateFromServer != null && isSameMinute(lastCommentsUpdateFromServer, Calendar.getInstance())) {
            // Same-minute example: a download at 10:15:05 and a resume at 10:15:50 read from the
            // database; a resume at 10:16:01 downloads again although only 56 seconds passed.
            if (mCommentsListSRL.isRefreshing()) {
                mCommentsListSRL.setRefreshing(false);
            }
            retrieveCommentsFromDB();
        } else if (ConnectionUtil.hasInternet(this)) {

            // With no injected manager or no warning, nothing is requested and the refresh
            // indicator is left as it is.
            if (appManager != null && mWarning != null) {
                task_running = true;
                showProgress(true);

                // Shown indefinitely; the callback dismisses it whatever the result.
                final Snackbar snackbar = Snackbar.make(mCommentsView, R.string.action_downloading_comments, Snackbar.LENGTH_INDEFINITE);
                snackbar.show();

                Calendar calendar = Calendar.getInstance();
                // Seconds are forced to zero, so 10:15:42 is sent as 10:15:00. Written in Latin
                // digits, whatever the device's locale.
                SimpleDateFormat sdf_get = new SimpleDateFormat("yyyy-MM-dd HH:mm:00", Locale.US);
                String time_str = sdf_get.format(calendar.getTime());

                ConnManager connManager = new ConnManager(this);
                // Uses the access token of the account held by appManager; the callback receives
                // the result code, headers and parsed JSON.
                connManager.getCommentsByWarningAndDate(mWarning, time_str, appManager.getAccount().getAccessToken(), new ConnCallback() {
                    @Override
                    public void callback(int resultCode, HashMap<String, String> headers, JSONObject response) {
                        // The snackbar, refresh spinner, task_running and progress view are reset
                        // before the result code is examined, so every outcome clears the busy
                        // state.
                        if (snackbar != null) {
                            if (snackbar.isShown()) {
                                snackbar.dismiss();
                            }
                        }

                        if (mCommentsListSRL.isRefreshing()) {
                            mCommentsListSRL.setRefreshing(false);
                        }

                        task_running = false;
                        showProgress(false);
                        switch (resultCode) {
                            case ConnManager.API_OK: // success
                                // Set before the response is parsed, so even a malformed response
                                // stops another download until the minute changes.
                                lastCommentsUpdateFromServer = Calendar.getInstance(); //now

                                List<Integer> comment_IDs = new ArrayList<>();
                                try {

                                    // A response without "comments" leaves comment_IDs empty, so
                                    // the finally block deletes every local comment of this
                                    // warning.
                                    if (response.has("comments")) {
                                        JSONArray cmt = response.getJSONArray("comments");
                                        int comment_counter = cmt.length();
                                        if (comment_counter > 0) {
                                            mNoComments.setVisibility(View.GONE);
                                            // The counter is set to the number of returned items,
                                            // or to 0 when the array is empty.
                                            mWarning.setComments_counter(comment_counter);
                                            mWarning.save(); //update comments_counter in warning

                                            for (int i = 0; i < cmt.length(); i++) {
                                                JSONObject jsonObj = cmt.getJSONObject(i);

                                                int comment_id = jsonObj.getInt("id");
                                                comment_IDs.add(comment_id);
                                                //check if comment already exist, if not create it
                                                Comment comment;
                                                // An existing row is reused so saving updates it
                                                // instead of adding a duplicate with the same
                                                // comment_id.
                                                if (Comment.existsCommentByID(comment_id)) { //already exist
                                                    comment = Comment.getCommentById(comment_id);
                                                } else { //create new
                                                    comment = new Comment();
                                                    comment.setComment_id(comment_id);
                                                }
                                                comment.setWarning(mWarning);
                                                comment.setMessage(StringEscapeUtils.unescapeJava(jsonObj.getString("comment")));
                                                comment.setDateTime(jsonObj.getString("date"));

                                                JSONObject person = jsonObj.getJSONObject("person");
                                                comment.setAuthorName(person.getString("name"));
                                                //profile image URL
                                                if (person.has("photoUrl")) {
                                                    comment.setAuthorPhotoUrl(person.getString("photoUrl"));
                                                } else {
                                                    comment.setAuthorPhotoUrl(null);
                                                }
                                                // A comment counts as the user's own only when the
                                                // server includes an "id" key in its person object;
                                                // the key's value is not read.
                                                comment.setMe(person.has("id"));

                                                comment.save();
                                            }
                                        } else { //comment_counter <= 0
                                            // An empty array shows the empty-state label and
                                            // resets the warning's counter to 0.
                                            mNoComments.setVisibility(View.VISIBLE);
                                            mWarning.setComments_counter(0);
                                            mWarning.save();
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } finally {
                                    //remove local comments that the server no longer returns
                                    if (comment_IDs.size() > 0) {
                                        Comment.deleteNotInListComments(comment_IDs, mWarning);
                                    } else {
                                        Comment.deleteCommentsByWarning(mWarning);
                                    }
                                    // The list is rebuilt from the database so it shows exactly
                                    // what was just saved.
                                    retrieveCommentsFromDB();
                                }

                                break;
                            // On this and the other failure codes, only a toast is shown: the
                            // timestamp is unchanged and the list is not reloaded, so it keeps its
                            // previous content.
                            case ConnManager.API_TIME_OUT: // timeout
                                Toast.makeText(Cache.getContext(), getString(R.string.api_time_out), Toast.LENGTH_SHORT).show();
                                break;
                            case ConnManager.API_NO_CONNECTION: // no connection
                                Toast.makeText(Cache.getContext(), getString(R.string.api_no_connection), Toast.LENGTH_SHORT).show();
                                break;
                            case ConnManager.API_AUTH_FAILURE: // auth failure
                                Toast.makeText(Cache.getContext(), getString(R.string.api_auth_failure), Toast.LENGTH_SHORT).show();
                                break;
                            case ConnManager.API_SERVER: // server failure
                                Toast.makeText(Cache.getContext(), getString(R.string.api_server_failure), Toast.LENGTH_SHORT).show();
                                break;
                            default: // other API error
                                // Shows the server's "code" and "error" fields; if either is
                                // missing a generic message appears, and a null response shows
                                // nothing.
                                if (response != null) {
                                    try {
                                        Toast.makeText(Cache.getContext(), "ERROR: " + response.getString("code") + ": " + response.getString("error"), Toast.LENGTH_SHORT).show();
                                    } catch (JSONException e) {
                                        Toast.makeText(Cache.getContext(), getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show();
                                        e.printStackTrace();
                                    }
                                }
                                break;
                        }
                    }
                });
            }
        } else {
            // Offline: the spinner is stopped, an error dialog shown, and the stored comments
            // listed.
            mCommentsListSRL.setRefreshing(false);
            DialogUtil.alertDialog_ERROR(this, getString(R.string.error_internet_disconnected)).show();
            retrieveCommentsFromDB();
        }
    }

    /**
     * Compares era, year, day of year, hour and minute in each Calendar's time zone; seconds are
     * ignored. Either argument null gives false. Example: 23:59:30 on 31 December and 00:00:10 on
     * 1 January differ in year, so they are not the same minute.
     */
    private boolean isSameMinute(Calendar lastUpdate, Calendar now) {
        return lastUpdate != null &&
                now != null &&
                lastUpdate.get(Calendar.ERA) == now.get(Calendar.ERA) &&
                lastUpdate.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
                lastUpdate.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR) &&
                lastUpdate.get(Calendar.HOUR_OF_DAY) == now.get(Calendar.HOUR_OF_DAY) &&
                lastUpdate.get(Calendar.MINUTE) == now.get(Calendar.MINUTE);
    }

    /**
     * Called only from the send button's listener, after it has checked that the text is not empty
     * and mWarning is not null.
     */
    private void sendCommentsByWarning(final String messageText) {
        if (ConnectionUtil.hasInternet(this)) {
            task_running = true;
            showProgress(true);
            final Snackbar snackbar = Snackbar.make(mCommentsView, R.string.action_uploading_comments, Snackbar.LENGTH_INDEFINITE);
            snackbar.show();

            String comment = StringEscapeUtils.escapeJava(messageText);
            ConnManager connManager = new ConnManager(this);
            // The warning token is sent as its decimal string, for example 42 as "42".
            connManager.sendCommentByWarning(String.valueOf(mWarning.getWarningToken()), appManager.getAccount().getAccessToken(), comment, new ConnCallback() {
                @Override
                public void callback(int resultCode, HashMap<String, String> headers, JSONObject response) {

                    if (snackbar != null) {
                        if (snackbar.isShown()) {
                            snackbar.dismiss();
                        }
                    }
                    task_running = false;
                    showProgress(false);
                    switch (resultCode) {
                        case ConnManager.API_OK: // success

                            // If the list was fetched this minute, the new comment is appended
                            // locally instead of refetching. A null lastCommentsUpdateFromServer
                            // always leads to a full download.
                            if (isSameMinute(lastCommentsUpdateFromServer, Calendar.getInstance())) { //if comments are not foward to the minute, we can add a comment in the end
                                try {
                                    JSONObject comment = response.getJSONObject("comment");
                                    // If the response has no "id", nothing is saved and the list
                                    // is not reloaded.
                                    if (comment.has("id")) {
                                        Comment comment_db = new Comment();
                                        comment_db.setComment_id(comment.getInt("id")); //Get comment_id from server
                                        comment_db.setMe(true);
                                        // The unescaped text is stored, matching what a later
                                        // download produces after unescapeJava.
                                        comment_db.setMessage(messageText);
                                        Calendar calendar = Calendar.getInstance();
                                        // Unlike the download request, this uses the device's
                                        // default locale and keeps the seconds.
                                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                                                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                        String time_str = simpleDateFormat.format(calendar.getTime());
                                        comment_db.setDateTime(time_str);
                                        comment_db.setAuthorName(appManager.getAccount().getUserName());
                                        comment_db.setAuthorPhotoUrl(appManager.getAccount().getPhoto_url());
                                        comment_db.setWarning(mWarning);
                                        comment_db.save();

                                        // The local counter is incremented by one; the next
                                        // successful download overwrites it with the number of
                                        // comments returned.
                                        mWarning.setComments_counter(mWarning.getComments_counter() + 1);
                                        mWarning.save();
                                        retrieveCommentsFromDB();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else { //update comments
                                // Otherwise the whole list is downloaded, which also sets the
                                // timestamp again on success.
                                downloadCommentsByWarning();
                            }

                            break;
                        case ConnManager.API_TIME_OUT: // timeout
                            Toast.makeText(Cache.getContext(), getString(R.string.api_time_out), Toast.LENGTH_SHORT).show();
                            break;
                        case ConnManager.API_NO_CONNECTION: // no connection
                            Toast.makeText(Cache.getContext(), getString(R.string.api_no_connection), Toast.LENGTH_SHORT).show();
                            break;
                        case ConnManager.API_AUTH_FAILURE: // auth failure
                            // Authorization failures get a message specific to posting, unlike the
                            // download path.
                            Toast.makeText(Cache.getContext(), getString(R.string.api_new_comment_auth_failure), Toast.LENGTH_SHORT).show();
                            break;
                        case ConnManager.API_SERVER: // server failure
                            Toast.makeText(Cache.getContext(), getString(R.string.api_server_failure), Toast.LENGTH_SHORT).show();
                            break;
                        default: // other API error
                            if (response != null) {
                                try {
                                    Toast.makeText(Cache.getContext(), "ERROR: " + response.getString("code") + ": " + response.getString("error"), Toast.LENGTH_SHORT).show();
                                } catch (JSONException e) {
                                    Toast.makeText(Cache.getContext(), getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }
                            }
                            break;
                    }
                }
            });
        } else {
            DialogUtil.alertDialog_ERROR(this, getString(R.string.error_internet_disconnected)).show();
        }
    }

    private void retrieveCommentsFromDB() {
        // A new empty adapter is created on each call, so the previous list contents are dropped
        // before reloading.
        adapter = new CommentsAdapter(this, new ArrayList<Comment>());
        messagesContainer.setAdapter(adapter);

        // load the warning's comments from the local DB; a warning not stored has none
        chatHistory = mWarning == null ? new ArrayList<Comment>() : new ArrayList<>(mWarning.comments());

        if (chatHistory.size() > 0) {
            mNoComments.setVisibility(View.GONE);
            for (int i = 0; i < chatHistory.size(); i++) {
                Comment message = chatHistory.get(i);
                displayMessage(message);
            }
        } else {
            mNoComments.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fades the comments view to 25% opacity and the spinner in while show is true, and reverses
     * both when false.
     */
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Both fades last the platform's long animation time.
            int longAnimTime = getResources().getInteger(android.R.integer.config_longAnimTime);
            mCommentsView.animate().setDuration(longAnimTime).alpha(
                    show ? 0.25f : 1f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                }
            });

            // The spinner is made visible before its fade so a fade-in is seen; the end listener
            // repeats the visibility so a fade-out finishes with the spinner gone.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(longAnimTime).alpha(
                    show ? 1f : 0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            // Without animations the comments view is hidden entirely instead of dimmed.
            mCommentsView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }
}
