package com.renlelia.app.cards;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.renlelia.app.AppTestBase;
import com.renlelia.app.R;
import com.renlelia.app.controller._library.httpConnection.ConnManager;
import com.renlelia.app.controller.content.home.HomeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Warnings posted by another account through ConnManager, and a user who opens their region on
 * the home screen and works the cards' menus. A tall screen shows every card of a test at once.
 */
@Config(qualifiers = "h2000dp")
public abstract class CardsTestBase extends AppTestBase {

    protected static final String REGION = "madrid";
    protected static final String ADMIN = "admin@renlelia.test";

    protected static ConnManager conn() {
        return new ConnManager(RuntimeEnvironment.getApplication());
    }

    /**
     * Posts a warning in REGION with its map and, when asked, a photo and an audio clip, as the
     * new-warning screen does; returns its id.
     */
    protected static String postWarning(String apiKey, String description, boolean photo, boolean audio) throws Exception {
        String id = String.valueOf(call(cb -> conn().sendWarning(apiKey, REGION, "radar", "Calle de Alcalá 1", 40.42, -3.70, description, cb)).getInt("id"));
        call(cb -> conn().sendWarningMap(Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888), id, apiKey, cb));
        if (photo)
            call(cb -> conn().sendWarningPhoto(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), id, apiKey, cb));
        if (audio) {
            File clip = File.createTempFile("clip", ".m4a");
            try (FileOutputStream out = new FileOutputStream(clip)) {
                out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'M', '4', 'A', ' '});
            }
            call(cb -> conn().sendWarningAudio(clip.getAbsolutePath(), id, apiKey, cb));
        }
        return id;
    }

    /** A new user, Lucía, opens REGION. */
    protected static HomeActivity newUserOpensRegion(int cards) {
        register("Lucía", "lucia@example.com", "clave1");
        return openRegion("lucia@example.com", "clave1", cards);
    }

    /** Signs in through the login screen and opens REGION from the home screen's regions list. */
    protected static HomeActivity openRegion(String email, String password, int cards) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putStringSet("regions", Collections.singleton(REGION)).commit();
        HomeActivity home = signIn(email, password);
        while (shadowOf(home).getNextStartedActivity() != null)
            ;   // the home screen's own start
        RecyclerView regions = home.findViewById(R.id.regionsRV);
        waitFor(() -> regions.getChildCount() > 0);
        regions.getChildAt(0).performClick();
        waitFor(() -> cards(home).getChildCount() == cards);
        return home;
    }

    protected static RecyclerView cards(HomeActivity home) {
        return home.findViewById(R.id.warningsRV);
    }

    protected static View card(HomeActivity home, int position) {
        return cards(home).getChildAt(position);
    }

    /** The items of the popup menu shown last (the newest window with a list). */
    protected static ListView popup() throws Exception {
        Field views = WindowManagerGlobal.class.getDeclaredField("mViews");
        views.setAccessible(true);
        List<?> roots = (List<?>) views.get(WindowManagerGlobal.getInstance());
        for (int i = roots.size() - 1; i >= 0; i--) {
            ListView list = find((View) roots.get(i));
            if (list != null)
                return list;
        }
        throw new AssertionError("No popup menu shown");
    }

    protected static List<String> popupTitles() throws Exception {
        ListView list = popup();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(list.getAdapter().getItem(i).toString());
        return titles;
    }

    /** Opens the menu from the given view and taps the item with that title. */
    protected static void choose(View menuButton, int title) throws Exception {
        menuButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = popup();
        String text = menuButton.getContext().getString(title);
        int i = popupTitles().indexOf(text);
        if (i < 0)
            throw new AssertionError(text + " not in " + popupTitles());
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** In the dialog shown last, checks the item at that index (if not -1) and taps its positive button. */
    protected static void pick(int item) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (item >= 0)
            dialog.getListView().performItemClick(null, item, item);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static boolean toasted(HomeActivity home, int message) {
        return home.getString(message).equals(ShadowToast.getTextOfLatestToast());
    }

    /** True when the dialog shown last is showing with that message. */
    protected static boolean dialogSays(String message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return text != null && message.equals(text.getText().toString());
    }

    /** The card whose description is that text. */
    protected static View cardOf(HomeActivity home, String description) {
        RecyclerView list = cards(home);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.descriptionTV);
            if (text != null && description.equals(text.getText().toString()))
                return list.getChildAt(i);
        }
        throw new AssertionError("No card says " + description);
    }

    private static ListView find(View view) {
        if (view instanceof ListView)
            return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }
}
