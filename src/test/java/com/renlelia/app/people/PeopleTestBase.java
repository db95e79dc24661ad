/*
 * Helpers shared by the people tests. The static methods post warnings straight through the API
 * client and open the Madrid warnings list on the home screen, laying it out at a fixed size so
 * its rows exist. They also read the newest dialog, click views and then drain the main looper,
 * and build solid-colour bitmaps and their JPEG bytes for fake photo picks.
 */
package com.renlelia.app.people;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.renlelia.app.AppTestBase;
import com.renlelia.app.R;
import com.renlelia.app.controller._library.httpConnection.ConnManager;
import com.renlelia.app.controller.content.home.HomeActivity;

import java.io.ByteArrayOutputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Server calls made by other users, and the few screen gestures the profile and comments tests share. */
abstract class PeopleTestBase extends AppTestBase {

    static ConnManager api() {
        return new ConnManager(RuntimeEnvironment.getApplication());
    }

    static int postWarning(String apiKey) throws Exception {
        // Posts a radar warning in madrid through a fresh client and returns the id field of the
        // JSON reply.
        return call(cb -> api().sendWarning(apiKey, "madrid", "radar", "Calle Mayor 1", 40.41, -3.70, "", cb)).getInt("id");
    }

    /** The home screen's warnings of Madrid, as a tap on that region's row shows them, laid out. */
    static RecyclerView openMadrid(HomeActivity home) {
        home.onRegionsListInteraction("madrid");
        // The list only counts as ready once its adapter holds at least one row, so a warning must
        // be posted in madrid before this is called.
        waitFor(() -> {
            RecyclerView list = home.findViewById(R.id.warningsRV);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
        });
        return layout(home.findViewById(R.id.warningsRV));
    }

    static RecyclerView layout(RecyclerView list) {
        // Runs pending main-looper work first. Then a fixed 1080 by 1920 measure and layout makes
        // the RecyclerView create child views, so getChildAt finds rows.
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    static AlertDialog dialog() {
        // Casts whatever ShadowDialog saw last, so it must be an AndroidX AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The message of the dialog on screen, or "" for one without. */
    static String dialogMessage() {
        TextView message = dialog().findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    static void click(View view) {
        view.performClick();
        // Idling afterwards runs the work the click posted to the main thread before the test
        // checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Bitmap picture(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 90 JPEG bytes, used as the content behind fake camera and gallery Uris.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
