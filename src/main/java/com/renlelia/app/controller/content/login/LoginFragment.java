package com.renlelia.app.controller.content.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.renlelia.app.R;
import com.renlelia.app.controller._library.httpConnection.ConnCallback;
import com.renlelia.app.controller._library.httpConnection.ConnManager;
import com.renlelia.app.controller._library.util.ConnectionUtil;
import com.renlelia.app.controller._library.util.DialogUtil;
import com.renlelia.app.controller.app.App;
import com.renlelia.app.controller.app.AppManager;
import com.renlelia.app.controller.content.home.HomeActivity;
import com.renlelia.app.model.localDB.Account;
import com.google.android.material.snackbar.Snackbar;

import java.util.HashMap;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in form. It validates input locally, sends login, stores the account with its roles and
 * opens the home screen. With an account already stored it opens the home screen at once.
 */
public class LoginFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = "Login Fragment";

    @Inject
    public AppManager appManager;

    private View myActivityView;
    private EditText mEmailET;
    private EditText mPasswordET;
    private View mLoginFormView;
    private View mProgressView;

    /**
     * LoginActivity.onBackPressed reads this to block back while the sign-in request runs.
     */
    public boolean task_running = false;

    private String mEmail;
    private String mPassword;


    public static LoginFragment newInstance() {
        return new LoginFragment();
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((App)getActivity().getApplication()).inject(this);

        if (appManager.getAccount() != null)
            startHomeActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        // The progress snackbar is anchored to the activity's fragment container.
        myActivityView = container;

        mEmailET = view.findViewById(R.id.emailET);
        mPasswordET = view.findViewById(R.id.passwordET);
        mPasswordET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        view.findViewById(R.id.sign_inBT).setOnClickListener(this);
        view.findViewById(R.id.registerTV).setOnClickListener(this);

        mLoginFormView = view.findViewById(R.id.login_formSV);
        mProgressView = view.findViewById(R.id.loginPB);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((LoginActivity) getActivity()).setPagination(0, false);
    }

    /**
     * Checks the fields bottom to top, so focus ends on the topmost invalid one, and signs in
     * when both are valid.
     */
    private void attemptLogin() {
        ((LoginActivity) getActivity()).hideSoftInput();
        if (task_running) return;

        mEmailET.setError(null);
        mPasswordET.setError(null);

        mEmail = mEmailET.getText().toString().trim();
        mPassword = mPasswordET.getText().toString().trim();

        View focusView = null;

        if (TextUtils.isEmpty(mPassword)) {
            mPasswordET.setError(getString(R.string.error_field_required));
            focusView = mPasswordET;
        } else if (mPassword.length() < 4) {
            mPasswordET.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordET;
        }
        if (TextUtils.isEmpty(mEmail)) {
            mEmailET.setError(getString(R.string.error_field_required));
            focusView = mEmailET;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(mEmail).matches()) {
            mEmailET.setError(getString(R.string.error_invalid_email));
            focusView = mEmailET;
        }

        if (focusView != null)
            focusView.requestFocus();
        else
            login();
    }

    private void login() {
        if (!ConnectionUtil.hasInternet(getContext())) {
            DialogUtil.alertDialog_ERROR(getContext(), getString(R.string.error_internet_disconnected)).show();
            return;
        }
        task_running = true;
        showProgress(true);

        final Snackbar snackbar = Snackbar.make(myActivityView, R.string.action_signing_in, Snackbar.LENGTH_INDEFINITE);
        snackbar.show();

        final ConnManager api = new ConnManager(getActivity().getApplicationContext());
        api.login(mEmail, mPassword, new ConnCallback() {
            @Override
            public void callback(int status, HashMap<String, String> hints, JSONObject data) {
                if (snackbar.isShown())
                    snackbar.dismiss();

                Account account = null;
                switch (status) {
                    case ConnManager.API_OK: // Login success
                        try {
                            account = saveAccount(data);
                        } catch (JSONException e) {
                            Toast.makeText(getContext(), getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                        break;
                    case ConnManager.API_AUTH_FAILURE: // Wrong email or password
                        Toast.makeText(getContext(), getString(R.string.api_login_auth_failure), Toast.LENGTH_SHORT).show();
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
                    default: // JSON response error
                        if (data != null) try {
                            Toast.makeText(getContext(), "ERROR: "+data.getString("code")+": "+data.getString("error"), Toast.LENGTH_SHORT).show();
                        } catch(JSONException e) {
                            Toast.makeText(getContext(), getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                        break;
                }

                if (account == null) {
                    task_running = false;
                    showProgress(false);
                    mEmailET.requestFocus();
                    return;
                }

                // The roles decide the admin menus and whether the user may post; the home
                // screen opens whatever their answer.
                api.getUserRoles(account.getAccessToken(), new ConnCallback() {
                    @Override
                    public void callback(int status, HashMap<String, String> hints, JSONObject data) {
                        if (status == ConnManager.API_OK) try {
                            updateRoles(appManager, data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        task_running = false;
                        showProgress(false);
                        if (isAdded())
                            startHomeActivity();
                    }
                });
            }
        });
    }

    private Account saveAccount(JSONObject data) throws JSONException {
        JSONObject person = data.getJSONObject("person");
        Account account = new Account();
        account.setAccessToken(data.getString("apiKey"));
        account.setEmail(person.getString("email"));
        account.setUserName(person.getString("name"));
        account.setPhone(person.has("phone") ? person.getString("phone") : null);
        account.setPhoto_url(person.has("photo_url") ? person.getString("photo_url") : null);
        account.save();
        appManager.setAccount(account);
        return account;
    }

    /**
     * Stores the admin flag and user status of a getUserRoles answer.
     */
    public static void updateRoles(AppManager appManager, JSONObject roles) throws JSONException {
        JSONArray names = roles.getJSONArray("roles");
        boolean admin = false;
        for (int i = 0; i < names.length(); i++)
            admin |= "admin".equals(names.getString(i));
        appManager.setIs_user_admin(admin);
        appManager.setUser_status(roles.getInt("status"));
    }

    /**
     * Opens the home screen, handing on the region and warning of a tapped notification.
     */
    private void startHomeActivity() {
        LoginActivity activity = (LoginActivity) getActivity();
        Intent intent = new Intent(activity, HomeActivity.class);
        if (activity.getIntentRegion() != null)
            intent.putExtra("regionValue", activity.getIntentRegion());
        if (activity.getIntentWarningToken() != null)
            intent.putExtra("warningToken", activity.getIntentWarningToken());
        startActivity(intent);
        activity.finish();
    }

    private void showProgress(boolean show) {
        mLoginFormView.setAlpha(show ? 0.25f : 1);
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.sign_inBT:
                attemptLogin();
                break;
            case R.id.registerTV:
                ((LoginActivity) getActivity()).showFragment(1);
                break;
            default: break;
        }
    }
}
