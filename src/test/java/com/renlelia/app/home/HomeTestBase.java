package com.renlelia.app.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.renlelia.app.AppTestBase;
import com.renlelia.app.R;
import com.renlelia.app.controller._library.httpConnection.ConnCallback;
import com.renlelia.app.controller._library.httpConnection.ConnManager;
import com.renlelia.app.controller.content.home.HomeActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Home screen tests: another account (Pedro) reports warnings through the app's ConnManager, and
 * a plain user (Lucía) signs in to see them.
 */
@Config(qualifiers = "w480dp-h1600dp")
public abstract class HomeTestBase extends AppTestBase {

    protected ConnManager conn;
    protected String pedro;

    @Before
    public void setUpAccounts() throws Exception {
        conn = new ConnManager(RuntimeEnvironment.getApplication());
        register("Pedro", "pedro@example.com", "clave1");
        register("Lucía", "lucia@example.com", "clave1");
        pedro = call(cb -> conn.login("pedro@example.com", "clave1", cb)).getString("apiKey");
    }

    /** The answer of one ConnManager call; the status must be 0. */
    protected static JSONObject call(Consumer<ConnCallback> request) {
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        int[] status = {-1};
        request.accept(new ConnCallback() {
            @Override
            public void callback(int code, HashMap<String, String> params, JSONObject data) {
                status[0] = code;
                answer.set(data);
            }
        });
        waitFor(() -> status[0] != -1);
        assertEquals(0, status[0]);
        return answer.get();
    }

    /** Pedro reports a warning ("control", "radar", ...) in a region or subregion; its id. */
    protected int report(String region, String type, String address) throws Exception {
        return call(cb -> conn.sendWarning(pedro, region, type, address, 40.4, -3.7, "", cb)).getInt("id");
    }

    protected static void setRegions(String... regions) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putStringSet("regions", new HashSet<>(Arrays.asList(regions))).commit();
    }

    protected static HomeActivity signInLucia() {
        return signIn("lucia@example.com", "clave1");
    }

    /** The texts of the view with this id in each shown row of a list. */
    protected static List<String> texts(ViewGroup list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(id);
            if (text != null && text.isShown())
                texts.add(text.getText().toString());
        }
        return texts;
    }

    protected static String subtitle(HomeActivity home) {
        CharSequence subtitle = ((androidx.appcompat.widget.Toolbar) home.findViewById(R.id.toolbar)).getSubtitle();
        return subtitle == null ? null : subtitle.toString();
    }

    /** Pulls the list down: the widget shows its spinner and calls the screen's listener. */
    protected static void pullToRefresh(SwipeRefreshLayout swipe) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets a minute pass for a screen's once-a-minute server sync. */
    protected static void aMinuteLater(Fragment screen) throws Exception {
        Field field = screen.getClass().getDeclaredField("lastWarningsUpdateFromServer");
        field.setAccessible(true);
        Calendar last = (Calendar) field.get(screen);
        if (last != null)
            last.add(Calendar.MINUTE, -1);
    }

    protected static Fragment shownScreen(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected static boolean hasView(View root, int id) {
        return root.findViewById(id) != null && root.findViewById(id).isShown();
    }
}
