/*
 * Exercises a warning's comments screen against the server. Accounts, warnings and comments are
 * set up through the API helpers of PeopleTestBase, and the screen is opened from the comment link
 * of a card in Madrid's list. Rows are read straight from the ListView adapter. shown() tells
 * other authors' comments by the bubble's ALIGN_PARENT_RIGHT rule and prefixes them with the
 * author name. The screen asks the server at most once a minute, so refreshes are forced by
 * reflection: the stored time of the last update is moved back a minute, and the pull listener is
 * called directly.
 */
package com.renlelia.app.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.renlelia.app.R;
import com.renlelia.app.controller.app.AppManager;
import com.renlelia.app.controller.content.comments.CommentsActivity;
import com.renlelia.app.controller.content.home.HomeActivity;
import com.renlelia.app.model.localDB.Comment;
import com.renlelia.app.model.localDB.Warning;

import java.lang.reflect.Field;
import java.util.Calendar;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class CommentsTest extends PeopleTestBase {

    /** The comments of the first warning on the home screen's list of Madrid, through its card. */
    private static CommentsActivity openComments(HomeActivity home) {
        // Scans the cards from the first and stops at the first one with a comment link, so the
        // screen opened belongs to that card's warning.
        RecyclerView list = openMadrid(home);
        View comments = null;
        for (int i = 0; comments == null; i++)
            comments = list.getChildAt(i).findViewById(R.id.commentLL);
        click(comments);
        return startActivity(CommentsActivity.class, shadowOf(home).getNextStartedActivity());
    }

    private static void write(CommentsActivity comments, String text) {
        ((EditText) comments.findViewById(R.id.messageEdit)).setText(text);
        click(comments.findViewById(R.id.chatSendButton));
    }

    private static int rows(CommentsActivity comments) {
        ListView list = comments.findViewById(R.id.messagesContainer);
        // A missing adapter counts as zero rows, so waitFor can poll before the first load.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    private static View row(CommentsActivity comments, int position) {
        ListView list = comments.findViewById(R.id.messagesContainer);
        // Builds a fresh row with no convertView on each call, so it reflects the adapter's
        // current data rather than what the ListView has laid out.
        return list.getAdapter().getView(position, null, list);
    }

    /** The row's text, with its author's name when the bubble sits on the other side (the right). */
    private static String shown(CommentsActivity comments, int position) {
        View row = row(comments, position);
        String text = ((TextView) row.findViewById(R.id.txtMessage)).getText().toString();
        RelativeLayout.LayoutParams bubble = (RelativeLayout.LayoutParams) row.findViewById(R.id.content).getLayoutParams();
        // A rule entry of 0 means the rule is unset: the bubble sits on the left and the text
        // comes back alone. Otherwise the author and the text are joined, as in "Bea: Visto".
        if (bubble.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] == 0)
            return text;
        return ((TextView) row.findViewById(R.id.authorTV)).getText() + ": " + text;
    }

    /** A minute passes, then the user pulls the list down: the screen asks the server once a minute. */
    private static void refreshAMinuteLater(CommentsActivity comments) throws Exception {
        // Moving the stored Calendar back one minute makes the screen's once-a-minute check treat
        // the last update as old enough.
        Field last = CommentsActivity.class.getDeclaredField("lastCommentsUpdateFromServer");
        last.setAccessible(true);
        ((Calendar) last.get(comments)).add(Calendar.MINUTE, -1);
        SwipeRefreshLayout pulled = comments.findViewById(R.id.commentsListSRL);
        // Set first, as a real pull would, so a test can later check that the screen turned it
        // off.
        pulled.setRefreshing(true);
        // mListener is private, so the listener the screen registered is read by reflection and
        // called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pulled)).onRefresh();
    }

    private static JSONArray serverComments(int warning, String apiKey) throws Exception {
        return call(cb -> api().getCommentsByWarningId(String.valueOf(warning), apiKey, cb)).getJSONArray("comments");
    }

    @Test
    public void writeTwoCommentsThenSeeAnotherAccountsOnTheOtherSideAfterARefresh() throws Exception {
        String bea = apiKey("Bea", "bea@x.test");
        register("Ana", "ana@x.test", "clave1");
        HomeActivity home = signIn("ana@x.test", "clave1");
        int warning = postWarning(AppManager.getInstance(home).getAccount().getAccessToken());
        CommentsActivity comments = openComments(home);
        waitFor(() -> isShown(comments.findViewById(R.id.noCommentsTV)));

        // A blank message is dropped with no toast and no row.
        write(comments, "   ");
        assertNull(ShadowToast.getLatestToast());
        write(comments, "Primero");
        waitFor(() -> rows(comments) == 1);
        write(comments, "¿Qué tal, señor?");
        waitFor(() -> rows(comments) == 2);
        assertEquals("Primero", shown(comments, 0));
        assertEquals("¿Qué tal, señor?", shown(comments, 1));
        // The input is cleared after a successful send.
        assertEquals("", ((EditText) comments.findViewById(R.id.messageEdit)).getText().toString());

        // Bea's comment goes straight to the server, so only the refresh can bring it onto the
        // screen.
        call(cb -> api().sendCommentByWarning(String.valueOf(warning), bea, "Visto", cb));
        refreshAMinuteLater(comments);
        waitFor(() -> rows(comments) == 3);
        // The server's copies replace the local ones: the accents came back escaped.
        assertEquals("¿Qué tal, señor?", shown(comments, 1));
        assertEquals("Bea: Visto", shown(comments, 2));
        // The refresh also updates the stored warning's comment counter to the server's count.
        assertEquals(3, Warning.getWarningByWarningtoken(warning).getComments_counter());
        assertEquals(3, serverComments(warning, bea).length());
    }

    @Test
    public void theAdminDeletesACommentAndActsOnItsAuthor() throws Exception {
        String bea = apiKey("Bea", "bea@x.test");
        call(cb -> api().sendProfilePhoto(picture(64, 64, Color.BLUE), bea, cb));
        int warning = postWarning(bea);
        int first = call(cb -> api().sendCommentByWarning(String.valueOf(warning), bea, "Uno", cb)).getJSONObject("comment").getInt("id");
        call(cb -> api().sendCommentByWarning(String.valueOf(warning), bea, "Dos", cb));
        CommentsActivity comments = openComments(signIn("admin@renlelia.test", "admin1234"));
        waitFor(() -> rows(comments) == 2);
        String photo = Comment.getAllComments().get(0).getAuthorPhotoUrl();
        // Waits until the second row exists and the author's photo is in the bitmap cache, so the
        // rows render with the photo.
        waitFor(() -> row(comments, 1) != null && AppManager.getInstance(comments).getBitmapFromCache(photo) != null);

        View delete = row(comments, 0).findViewById(R.id.delete_commentIB);
        // The admin sees the delete button on another account's comment.
        assertEquals(View.VISIBLE, delete.getVisibility());
        click(delete);
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        waitFor(() -> rows(comments) == 1);
        assertEquals("Bea: Dos", shown(comments, 0));
        assertFalse(Comment.existsCommentByID(first));
        assertEquals(1, serverComments(warning, bea).length());

        // The author's photo opens the admin menu: make her read-only, then delete her photo.
        click(row(comments, 0).findViewById(R.id.authorPhotoCIV));
        // Item 0 of the author menu changes her status. In the following dialog, item 1 is the
        // choice that getUserRoles later reports as status 1.
        clickPopupItem(0);
        dialog().getListView().performItemClick(null, 1, 1);
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        waitFor(() -> dialogMessage().startsWith(comments.getString(R.string.api_change_warning_author_status_ok)));
        assertEquals(1, call(cb -> api().getUserRoles(bea, cb)).getInt("status"));

        click(row(comments, 0).findViewById(R.id.authorPhotoCIV));
        // Item 1 of the same menu deletes the author's photo; afterwards both the local comment
        // and the server's profile lack a photo URL.
        clickPopupItem(1);
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        waitFor(() -> dialogMessage().equals(comments.getString(R.string.api_delete_warning_author_photo_ok)));
        assertNull(Comment.getAllComments().get(0).getAuthorPhotoUrl());
        assertFalse(call(cb -> api().getPerson(bea, cb)).has("photo_url"));
    }

    /** Clicks an item of the popup menu on screen. */
    private static void clickPopupItem(int position) {
        // Descends through first children of the popup's content until it reaches the ListView
        // holding the menu items.
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        while (!(menu instanceof ListView))
            menu = ((ViewGroup) menu).getChildAt(0);
        ((ListView) menu).performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aReadOnlyUserCannotWrite() throws Exception {
        register("Ana", "ana@x.test", "clave1");
        HomeActivity home = signIn("ana@x.test", "clave1");
        int warning = postWarning(AppManager.getInstance(home).getAccount().getAccessToken());
        CommentsActivity comments = openComments(home);

        // The admin makes her read-only meanwhile: the server refuses her comment.
        String admin = call(cb -> api().login("admin@renlelia.test", "admin1234", cb)).getString("apiKey");
        // The status change is made through the warning, whose author is Ana, so she becomes
        // read-only.
        call(cb -> api().changeAuthorStatusByWarning(String.valueOf(warning), admin, 1, cb));
        write(comments, "Hola");
        waitFor(() -> comments.getString(R.string.api_new_comment_auth_failure).equals(ShadowToast.getTextOfLatestToast()));
        // The refused comment is not added to the list.
        assertEquals(0, rows(comments));

        // The next time the app starts it knows, and the send button only explains.
        HomeActivity again = startActivity(HomeActivity.class, new Intent(home, HomeActivity.class));
        // A new home screen fetches the user's status; waiting for 1 confirms that the app has
        // learned of it.
        waitFor(() -> AppManager.getInstance(again).getUser_status() == 1);
        CommentsActivity readOnly = openComments(again);
        write(readOnly, "Hola otra vez");
        // Now the send button only shows the read-only dialog, and the server still holds no
        // comments.
        assertEquals(readOnly.getString(R.string.error_status_readOnly), dialogMessage());
        assertEquals(0, serverComments(warning, admin).length());
    }

    @Test
    public void aRefreshDropsCommentsTheServerDeletedAndOfflineShowsTheStoredOnes() throws Exception {
        String bea = apiKey("Bea", "bea@x.test");
        int warning = postWarning(bea);
        int first = call(cb -> api().sendCommentByWarning(String.valueOf(warning), bea, "Uno", cb)).getJSONObject("comment").getInt("id");
        call(cb -> api().sendCommentByWarning(String.valueOf(warning), bea, "Dos", cb));
        register("Ana", "ana@x.test", "clave1");
        CommentsActivity comments = openComments(signIn("ana@x.test", "clave1"));
        waitFor(() -> rows(comments) == 2);

        String admin = call(cb -> api().login("admin@renlelia.test", "admin1234", cb)).getString("apiKey");
        // Deleted on the server only; the next refresh must drop the local copy as well.
        call(cb -> api().deleteComment(String.valueOf(first), admin, cb));
        refreshAMinuteLater(comments);
        waitFor(() -> rows(comments) == 1);
        assertEquals("Bea: Dos", shown(comments, 0));
        assertFalse(Comment.existsCommentByID(first));

        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // No active network: the refresh reports the disconnection, keeps the stored rows and
        // stops the refresh spinner.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        refreshAMinuteLater(comments);
        assertEquals(comments.getString(R.string.error_internet_disconnected), dialogMessage());
        assertEquals("Bea: Dos", shown(comments, 0));
        assertFalse(((SwipeRefreshLayout) comments.findViewById(R.id.commentsListSRL)).isRefreshing());

        // Offline, the comments of a warning no longer stored: there are none to show.
        CommentsActivity gone = startActivity(CommentsActivity.class, new Intent(comments, CommentsActivity.class).putExtra("warningToken", warning + 1));
        assertTrue(isShown(gone.findViewById(R.id.noCommentsTV)));
    }

    @Test
    public void aDeletionConfirmedAfterAnotherEndedDeletesTheChosenComment() throws Exception {
        String bea = apiKey("Bea", "bea@x.test");
        int warning = postWarning(bea);
        for (String text : new String[]{"Uno", "Dos", "Tres"})
            call(cb -> api().sendCommentByWarning(String.valueOf(warning), bea, text, cb));
        CommentsActivity comments = openComments(signIn("admin@renlelia.test", "admin1234"));
        waitFor(() -> rows(comments) == 3);

        // "Uno" is deleted; "Dos", on screen meanwhile, is confirmed once "Uno" is gone.
        View dos = row(comments, 1);
        click(row(comments, 0).findViewById(R.id.delete_commentIB));
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        click(dos.findViewById(R.id.delete_commentIB));
        AlertDialog confirm = dialog();
        waitFor(() -> rows(comments) == 2);
        click(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
        waitFor(() -> rows(comments) == 1);
        assertEquals("Bea: Tres", shown(comments, 0));
        assertEquals(1, serverComments(warning, bea).length());
    }

    @Test
    public void aRowReusedWhileAPhotoDownloadsKeepsItsOwnAuthorsPhoto() throws Exception {
        String bea = apiKey("Bea", "bea@x.test");
        call(cb -> api().sendProfilePhoto(picture(64, 64, Color.BLUE), bea, cb));
        int warning = postWarning(bea);
        call(cb -> api().sendCommentByWarning(String.valueOf(warning), bea, "Uno", cb));
        String carl = apiKey("Carl", "carl@x.test");
        call(cb -> api().sendCommentByWarning(String.valueOf(warning), carl, "Dos", cb));
        register("Ana", "ana@x.test", "clave1");
        CommentsActivity comments = openComments(signIn("ana@x.test", "clave1"));
        waitFor(() -> rows(comments) == 2);
        afterPhotoDownloads();

        // Bea's row starts her photo's download and is reused for Carl's comment (no photo) at once.
        AppManager.getInstance(comments).removeBitmapFromCache(Comment.getAllComments().get(0).getAuthorPhotoUrl());
        ListView list = comments.findViewById(R.id.messagesContainer);
        // The same view goes straight back as convertView for Carl's row. His drawable, captured
        // at once, must still be in place after the downloads finish, so Bea's late photo does not
        // land in the reused row.
        View reused = list.getAdapter().getView(0, null, list);
        ImageView photo = list.getAdapter().getView(1, reused, list).findViewById(R.id.authorPhotoCIV);
        Drawable carls = photo.getDrawable();
        afterPhotoDownloads();
        assertSame(carls, photo.getDrawable());
    }
}
