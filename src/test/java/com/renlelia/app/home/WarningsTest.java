/*
 * Checks the home screen's warnings list for a region against warnings already reported to the
 * server: their order, the per-type tabs, the ad row, pull-to-refresh and the counters shown back
 * on the regions list, plus the local Warning query by type and region. Each scenario reports
 * warnings, sets the chosen regions, signs in and opens the first region before asserting, because
 * the list is filled from what the server holds when it opens. Waits poll the views, as the list
 * and its images fill asynchronously, and explicit idles of the main looper run the work that tab
 * selection and back navigation post.
 */
package com.renlelia.app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.renlelia.app.R;
import com.renlelia.app.controller.content.home.HomeActivity;
import com.renlelia.app.controller.content.home.WarningsListAdapter;
import com.renlelia.app.model.localDB.Warning;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** A region's warnings by type, with its ads. */
public class WarningsTest extends HomeTestBase {

    /**
     * Selects the tab at position and idles the main looper so the selection's list update runs
     * before the address texts of the warnings list are read and returned.
     */
    private static List<String> tab(HomeActivity home, int position) {
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(position).select();
        shadowOf(Looper.getMainLooper()).idle();
        return texts(home.findViewById(R.id.warningsRV), R.id.addressTV);
    }

    /**
     * True only when the view is visible and holds a bitmap exactly width pixels wide, so a
     * placeholder or another kind of drawable does not count; e.g. the 40-by-30 photo sent below
     * passes with width 40.
     */
    private static boolean shows(ImageView image, int width) {
        return image.isShown() && image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == width;
    }

    @Test
    public void aRegionShowsItsWarningsByTypeWithItsAds() throws Exception {
        report("madrid", "control", "M-30");
        report("madrid", "radar", "A-6 km 10");
        // The third report's result, as a string, identifies the warning that gets the photo, the
        // map and the comment, which is the A-2 card.
        String shot = String.valueOf(report("madrid", "control", "A-2 km 5"));
        report("madrid", "helicopter", "M-40");
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        call(cb -> conn.sendWarningPhoto(photo, shot, pedro, cb));
        call(cb -> conn.sendWarningMap(photo, shot, pedro, cb));
        call(cb -> conn.sendCommentByWarning(shot, pedro, "Sigue ahí", cb));

        setRegions("madrid");
        HomeActivity home = signInLucia();
        RecyclerView cards = openFirstRegion(home);
        assertEquals("Madrid", subtitle(home));
        waitFor(() -> texts(cards, R.id.addressTV).size() == 4);
        // Expected newest first: the four reports come back in reverse order.
        assertEquals(Arrays.asList("M-40", "A-2 km 5", "A-6 km 10", "M-30"), texts(cards, R.id.addressTV));
        // Exactly one card carries a new-counter text.
        assertEquals(Collections.singletonList("1 nuevo"), texts(cards, R.id.newCounterTV));
        // Child 1 is the A-2 card, the second newest, and both of its images must be the 40-pixel
        // bitmap sent for it.
        waitFor(() -> shows(cards.getChildAt(1).findViewById(R.id.photoIV), 40) && shows(cards.getChildAt(1).findViewById(R.id.google_mapsIV), 40));

        // The region's featured ad over the banner, and an ad row after three cards.
        waitFor(() -> shows(home.findViewById(R.id.prominentAdIV), 600));
        // Four warning cards plus one ad row make five adapter items; child 3, after three cards,
        // is the ad row and so has no address view.
        waitFor(() -> cards.getAdapter().getItemCount() == 5);
        assertNull(cards.getChildAt(3).findViewById(R.id.addressTV));

        TabLayout tabs = home.findViewById(R.id.tabs);
        // Six tabs: the first is the all-warnings tab with a text label and the last carries an
        // icon; tab 1 lists only the two control warnings, newest first.
        assertEquals(6, tabs.getTabCount());
        assertEquals("Todos", tabs.getTabAt(0).getText().toString());
        assertNotNull(tabs.getTabAt(5).getIcon());
        assertEquals(Arrays.asList("A-2 km 5", "M-30"), tab(home, 1));
        // The last tab matches none of the reported types, so its list is empty and the
        // no-warnings toast is shown.
        assertTrue(tab(home, 5).isEmpty());
        assertEquals(home.getString(R.string.text_no_warnings_type), ShadowToast.getTextOfLatestToast());

        // A pull a minute later brings a new warning.
        tab(home, 0);
        // This warning is reported after the list was loaded, so only the pull-to-refresh can
        // bring it in.
        report("madrid", "incidence", "Gran Vía");
        aMinuteLater(home);
        pullToRefresh(home.findViewById(R.id.warningsSRL));
        waitFor(() -> texts(cards, R.id.addressTV).contains("Gran Vía"));

        // Back: the regions, their warnings now seen.
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(subtitle(home));
        RecyclerView rows = home.findViewById(R.id.regionsRV);
        // Back on the regions list, the region counts all five warnings and no row shows a new
        // counter once they were seen.
        waitFor(() -> texts(rows, R.id.warningsQuantityTV).equals(Collections.singletonList("5")));
        assertTrue(texts(rows, R.id.newCounterTV).isEmpty());
    }

    @Test
    public void aSubregionShowsOnlyItsOwnWarningsUnderEachTab() throws Exception {
        // Three warnings in three different regions; only the one in the chosen subregion may
        // appear.
        report("madrid_norte", "control", "A-1 km 20");
        report("madrid", "control", "M-30");
        report("madrid_sur", "radar", "A-4 km 12");
        setRegions("madrid_norte");
        HomeActivity home = signInLucia();
        RecyclerView cards = openFirstRegion(home);
        assertEquals("Madrid Norte", subtitle(home));
        waitFor(() -> texts(cards, R.id.addressTV).equals(Collections.singletonList("A-1 km 20")));
        assertEquals(Collections.singletonList("A-1 km 20"), tab(home, 1));
        // Tab 2 stays empty although a warning of another type exists in another subregion.
        assertTrue(tab(home, 2).isEmpty());
    }

    @Test
    public void reorderingByEndingsSortsTheWarningsAcrossTheAdRow() throws Exception {
        // The oldest warning is then finished under the signed-in user's key, fetched through a
        // direct login.
        int oldest = report("madrid", "radar", "A-6 km 10");
        report("madrid", "control", "M-30");
        report("madrid", "control", "M-40");
        report("madrid", "helicopter", "A-2 km 5");
        String lucia = call(cb -> conn.login("lucia@example.com", "clave1", cb)).getString("apiKey");
        call(cb -> conn.finishWarning(String.valueOf(oldest), lucia, cb));
        setRegions("madrid");
        RecyclerView cards = openFirstRegion(signInLucia());
        // Waits for both the five adapter items and the four bound cards before reordering.
        waitFor(() -> cards.getAdapter().getItemCount() == 5 && texts(cards, R.id.addressTV).size() == 4);

        ((WarningsListAdapter) cards.getAdapter()).reorder(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("A-6 km 10", texts(cards, R.id.addressTV).get(0));
        assertEquals(5, cards.getAdapter().getItemCount());
    }

    @Test
    public void theUsersWarningOfThisMinuteInASubregionStaysListed() throws Exception {
        report("madrid", "control", "M-30");
        setRegions("madrid");
        HomeActivity home = signInLucia();
        // Adds the signed-in user's own warning of the current minute in a subregion that is not
        // among the chosen regions.
        luciasWarningOfThisMinute(home, "madrid_norte", "A-1 km 20", 40.5, -3.6);

        RecyclerView cards = openFirstRegion(home);
        // Waits for a completed sync, after which the list must hold both the region's warning and
        // the user's own.
        waitFor(() -> lastSync(home) != null);
        assertEquals(2, texts(cards, R.id.addressTV).size());
    }

    /** A stored warning of no region is listed in every region, but only under its own type. */
    @Test
    public void aTypeKeepsToItsOwnWarningsWhenSomeHaveNoRegion() {
        // The control warning has a null region; the radar belongs to madrid.
        Warning control = stored(1, 0, null);
        Warning radar = stored(2, 1, "madrid");
        // Querying type 1 for madrid must return only the radar, not the region-less control,
        // while querying type 0 returns the region-less control.
        assertEquals(Collections.singletonList(radar), Warning.getAllWarningsByTypeAndRegion(1, "madrid"));
        assertEquals(Collections.singletonList(control), Warning.getAllWarningsByTypeAndRegion(0, "madrid"));
    }

    /**
     * Builds a Warning with the given token, type and region and saves it into the local database
     * that the query reads.
     */
    private static Warning stored(int token, int type, String region) {
        Warning warning = new Warning();
        warning.setWarningToken(token);
        warning.setType(type);
        warning.setRegion(region);
        warning.save();
        return warning;
    }
}
