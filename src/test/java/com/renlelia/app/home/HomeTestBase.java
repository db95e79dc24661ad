package com.renlelia.app.home;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.renlelia.app.AppTestBase;
import com.renlelia.app.R;
import com.renlelia.app.controller._library.httpConnection.ConnManager;
import com.renlelia.app.controller.app.AppManager;
import com.renlelia.app.controller.content.home.HomeActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Pedro reports warnings through the app's ConnManager; Lucía signs in to see them. */
@Config(qualifiers = "w480dp-h1600dp")
public abstract class HomeTestBase extends AppTestBase {

    protected ConnManager conn;
    protected String pedro;

    @Before
    public void setUpAccounts() throws Exception {
        conn = new ConnManager(RuntimeEnvironment.getApplication());
        pedro = apiKey("Pedro", "pedro@example.com");
        register("Lucía", "lucia@example.com", "clave1");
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

    /** Taps the only favourite region once counted; its warnings list. */
    protected static RecyclerView openFirstRegion(HomeActivity home) {
        RecyclerView rows = home.findViewById(R.id.regionsRV);
        waitFor(() -> texts(rows, R.id.warningsQuantityTV).size() == 1);
        rows.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return home.findViewById(R.id.warningsRV);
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
        CharSequence subtitle = ((Toolbar) home.findViewById(R.id.toolbar)).getSubtitle();
        return subtitle == null ? null : subtitle.toString();
    }

    /** A pull ends with the spinner shown and the screen's listener called. */
    protected static void pullToRefresh(SwipeRefreshLayout swipe) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lucía sends a warning this minute; the app records it as the new-warning screen does. */
    protected void luciasWarningOfThisMinute(HomeActivity home, String region, String address, double latitude, double longitude) throws Exception {
        String lucia = call(cb -> conn.login("lucia@example.com", "clave1", cb)).getString("apiKey");
        int id = call(cb -> conn.sendWarning(lucia, region, "radar", address, latitude, longitude, "", cb)).getInt("id");
        AppManager manager = AppManager.getInstance(home);
        manager.setLast_created_warning_id(id);
        manager.setLast_warning_created_calendar(Calendar.getInstance());
        manager.setLast_created_notification_warning_id(id);
        manager.setLast_created_warning_region(region);
    }

    /** Lets a minute pass for the shown screen's once-a-minute server sync. */
    protected static void aMinuteLater(HomeActivity home) throws Exception {
        lastSync(home).add(Calendar.MINUTE, -1);
    }

    /** When the shown screen last ended its server sync; null before the first. */
    protected static Calendar lastSync(HomeActivity home) {
        Fragment screen = home.getSupportFragmentManager().findFragmentById(R.id.container);
        try {
            return (Calendar) get(screen, "lastWarningsUpdateFromServer");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
