/*
 * Collects a new account's user name, email, optional phone and password, checks them locally, and
 * sends them through ConnManager.createAccount. The create button and the keyboard send action
 * lead to attemptRegister, which validates every field and the terms checkbox before calling
 * register. register shows a progress state and a snackbar, and sets task_running, which
 * LoginActivity reads to block back navigation; the callback clears it again. On success the
 * callback clears the stored account through AppManager and goes back through the activity. The
 * terms checkbox and label open a dialog whose accept button is enabled once the text has been
 * scrolled to the bottom.
 */
package com.renlelia.app.controller.content.login;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.renlelia.app.R;
import com.renlelia.app.controller._library.httpConnection.ConnCallback;
import com.renlelia.app.controller._library.httpConnection.ConnManager;
import com.renlelia.app.controller._library.util.ConnectionUtil;
import com.renlelia.app.controller._library.util.CustomScrollView;
import com.renlelia.app.controller._library.util.DialogUtil;
import com.renlelia.app.controller.app.App;
import com.renlelia.app.controller.app.AppManager;
import com.google.android.material.snackbar.Snackbar;

import java.util.HashMap;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFragment extends Fragment implements View.OnClickListener{

    public static final String TAG = "Register Fragment";

    @Inject
    public AppManager appManager;

    private View view;
    /**
     * The container this fragment is inflated into. It serves as the Snackbar anchor in register.
     */
    private View myActivityView;
    private EditText mUserNameET;
    private EditText mEmailET;
    private EditText mPhoneET;
    private EditText mPasswordET;
    private EditText mRepeatET;
    private CheckBox termsCB;
    private TextView termsTV;
    private Button mCreateAccountBT;
    private TextView mAlreadyRegisteredTV;

    private View mRegisterFormView;
    private View mProgressView;

    /**
     * True from the start of a request until its callback runs. attemptRegister returns early
     * while it is set, and LoginActivity.onBackPressed reads it to ignore back presses.
     */
    public boolean task_running = false;

    /**
     * Trimmed form values captured by attemptRegister and read later by register and
     * isRepeatValid.
     */
    private String mUserName;
    private String mEmail;
    private String mPhone;
    private String mPassword;

    /**
     * Set once the terms dialog has been shown. After that, tapping the checkbox only toggles it
     * and does not reopen the dialog.
     */
    private boolean termsShowed = false;


    public static RegisterFragment newInstance() {
        return new RegisterFragment();
    }


    /**
     * Injects appManager here so it is ready before the register callback calls setAccount.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((App)getActivity().getApplication()).inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        view = inflater.inflate(R.layout.fragment_register, container, false);
        myActivityView = container;

        mUserNameET = view.findViewById(R.id.user_nameET);
        mEmailET = view.findViewById(R.id.emailET);
        mPhoneET = view.findViewById(R.id.phone_numberET);
        mPasswordET = view.findViewById(R.id.passwordET);
        mRepeatET = view.findViewById(R.id.repeat_passwordET);

        mRepeatET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The send action on the last field submits the form, and returning true consumes
                // the event.
                if (id == EditorInfo.IME_ACTION_SEND) {
                    attemptRegister();
                    return true;
                }
                return false;
            }
        });

        mCreateAccountBT = (Button) view.findViewById(R.id.create_accountBT);
        mCreateAccountBT.setOnClickListener(this);

        mAlreadyRegisteredTV = view.findViewById(R.id.already_registeredTV);
        mAlreadyRegisteredTV.setOnClickListener(this);

        mRegisterFormView = view.findViewById(R.id.register_formSV);
        mProgressView = view.findViewById(R.id.registerPB);

        termsCB = view.findViewById(R.id.termsCB);
        termsCB.setOnClickListener(this);
        termsTV = view.findViewById(R.id.termsTV);
        termsTV.setOnClickListener(this);

        return view;
    }


    @Override
    public void onResume() {
        // Index 1 is this fragment's slot in LoginActivity's list; true turns on the toolbar up
        // arrow.
        super.onResume();
        ((LoginActivity) getActivity()).setPagination(1, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()){
            // Routes the up arrow through the activity's onBackPressed, so the same task_running
            // gate and back stack rules apply. The method returns true for every item.
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            default: break;
        }
        return true;
    }

    /**
     * Attempts to register the account specified by the register form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual register attempt is made.
     */
    private void attemptRegister() {
        hideSoftInput();
        // Prevents a second request while one is in flight.
        if (task_running) return;

        // Clears errors from the previous attempt so only current problems are shown.
        mUserNameET.setError(null);
        mEmailET.setError(null);
        mPhoneET.setError(null);
        mPasswordET.setError(null);
        mRepeatET.setError(null);

        mUserName = mUserNameET.getText().toString().trim();
        mEmail = mEmailET.getText().toString().trim();
        mPhone = mPhoneET.getText().toString().trim();
        // The password is trimmed, so leading and trailing spaces count neither toward the
        // password nor toward its length.
        mPassword = mPasswordET.getText().toString().trim();
        String repeat = mRepeatET.getText().toString().trim();

        // Checks run from the bottom field up, and each failure overwrites focusView, so focus
        // lands on the topmost failing field. For example, a bad email and a short password focus
        // the email field.
        View focusView = null;
        boolean fail = false;

        // Check for a valid repeat.
        if (TextUtils.isEmpty(repeat)) {
            mRepeatET.setError(getString(R.string.error_field_required));
            focusView = mRepeatET;
            fail = true;
        }
        else if (!isRepeatValid(repeat)) {
            mRepeatET.setError(getString(R.string.error_invalid_repeat));
            focusView = mRepeatET;
            fail = true;
        }
        // Check for a valid password.
        if (TextUtils.isEmpty(mPassword)) {
            mPasswordET.setError(getString(R.string.error_field_required));
            focusView = mPasswordET;
            fail = true;
        } else if (!isPasswordValid(mPassword)) {
            mPasswordET.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordET;
            fail = true;
        }
        // Check for valid mobile number
        if (!TextUtils.isEmpty(mPhone) && !isPhoneValid(mPhone)) {
            mPhoneET.setError(getString(R.string.error_invalid_phone));
            focusView = mPhoneET;
            fail = true;

        }
        // Check for a valid email address.
        if (TextUtils.isEmpty(mEmail)) {
            mEmailET.setError(getString(R.string.error_field_required));
            focusView = mEmailET;
            fail = true;
        } else if (!isEmailValid(mEmail)) {
            mEmailET.setError(getString(R.string.error_invalid_email));
            focusView = mEmailET;
            fail = true;
        }
        // Check that a user name was entered.
        if (TextUtils.isEmpty(mUserName)) {
            mUserNameET.setError(getString(R.string.error_field_required));
            focusView = mUserNameET;
            fail = true;
        }


        // A missing terms acceptance only shows a toast and sets no focusView.
        if(!termsCB.isChecked()) {
            Toast.makeText(getContext(), getString(R.string.text_terms_accepted_required), Toast.LENGTH_LONG).show();
            fail = true;
        }


        if (fail) {
            // focusView is null when the terms checkbox is the only failure, so nothing is
            // focused.
            if (focusView != null)
                focusView.requestFocus();

        } else
            register();
    }

    /**
     * Sends the account registration request and shows its result.
     */
    private void register() {
        hideSoftInput();
        // Offline, an error dialog is shown and no request is made.
        if (ConnectionUtil.hasInternet(getContext())) {
            task_running = true;
            showProgress(true);

            // Indefinite, so the snackbar stays until the callback dismisses it.
            final Snackbar snackbar = Snackbar.make(myActivityView, R.string.action_creating_account, Snackbar.LENGTH_INDEFINITE);
            snackbar.show();

            ConnManager api = new ConnManager( getActivity().getApplicationContext() );
            api.createAccount(mUserName, mEmail, mPhone, mPassword, new ConnCallback() {
                @Override
                public void callback(int status, HashMap<String, String> hints, JSONObject data) {
                    // The reply can arrive after the screen was rotated or left.
                    if (!isAdded()) return;

                    if (snackbar != null && snackbar.isShown())
                        snackbar.dismiss();

                    // Reset before handling the status, so the form is usable again whatever the
                    // outcome.
                    task_running = false;
                    showProgress(false);
                    boolean success = false;

                    switch (status) {
                        case ConnManager.API_OK: // Register Success
                            Toast.makeText(getContext(), getString(R.string.api_register_ok), Toast.LENGTH_SHORT).show();
                            success = true;
                            break;
                        case ConnManager.API_AUTH_FAILURE: // Register failure
                            Toast.makeText(getContext(), getString(R.string.api_register_auth_failure), Toast.LENGTH_SHORT).show();
                            break;
                        case ConnManager.API_NO_CONNECTION: // No HTTP connection
                            Toast.makeText(getContext(), getString(R.string.api_no_connection), Toast.LENGTH_SHORT).show();
                            break;
                        case ConnManager.API_TIME_OUT: // Time out
                            Toast.makeText(getContext(), getString(R.string.api_time_out), Toast.LENGTH_SHORT).show();
                            break;
                        case ConnManager.API_SERVER: // Server failure
                            Toast.makeText(getContext(), getString(R.string.api_server_failure), Toast.LENGTH_SHORT).show();
                            break;
                        // For other statuses the message is built from the "code" and "error" keys
                        // of data. If data is null, nothing is shown; if a key is missing, the
                        // JSONException path shows the generic error.
                        default: // JSON response error
                            if (data != null) try {
                                Toast.makeText(getContext(), "ERROR: "+data.getString("code")+": "+data.getString("error"), Toast.LENGTH_SHORT).show();

                            } catch(JSONException e) {
                                Toast.makeText(getContext(), getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                            break;
                    }

                    if (success) { // Register success
                        // Clears the stored account, then pops back to the previous screen.
                        appManager.setAccount(null); // Make sure to clear account
                        getActivity().onBackPressed();
                    } else { // Register fail
                        // On any failure, focus returns to the first field.
                        mUserNameET.requestFocus();
                    }
                }
            });

        } else {
            DialogUtil.alertDialog_ERROR(getContext(), getString(R.string.error_internet_disconnected)).show();
        }
    }


    private boolean isEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private boolean isPasswordValid(String password) {
        // Only the length is checked: "abcd" passes and "abc" fails.
        return password.length() >= 4;
    }

    private boolean isRepeatValid(String repeat) {
        // TextUtils.equals treats two nulls as equal and does not throw on null.
        return TextUtils.equals(mPassword, repeat);
    }

    private boolean isPhoneValid(String phone) {
        return Patterns.PHONE.matcher(phone).matches();
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // On newer APIs the form is dimmed to 0.25 alpha instead of hidden, while the progress
            // view fades between 0 and 1. task_running keeps the dimmed form from submitting
            // again.
            int longAnimTime = getResources().getInteger(android.R.integer.config_longAnimTime);

            mRegisterFormView.animate().setDuration(longAnimTime).alpha(
                    show ? 0.25f : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {

                }
            });

            // Made visible before the fade so a fade-in can be seen. When hiding, the end listener
            // below sets the final state once the fade finishes.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(longAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Reapplies the target visibility once the fade ends.
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mRegisterFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.create_accountBT:
                attemptRegister();
                break;
            case R.id.already_registeredTV:
                getActivity().onBackPressed();
                break;
            case R.id.termsCB:
                // The CheckBox toggles itself before this runs. On the first tap, the dialog's
                // accept or refuse button then overrides that state.
                if(!termsShowed)
                    showTermsDialog();
                break;
            case R.id.termsTV:
                showTermsDialog();
                break;
            default: break;
        }
    }

    public void hideSoftInput() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus().getWindowToken() != null)
            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Needs isAdded because the dialog is built from getContext.
     */
    public void showTermsDialog() {
        hideSoftInput();

        if(isAdded()) {
            View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_terms, null);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
            // Not cancelable, so only the accept or refuse button closes the dialog.
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setView(dialogView);
            final AlertDialog dialog = alertDialogBuilder.create();

            final Button acceptTerms = dialogView.findViewById(R.id.acceptTermsBT);
            acceptTerms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dialog.isShowing())
                        dialog.cancel();

                    // Accepting checks the box; refusing below unchecks it. Either way
                    // attemptRegister sees the result.
                    termsCB.setChecked(true);
                }
            });

            dialogView.findViewById(R.id.refuseTermsBT).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dialog.isShowing())
                        dialog.cancel();

                    termsCB.setChecked(false);
                }
            });

            CustomScrollView termsSV = dialogView.findViewById(R.id.termsSV);
            termsSV.setOnBottomReachedListener( new CustomScrollView.OnBottomReachedListener() {
                @Override
                public void onBottomReached() {
                    // Turns on the accept button once the terms text has been scrolled to the
                    // bottom.
                    acceptTerms.setEnabled(true);
                }
            } );

            // Marked before showing, so later checkbox taps no longer reopen the dialog.
            termsShowed = true;

            dialog.show();

        }
    }

}
