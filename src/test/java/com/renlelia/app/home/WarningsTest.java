package com.renlelia.app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.renlelia.app.R;
import com.renlelia.app.controller.content.home.HomeActivity;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Issue 3, job 3: a region's warnings by type, with its ads. */
public class WarningsTest extends HomeTestBase {

    private HomeActivity openRegion(String region) {
        setRegions(region);
        HomeActivity home = signInLucia();
        RecyclerView rows = home.findViewById(R.id.regionsRV);
        waitFor(() -> texts(rows, R.id.warningsQuantityTV).size() == 1);
        rows.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    @Test
    public void aRegionShowsItsWarningsByTypeWithItsAds() throws Exception {
        report("madrid", "control", "M-30");
        report("madrid", "radar", "A-6 km 10");
        int commented = report("madrid", "control", "A-2 km 5");
        report("madrid", "helicopter", "M-40");
        call(cb -> conn.sendCommentByWarning(String.valueOf(commented), pedro, "Sigue ahí", cb));

        HomeActivity home = openRegion("madrid");
        assertEquals("Madrid", subtitle(home));
        RecyclerView cards = home.findViewById(R.id.warningsRV);
        waitFor(() -> texts(cards, R.id.addressTV).size() == 4);
        assertEquals(Arrays.asList("M-40", "A-2 km 5", "A-6 km 10", "M-30"), texts(cards, R.id.addressTV));
        assertEquals(Collections.singletonList("1 nuevo"), texts(cards, R.id.newCounterTV));

        // The region's featured ad over the banner, and an ad row after three cards.
        ImageView featured = home.findViewById(R.id.prominentAdIV);
        waitFor(() -> featured.isShown() && featured.getDrawable() != null);
        waitFor(() -> cards.getAdapter().getItemCount() == 5);
        assertNull(cards.getChildAt(3).findViewById(R.id.addressTV));

        TabLayout tabs = home.findViewById(R.id.tabs);
        assertEquals(6, tabs.getTabCount());
        assertEquals("Todos", tabs.getTabAt(0).getText().toString());
        assertNotNull(tabs.getTabAt(5).getIcon());
        tabs.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("A-2 km 5", "M-30"), texts(cards, R.id.addressTV));
        tabs.getTabAt(5).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, texts(cards, R.id.addressTV).size());
        assertEquals(home.getString(R.string.text_no_warnings_type), ShadowToast.getTextOfLatestToast());

        // A pull a minute later brings a new warning.
        tabs.getTabAt(0).select();
        report("madrid", "incidence", "Gran Vía");
        aMinuteLater(shownScreen(home));
        pullToRefresh(home.findViewById(R.id.warningsSRL));
        waitFor(() -> texts(cards, R.id.addressTV).contains("Gran Vía"));

        // Back: the regions, their warnings now seen.
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(subtitle(home));
        RecyclerView rows = home.findViewById(R.id.regionsRV);
        waitFor(() -> texts(rows, R.id.warningsQuantityTV).equals(Collections.singletonList("5")));
        assertTrue(texts(rows, R.id.newCounterTV).isEmpty());
    }

    @Test
    public void aSubregionShowsOnlyItsOwnWarningsUnderEachTab() throws Exception {
        report("madrid_norte", "control", "A-1 km 20");
        report("madrid", "control", "M-30");
        report("madrid_sur", "radar", "A-4 km 12");

        HomeActivity home = openRegion("madrid_norte");
        assertEquals("Madrid Norte", subtitle(home));
        RecyclerView cards = home.findViewById(R.id.warningsRV);
        waitFor(() -> texts(cards, R.id.addressTV).equals(Collections.singletonList("A-1 km 20")));
        TabLayout tabs = home.findViewById(R.id.tabs);
        tabs.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("A-1 km 20"), texts(cards, R.id.addressTV));
        tabs.getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(cards, R.id.addressTV).isEmpty());
    }
}
