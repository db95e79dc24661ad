/*
 * Tests of HomeActivity's favourite-regions list and its region picker dialog. Each test first
 * sets server state with Pedro's reports and sets the favourites preference with setRegions, then
 * signs in Lucía and reads the rows of regionsRV. Refreshes go through pullToRefresh after
 * aMinuteLater moves the screen's last sync back a minute, so the once-a-minute server sync is
 * due. The private helpers row and closePicker drive the picker dialog.
 */
package com.renlelia.app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.renlelia.app.R;
import com.renlelia.app.controller.content.home.HomeActivity;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The favourite regions with their counts, and the region picker. */
public class RegionsTest extends HomeTestBase {

    /**
     * Madrid has 2 reports and barcelona_valles has 1, so the counters read "2 nuevos" and the
     * singular "1 nuevo". After two more reports, Vallès Occidental has 3 and is listed ahead of
     * Madrid's 2.
     */
    @Test
    public void favouriteRegionsShowTheirCountsAndRefreshByPulling() throws Exception {
        report("madrid", "radar", "A-6 km 10");
        report("madrid", "control", "M-30");
        report("barcelona_valles", "control", "C-58");
        setRegions("madrid", "barcelona_valles");

        HomeActivity home = signInLucia();
        RecyclerView rows = home.findViewById(R.id.regionsRV);
        waitFor(() -> texts(rows, R.id.warningsQuantityTV).size() == 2);
        assertEquals(Arrays.asList("Madrid", "Vallès Occidental"), texts(rows, R.id.regionNameTV));
        assertEquals(Arrays.asList("2", "1"), texts(rows, R.id.warningsQuantityTV));
        assertEquals(Arrays.asList("2 nuevos", "1 nuevo"), texts(rows, R.id.newCounterTV));

        // A pull a minute later asks the server again.
        report("barcelona_valles", "radar", "C-58 km 3");
        report("barcelona_valles", "theft", "Sabadell");
        aMinuteLater(home);
        pullToRefresh(home.findViewById(R.id.regionListSRL));
        // The first name switching to Vallès Occidental is how the test knows the refreshed counts
        // arrived.
        waitFor(() -> texts(rows, R.id.regionNameTV).get(0).equals("Vallès Occidental"));
        assertEquals(Arrays.asList("3", "2"), texts(rows, R.id.warningsQuantityTV));
        assertEquals(Arrays.asList("3 nuevos", "2 nuevos"), texts(rows, R.id.newCounterTV));
    }

    /**
     * With no favourites, noRegionsTV is shown and its clickable span covers exactly
     * clickable_sentence; clicking it opens the picker.
     */
    @Test
    public void theNoRegionsSentenceOpensThePickerAndTheChoiceIsListed() throws Exception {
        report("madrid", "radar", "A-6 km 10");
        HomeActivity home = signInLucia();
        TextView noRegions = home.findViewById(R.id.noRegionsTV);
        waitFor(noRegions::isShown);
        Spanned text = (Spanned) noRegions.getText();
        ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals(home.getString(R.string.clickable_sentence), text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());
        link.onClick(noRegions);

        // A region by its checkbox, a subregion by its text once its region is expanded.
        row("Madrid").findViewById(R.id.regionCB).performClick();
        // Tapping the Barcelona title expands it; only then does its subregion appear as a row
        // that row() can find.
        row("Barcelona").findViewById(R.id.listTitle).performClick();
        row("Vallès Occidental").findViewById(R.id.expandedListItem).performClick();
        closePicker();

        assertEquals(new HashSet<>(Arrays.asList("madrid", "barcelona_valles")),
                PreferenceManager.getDefaultSharedPreferences(home).getStringSet("regions", null));
        RecyclerView rows = home.findViewById(R.id.regionsRV);
        waitFor(() -> texts(rows, R.id.warningsQuantityTV).size() == 2);
        assertFalse(noRegions.isShown());
        assertEquals(Arrays.asList("Madrid", "Vallès Occidental"), texts(rows, R.id.regionNameTV));
        // barcelona_valles has no reports, so it is listed with count "0".
        assertEquals(Arrays.asList("1", "0"), texts(rows, R.id.warningsQuantityTV));

        // The picker shows the choice again; unchecking a region drops it.
        home.showRegionSelector();
        CheckBox madrid = row("Madrid").findViewById(R.id.regionCB);
        assertTrue(madrid.isChecked());
        madrid.performClick();
        closePicker();
        waitFor(() -> texts(rows, R.id.regionNameTV).equals(Arrays.asList("Vallès Occidental")));
    }

    @Test
    public void offlineARefreshSaysSoAndKeepsTheStoredCounts() throws Exception {
        report("madrid", "radar", "A-6 km 10");
        setRegions("madrid");
        HomeActivity home = signInLucia();
        RecyclerView rows = home.findViewById(R.id.regionsRV);
        waitFor(() -> texts(rows, R.id.warningsQuantityTV).size() == 1);

        // A null active network makes the app see the device as offline.
        shadowOf(home.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        aMinuteLater(home);
        SwipeRefreshLayout swipe = home.findViewById(R.id.regionListSRL);
        pullToRefresh(swipe);
        // The offline pull shows the error_internet_disconnected dialog, stops the spinner and
        // keeps the last count "1" and the add button visible.
        assertEquals(home.getString(R.string.error_internet_disconnected),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(swipe.isRefreshing());
        assertEquals(Arrays.asList("1"), texts(rows, R.id.warningsQuantityTV));
        assertTrue(home.findViewById(R.id.fab).isShown());
    }

    /**
     * Lucía's warning is sent and recorded in AppManager as created this minute, and after the
     * pull madrid counts 2: Pedro's and hers.
     */
    @Test
    public void theUsersWarningOfThisMinuteStaysCounted() throws Exception {
        report("madrid", "control", "M-30");
        setRegions("madrid");
        HomeActivity home = signInLucia();
        RecyclerView rows = home.findViewById(R.id.regionsRV);
        waitFor(() -> texts(rows, R.id.warningsQuantityTV).equals(Arrays.asList("1")));

        luciasWarningOfThisMinute(home, "madrid", "A-6 km 10", 40.4, -3.7);

        aMinuteLater(home);
        pullToRefresh(home.findViewById(R.id.regionListSRL));
        waitFor(() -> texts(rows, R.id.warningsQuantityTV).size() == 1);
        assertEquals(Arrays.asList("2"), texts(rows, R.id.warningsQuantityTV));
    }

    /** The picker's row with this title, scrolled to. */
    private static View row(String title) {
        // The picker's ExpandableListView is the first child of the dialog's custom content
        // container.
        ExpandableListView list = (ExpandableListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.custom)).getChildAt(0);
        // Each flat position is inflated afresh to read its title: group rows carry listTitle and
        // subregion rows carry expandedListItem. A collapsed group's subregions are not positions
        // here, so looking one up fails.
        for (int i = 0; i < list.getCount(); i++) {
            View probe = list.getAdapter().getView(i, null, list);
            TextView text = probe.findViewById(probe.findViewById(R.id.listTitle) != null ? R.id.listTitle : R.id.expandedListItem);
            if (title.equals(text.getText().toString())) {
                list.setSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
                // getChildAt counts only the shown rows, so the scrolled-to position is offset by
                // the first visible one.
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        throw new AssertionError("No row " + title);
    }

    /**
     * The positive button confirms the choice; idling runs the save and the list refresh before
     * the asserts.
     */
    private static void closePicker() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
