/*
 * Robolectric tests that drive the account screens through their real views: sign-up, log-in,
 * forgotten password, log-out, password change and profile details. Each outcome is checked in
 * stored prefs, started activities, toasts and Backend records. The private helpers at the top
 * each build a fresh screen, fill its fields, press its action button and return the screen. A
 * test can then read validation views or nextScreen from that screen. Network states are switched
 * per test through unreachable, offline and proxy from JobSupport.
 */
package org.beldefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.beldefen.Classes.WebService;
import org.beldefen.Features.settings.SettingsFragment;
import org.beldefen.standin.Backend;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class AccountJobsTest extends JobSupport {

    /**
     * The decor view spans the whole window, so field lookups through it find any view the
     * activity shows.
     */
    private static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /**
     * accountType is a spinner position. The tests expect 0 to be refused, 1 to register a
     * "client" and 2 a "student".
     */
    private RegistrationActivity signUp(String fullname, String username, String password, int accountType) {
        RegistrationActivity screen = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        type(root(screen), R.id.fullname, fullname);
        type(root(screen), R.id.email, username);
        type(root(screen), R.id.password, password);
        ((Spinner) screen.findViewById(R.id.acct_type)).setSelection(accountType);
        click(screen.findViewById(R.id.register));
        return screen;
    }

    private LoginActivity logIn(String username, String password) {
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(root(screen), R.id.username, username);
        type(root(screen), R.id.password, password);
        click(screen.findViewById(R.id.login));
        return screen;
    }

    private FgtActivity forgot(String username) {
        FgtActivity screen = Robolectric.buildActivity(FgtActivity.class).setup().get();
        type(root(screen), R.id.username, username);
        click(screen.findViewById(R.id.send__btn));
        return screen;
    }

    /**
     * idle lets the fragment transaction from navigateTo finish before page(home) reads the page.
     * Without it, the previous page's view could be returned.
     */
    private View changePassword(HomeActivity home, String oldPassword, String newPassword) {
        home.navigateTo(2);
        idle();
        View page = page(home).getView();
        type(page, R.id.oldpassword, oldPassword);
        type(page, R.id.password, newPassword);
        click(page.findViewById(R.id.login));
        return page;
    }

    @Test
    public void signUpCreatesTheUserAndOpensHomeWithTheirName() throws Exception {
        // A new username per test keeps the Backend "users" records from clashing across tests.
        String username = newUsername();
        RegistrationActivity screen = signUp("Kofi Mensah", username, "pa55word", 1);

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class, shadowOf(next).getIntentClass());
        assertEquals("client", new JSONObject(pref("user")).getString("usertype"));
        // Checks that the user record stored locally after sign-up leaves out the password.
        assertFalse(new JSONObject(pref("user")).has("password"));
        assertTrue(Backend.records("users").stream().anyMatch(u -> u.get("username").equals(username)));

        // Builds HomeActivity from the intent sign-up actually started, so the header reflects
        // what registration stored.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        View header = ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Kofi Mensah", text(header, R.id.user_name));
        assertEquals(username, text(header, R.id.user_email));
    }

    @Test
    public void signUpChecksEachFieldInOrderAndShowsARefusal() {
        String username = newUsername();
        // Each call fixes the fields that failed before and breaks the next one. The cases run in
        // order: a short name, a short email, a short password, then no account type.
        RegistrationActivity screen = signUp("K", username, "pa55word", 1);
        assertTrue(shown(root(screen), R.id.fullnamevalidation));
        screen = signUp("Kofi", "k", "pa55word", 1);
        assertTrue(shown(root(screen), R.id.emailvalidation));
        // A new screen whose name passes must not show the earlier name refusal.
        assertFalse(shown(root(screen), R.id.fullnamevalidation));
        screen = signUp("Kofi", username, "p", 1);
        assertTrue(shown(root(screen), R.id.passwordvalidation));
        screen = signUp("Kofi", username, "pa55word", 0);
        assertEquals("Kindly select your account type", toast());
        assertNull(nextScreen(screen));

        // This first successful sign-up is what makes the next attempt with the same username a
        // duplicate. The two calls must stay in this order.
        assertEquals(HomeActivity.class, nextScreen(signUp("Kofi", username, "pa55word", 2)));
        assertEquals("student", new JSONObject(Backend.records("users").stream()
                .filter(u -> u.get("username").equals(username)).findFirst().get()).optString("usertype"));
        screen = signUp("Kofi", username, "other", 1);
        assertTrue(toast().contains("already taken"));
        assertNull(nextScreen(screen));

        // The refused screen's links still lead to log-in and the forgotten-password screen.
        click(screen.findViewById(R.id.login));
        assertEquals(LoginActivity.class, nextScreen(screen));
        click(screen.findViewById(R.id.fgt));
        assertEquals(FgtActivity.class, nextScreen(screen));
    }

    @Test
    public void logInStoresTheUserAndOpensHome() throws Exception {
        JSONObject user = signedIn("client");
        // Clears the user record signedIn stored, so the fullname check below proves log-in wrote
        // it again.
        pref("user", "null");

        // "secret" is the password the signedIn account has in Backend, as the last test's final
        // assertion also shows.
        LoginActivity screen = logIn(user.getString("username"), "secret");
        assertEquals(HomeActivity.class, nextScreen(screen));
        assertEquals("true", pref("isLoggedIn"));
        assertEquals(user.getString("fullname"), new JSONObject(pref("user")).getString("fullname"));
    }

    @Test
    public void logInChecksFieldsAndShowsTheServersRefusal() throws Exception {
        JSONObject user = signedIn("client");
        LoginActivity screen = logIn("a", "secret");
        assertTrue(shown(root(screen), R.id.usernamevalidation));
        screen = logIn(user.getString("username"), "s");
        assertTrue(shown(root(screen), R.id.passwordvalidation));
        assertFalse(shown(root(screen), R.id.usernamevalidation));

        // A valid-looking but wrong password passes local checks and is refused by the server,
        // whose message is shown as a toast.
        screen = logIn(user.getString("username"), "wrong");
        assertTrue(toast().contains("Wrong password"));
        assertNull(nextScreen(screen));

        click(screen.findViewById(R.id.register));
        assertEquals(RegistrationActivity.class, nextScreen(screen));
        click(screen.findViewById(R.id.fgt));
        assertEquals(FgtActivity.class, nextScreen(screen));
    }

    @Test
    public void forgottenPasswordSendsTheUsernameAndShowsTheAnswer() throws Exception {
        String username = signedIn("client").getString("username");
        // An empty username is refused locally before any request is made.
        FgtActivity screen = forgot("");
        assertTrue(shown(root(screen), R.id.usernamevalidation));

        forgot(username);
        assertTrue(toast().contains(username));
        // A successful request leaves a "mails" record addressed to the username.
        assertTrue(Backend.records("mails").stream().anyMatch(m -> m.get("send_to").equals(username)));

        forgot("nobody@mail.example");
        assertEquals("No account found for nobody@mail.example", toast());

        // With the server unreachable, this screen reports OFFLINE, while the password change
        // below reports SLOW.
        unreachable();
        forgot(username);
        assertEquals(OFFLINE, toast());
    }

    @Test
    public void logOutClearsTheSessionAndOpensLogin() throws Exception {
        signedIn("client");
        // firstTime and userCheck are set so the log-out checks below can see which values it
        // resets.
        pref("firstTime", "true");
        pref("userCheck", new JSONObject().put("username", "first.user@mail.example").toString());
        HomeActivity home = home();
        NavigationView drawer = home.findViewById(R.id.nav_view);

        home.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_logout));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // "nothanks" only closes the dialog and leaves HomeActivity running.
        click(dialog.findViewById(R.id.nothanks));
        assertFalse(dialog.isShowing());
        assertFalse(home.isFinishing());

        home.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_logout));
        Button exit = ShadowDialog.getLatestDialog().findViewById(R.id.exit);
        assertEquals("Yes Log me out", exit.getText().toString());
        click(exit);
        assertEquals(LoginActivity.class, nextScreen(home));
        assertTrue(home.isFinishing());
        // Log-out writes "false" and "null" strings rather than removing the keys.
        assertEquals("false", pref("isLoggedIn"));
        assertEquals("null", pref("user"));
        assertEquals("null", pref("userCheck"));
    }

    @Test
    public void passwordChangeNeedsTheOldPasswordAndOpensMyAccount() throws Exception {
        String username = signedIn("client").getString("username");
        HomeActivity home = home();

        // Each failing case stays on the password page. Only the correct old password plus a long
        // enough new one moves to My Account.
        View page = changePassword(home, "s", "newsecret");
        assertTrue(shown(page, R.id.oldpasswordvalidation));
        page = changePassword(home, "secret", "n");
        assertTrue(shown(page, R.id.passwordvalidation));
        changePassword(home, "wrong", "newsecret");
        assertEquals("The old password is not correct", toast());

        changePassword(home, "secret", "newsecret");
        idle();
        assertTrue(page(home) instanceof SettingsFragment);
        assertEquals("My Account", home.getSupportActionBar().getTitle());
        // Logging in with the new password proves the change reached the server.
        assertEquals(HomeActivity.class, nextScreen(logIn(username, "newsecret")));

        unreachable();
        changePassword(home, "newsecret", "other");
        assertEquals(SLOW, toast());
    }

    @Test
    public void aPostToAStalledServerEndsWithTheSlowConnectionMessage() throws Exception {
        // Port 0 binds any free port. The socket accepts connections but never answers, so the
        // proxied request stalls until postJson's own timeout ends it.
        try (ServerSocket silent = new ServerSocket(0)) {
            proxy(silent.getLocalPort());
            URL url = new URL("https://backend.example/usermanagement/createuser");
            CompletableFuture<String> reply = CompletableFuture.supplyAsync(() -> WebService.postJson(url, new JSONObject()));
            // postJson is expected to return a JSON reply carrying SLOW as status_message instead
            // of throwing. The 60-second limit fails the test if it hangs.
            assertEquals(SLOW, new JSONObject(reply.get(60, TimeUnit.SECONDS)).getString("status_message"));
        }
    }

    @Test
    public void profileDetailsShowTheCachedRecordAndRefreshIt() throws Exception {
        String username = signedIn("client").getString("username");
        // profile_pic and id_image are in the cache, but the test expects them to be left out of
        // the detail rows.
        pref("userCheck", new JSONObject().put("username", username).put("nextofkin_telephone", "0244000000")
                .put("profile_pic", "p.png").put("id_image", "i.png").toString());
        // Puts a telephone on the server record only, so finding it in userCheck later proves the
        // page refreshed the cache.
        WebService.postJson(new URL("https://api.lakeview.example/clientmanagement/registerclient"),
                new JSONObject().put("username", username).put("telephone", "0201234567"));

        HomeActivity home = home();
        home.navigateTo(9);
        idle();
        LinearLayout details = home.findViewById(R.id.details);
        // Four children make two label/value pairs from the cached record. The test expects
        // "nextofkin_telephone" to be labelled "NEXT OF KIN TELEPHONE".
        assertEquals(4, details.getChildCount());
        assertEquals("USERNAME", ((TextView) details.getChildAt(0)).getText().toString());
        assertEquals(username, ((TextView) details.getChildAt(1)).getText().toString());
        assertEquals("NEXT OF KIN TELEPHONE", ((TextView) details.getChildAt(2)).getText().toString());

        assertEquals("0201234567", new JSONObject(pref("userCheck")).getString("telephone"));
    }

    @Test
    public void accountScreensAskForANetwork() throws Exception {
        JSONObject user = signedIn("client");
        HomeActivity home = home();
        offline();
        // Each job runs with the network off and must end with the OFFLINE toast.
        Runnable[] jobs = {
            () -> assertNull(nextScreen(logIn(user.optString("username"), "secret"))),
            () -> assertNull(nextScreen(signUp("Kofi", newUsername(), "pa55word", 1))),
            () -> forgot(user.optString("username")),
            () -> changePassword(home, "secret", "newsecret"),
        };
        for (Runnable job : jobs) {
            // Resetting before each job makes toast() return that job's toast, not one left by an
            // earlier job.
            ShadowToast.reset();
            job.run();
            assertEquals(OFFLINE, toast());
        }
        // The password stayed "secret", so the offline password change sent nothing.
        assertEquals("secret", Backend.records("users").stream()
                .filter(u -> u.get("username").equals(user.optString("username"))).findFirst().get().get("password"));
    }
}
