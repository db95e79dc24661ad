/*
 * Drives LoginActivity under Robolectric through its flows: the first screen, signing in with the
 * stored account and its roles, refused input, registration through the terms dialog, and
 * destroying the screen while a registration request is running. Server answers arrive
 * asynchronously, so results are awaited through toasts or polls, and the main looper is idled
 * after clicks that post view changes. Signing in and account creation share server and AppManager
 * state, which later assertions in the same test read back.
 */
package com.renlelia.app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.renlelia.app.AppTestBase;
import com.renlelia.app.R;
import com.renlelia.app.controller._library.httpConnection.ConnManager;
import com.renlelia.app.controller._library.util.CustomScrollView;
import com.renlelia.app.controller.app.AppManager;
import com.renlelia.app.controller.content.home.HomeActivity;
import com.renlelia.app.controller.content.login.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

    /**
     * setup() runs the activity through create, start and resume; the idle then runs anything it
     * posted, so a redirect shows up as the next started activity.
     */
    private LoginActivity openLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return login;
    }

    /**
     * Sets a field's text by view id; the cast assumes the id names an EditText.
     */
    private void fill(LoginActivity login, int id, String text) {
        ((EditText) login.findViewById(id)).setText(text);
    }

    @Test
    public void startShowsTheLoginScreen() {
        LoginActivity login = openLogin();
        Toolbar toolbar = login.findViewById(R.id.toolbar);
        assertEquals(login.getString(R.string.title_login), toolbar.getSubtitle().toString());
        assertTrue(login.findViewById(R.id.sign_inBT).isShown());
        // With no stored account the screen stays put and starts nothing.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void signInStoresTheAccountWithItsRolesAndOpensHome() {
        HomeActivity home = signIn("admin@renlelia.test", "admin1234");
        AppManager appManager = AppManager.getInstance(RuntimeEnvironment.getApplication());
        // Signing in as the admin stores the account name, the admin role and status 0 in
        // AppManager.
        assertEquals("Administrador", appManager.getAccount().getUserName());
        assertTrue(appManager.is_user_admin());
        assertEquals(0, appManager.getUser_status());
        assertNotNull(home);

        // The next start goes straight on to the home screen.
        LoginActivity again = openLogin();
        // With the account now stored, opening the login screen starts HomeActivity at once.
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void wrongPasswordAndEmptyEmailAreRefused() {
        LoginActivity login = openLogin();
        fill(login, R.id.passwordET, "secret");
        // An empty email is flagged on the field itself before any request is made.
        login.findViewById(R.id.sign_inBT).performClick();
        assertEquals(login.getString(R.string.error_field_required), ((EditText) login.findViewById(R.id.emailET)).getError().toString());

        fill(login, R.id.emailET, "admin@renlelia.test");
        fill(login, R.id.passwordET, "wrong-password");
        login.findViewById(R.id.sign_inBT).performClick();
        // The refusal arrives as a toast after the server answers, so it is polled; no activity
        // starts and no account is stored.
        waitFor(() -> login.getString(R.string.api_login_auth_failure).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(AppManager.getInstance(login).getAccount());
    }

    @Test
    public void registerAcceptsTheTermsCreatesTheAccountAndReturnsToLogin() {
        LoginActivity login = openLogin();
        // The register link switches the same activity to the register form, as its subtitle
        // shows.
        login.findViewById(R.id.registerTV).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(login.getString(R.string.title_register), ((Toolbar) login.findViewById(R.id.toolbar)).getSubtitle().toString());

        fill(login, R.id.user_nameET, "Lucía");
        fill(login, R.id.emailET, "lucia@example.com");
        fill(login, R.id.passwordET, "clave1");
        fill(login, R.id.repeat_passwordET, "clave2");
        login.findViewById(R.id.create_accountBT).performClick();
        // The two passwords differ, so the repeat field gets the mismatch error and nothing is
        // sent.
        assertEquals(login.getString(R.string.error_invalid_repeat), ((EditText) login.findViewById(R.id.repeat_passwordET)).getError().toString());

        // The terms can be accepted only once they are scrolled to the end.
        login.findViewById(R.id.termsTV).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog terms = ShadowDialog.getLatestDialog();
        Button accept = terms.findViewById(R.id.acceptTermsBT);
        assertFalse(accept.isEnabled());
        CustomScrollView scroll = terms.findViewById(R.id.termsSV);
        // Scrolling by the height of the scroll view's content reaches its end, which enables the
        // accept button; accepting then ticks the terms box on the form.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        assertTrue(accept.isEnabled());
        accept.performClick();
        assertTrue(((CheckBox) login.findViewById(R.id.termsCB)).isChecked());

        fill(login, R.id.repeat_passwordET, "clave1");
        login.findViewById(R.id.create_accountBT).performClick();
        // Registration success is signalled by a toast, after which the form returns to the login
        // subtitle.
        waitFor(() -> login.getString(R.string.api_register_ok).equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(login.getString(R.string.title_login), ((Toolbar) login.findViewById(R.id.toolbar)).getSubtitle().toString());

        // The new account signs in.
        assertNotNull(signIn("lucia@example.com", "clave1"));
        // The stored account carries the name given at registration.
        assertEquals("Lucía", AppManager.getInstance(login).getAccount().getUserName());
    }

    @Test
    public void leavingTheScreenWhileRegisteringKeepsTheAppRunning() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        login.findViewById(R.id.registerTV).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        fill(login, R.id.user_nameET, "Lucía");
        fill(login, R.id.emailET, "lucia@example.com");
        fill(login, R.id.passwordET, "clave1");
        fill(login, R.id.repeat_passwordET, "clave1");
        ((CheckBox) login.findViewById(R.id.termsCB)).setChecked(true);
        // The request is sent and the activity is destroyed at once, before its answer can arrive.
        login.findViewById(R.id.create_accountBT).performClick();
        controller.pause().stop().destroy();
        // A login for the new account still gets an answer, and the final idle runs whatever the
        // register request posted back to the destroyed activity; the test fails if that throws.
        assertNotNull(call(cb -> new ConnManager(login).login("lucia@example.com", "clave1", cb)));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
