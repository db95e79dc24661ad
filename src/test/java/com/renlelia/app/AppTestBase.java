package com.renlelia.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.renlelia.app.controller._library.httpConnection.ConnCallback;
import com.renlelia.app.controller._library.httpConnection.ConnManager;
import com.renlelia.app.controller._library.httpConnection.ConnSingleton;
import com.renlelia.app.controller.app.AppManager;
import com.renlelia.app.controller.content.home.HomeActivity;
import com.renlelia.app.controller.content.login.LoginActivity;
import com.renlelia.server.StandInServer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the app's tests: the stand-in server, reset for each test, and helpers that wait for
 * its answers on the main looper and sign a user in through the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    // Set before any ConnManager is built: its base address is read once, when it is loaded.
    protected static final StandInServer server = StandInServer.install();

    @Before
    public void setUpServer() throws Exception {
        server.reset();
        // Process-wide singletons outlive Robolectric's fresh application of each test.
        setStatic(AppManager.class, "appManager", null);
        setStatic(ConnSingleton.class, "mInstance", null);
        // FileProvider keeps its roots per authority for the process, while each test gets its
        // own external storage directory.
        ((Map<?, ?>) getStatic(FileProvider.class, "sCache")).clear();
    }

    /** Requests still under way are dropped, so their answers cannot reach the next test. */
    @After
    public void dropRequests() throws Exception {
        ConnSingleton connSingleton = (ConnSingleton) getStatic(ConnSingleton.class, "mInstance");
        if (connSingleton != null) {
            RequestQueue queue = (RequestQueue) get(connSingleton, "mRequestQueue");
            queue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
            queue.stop();
        }
    }

    /** Runs the main looper until the condition holds; server answers are delivered there. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Timed out waiting for the app");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Image downloads (AsyncTask.execute) run one after another: once a later task has ended, so have they. */
    protected static void afterPhotoDownloads() {
        AtomicBoolean done = new AtomicBoolean();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                return null;
            }

            @Override
            protected void onPostExecute(Void none) {
                done.set(true);
            }
        }.execute();
        waitFor(done::get);
    }

    /** Runs one ConnManager call, waits for its answer and returns it; it must succeed. */
    protected static JSONObject call(Consumer<ConnCallback> request) {
        AtomicReference<Object[]> answer = new AtomicReference<>();
        request.accept(new ConnCallback() {
            @Override
            public void callback(int status, HashMap<String, String> params, JSONObject data) {
                answer.set(new Object[]{status, data});
            }
        });
        waitFor(() -> answer.get() != null);
        assertEquals("server answer " + answer.get()[1], ConnManager.API_OK, answer.get()[0]);
        return (JSONObject) answer.get()[1];
    }

    /** Registers an account on the server through the app's ConnManager. */
    protected static void register(String name, String email, String password) {
        call(cb -> new ConnManager(RuntimeEnvironment.getApplication()).createAccount(name, email, "", password, cb));
    }

    /** Registers an account with the password "clave1" and signs it in on another device; its apiKey. */
    protected static String apiKey(String name, String email) throws Exception {
        register(name, email, "clave1");
        return call(cb -> new ConnManager(RuntimeEnvironment.getApplication()).login(email, "clave1", cb)).getString("apiKey");
    }

    /** Signs in through the login screen and returns the home screen it opens. */
    protected static HomeActivity signIn(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) login.findViewById(R.id.emailET)).setText(email);
        ((EditText) login.findViewById(R.id.passwordET)).setText(password);
        login.findViewById(R.id.sign_inBT).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return startActivity(HomeActivity.class, shadowOf(login).peekNextStartedActivity());
    }

    protected static <T extends Activity> T startActivity(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    protected static boolean isShown(View view) {
        return view != null && view.isShown();
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static Object get(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }
}
