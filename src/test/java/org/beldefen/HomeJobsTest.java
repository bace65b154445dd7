/*
 * Robolectric tests for HomeActivity, with a client signed in before each test. They cover the
 * drawer header and pages, back navigation ending in the exit dialog, the contact button,
 * permission requests, and push registration with Play services passing or failing. They also
 * cover My Messages from the server and from cache, reports, agent lookup, About, and Settings
 * with its My Account rows. Helpers inherited from JobSupport open pages and read or click their
 * views. The local helpers describe a page as "title / fragment class" and run back presses to
 * completion.
 */
package org.beldefen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import org.beldefen.Classes.WebService;
import org.beldefen.Features.Gcms.SubscriptionIntentService;
import org.beldefen.standin.Backend;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class HomeJobsTest extends JobSupport {
    private JSONObject user;

    @Before
    public void signIn() throws Exception {
        user = signedIn("client");
    }

    /** Play services passing their check (shadows-playservices is not served here). */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesPass {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    private static String title(HomeActivity home) {
        return home.getSupportActionBar().getTitle().toString();
    }

    /** The page's title and the fragment showing it. */
    private static String shows(HomeActivity home) {
        // For example "My Messages / MessagesFragment". This ties the action bar title to the
        // fragment actually showing.
        return title(home) + " / " + page(home).getClass().getSimpleName();
    }

    private static void back(HomeActivity home) {
        home.onBackPressed();
        // Back pops a fragment transaction, and idle lets it finish before the title is read.
        idle();
    }

    @Test
    public void homeShowsTheUserOpensEachDrawerPageAndBackEndsInTheExitDialog() {
        HomeActivity home = home();
        View header = ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals(user.optString("fullname"), text(header, R.id.user_name));
        assertEquals(user.optString("username"), text(header, R.id.user_email));

        Menu menu = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        // The names follow the drawer's menu order. The loop walks the menu from the last item to
        // the first, so it ends on the first page.
        String[] pages = ("LandList MessageList HouseList Orders Payment Transactions Statement Messages Agent Report Menu About").split(" ");
        for (int i = pages.length - 1; i >= 0; i--) {
            choose(home, menu.getItem(i).getItemId());
            assertEquals(menu.getItem(i).getTitle() + " / " + pages[i] + "Fragment", shows(home));
        }

        choose(home, R.id.nav_settings);
        click(row(home, 0));
        click(row(home, 3));
        // "Passowrd" is the title exactly as the app shows it.
        assertEquals("Change Passowrd", title(home));
        // Back retraces only Settings, My Account and Change Passowrd, then lands on the first
        // drawer page. The next back opens the exit dialog instead of revisiting the other drawer
        // pages.
        for (String previous : new String[]{"My Account", "Settings", "Lands"}) {
            back(home);
            assertEquals(previous, title(home));
        }
        back(home);
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        click(exit.findViewById(R.id.nothanks));
        assertFalse(exit.isShowing());
        assertFalse(home.isFinishing());
    }

    @Test
    public void homeOpenedForMessagesShowsMyMessages() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(app(), HomeActivity.class).putExtra("navigation", "messages")).setup().get();
        idle();
        assertEquals("My Messages / MessagesFragment", shows(home));
    }

    @Test
    public void contactButtonOpensAnEmailChooserWithTheUsersName() {
        HomeActivity home = home();
        shadowOf(home).clearNextStartedActivities();
        click(home.findViewById(R.id.fab));
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"contact@estates-mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(user.optString("fullname")));
    }

    @Test
    public void homeAsksForAllEightPermissionsWhileAnyIsMissing() {
        String[] all = Stream.of("WRITE_EXTERNAL_STORAGE", "GET_ACCOUNTS", "READ_EXTERNAL_STORAGE", "READ_CONTACTS",
                "ACCESS_FINE_LOCATION", "CALL_PHONE", "READ_SMS", "CAMERA").map("android.permission."::concat).toArray(String[]::new);
        // Grants the first seven permissions. Home still requests all eight in this order, not
        // just the missing one.
        shadowOf((Application) app()).grantPermissions(Arrays.copyOf(all, 7));
        assertArrayEquals(all, shadowOf(home()).getLastRequestedPermission().requestedPermissions);
        shadowOf((Application) app()).grantPermissions(all[7]);
        // With all eight granted, a new home requests nothing.
        assertNull(shadowOf(home()).getLastRequestedPermission());
    }

    @Test
    @Config(shadows = PlayServicesPass.class)
    public void pushRegistrationRunsOnceWhenPlayServicesPass() throws Exception {
        Intent start = shadowOf(home()).getNextStartedService();
        assertEquals(SubscriptionIntentService.class.getName(), start.getComponent().getClassName());
        // The started service is run directly, because Robolectric records service starts without
        // running them.
        Robolectric.buildIntentService(SubscriptionIntentService.class, start).create().handleIntent();
        idle();
        // The saved value must match the token for sender "beldefen".
        assertEquals(InstanceID.getInstance(app()).getToken("beldefen", GoogleCloudMessaging.INSTANCE_ID_SCOPE), pref("GCMREGISTERED"));
        assertEquals("true", pref("GCMRegistrations"));
        // A second home starts no service, so registration happens only once.
        assertNull(shadowOf(home()).getNextStartedService());
    }

    @Test
    public void playServicesFailingShowTheirDialogAndNothingRegisters() {
        HomeActivity home = home();
        // Without PlayServicesPass the check fails, and the first shown dialog is Play services'
        // own error dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Google Play services"));
        assertNull(shadowOf(home).getNextStartedService());
        // GCMREGISTERED keeps the unset value "null".
        assertEquals("null", pref("GCMREGISTERED"));
    }

    @Test
    public void myMessagesListsTheUsersMessagesFromTheServer() throws Exception {
        String name = user.optString("username");
        // Sends a message to the user from themselves, so it appears in their list with no reply.
        WebService.postJson(new URL("https://backend.example/clientmanagement/createmessage"), new JSONObject()
                .put("send_to_user", name).put("send_from_user", name).put("title", "Plot 12").put("message", "When is the survey?"));
        View row = row(choose(home(), R.id.nav_messages), 0);
        assertEquals("Plot 12", text(row, R.id.label));
        assertEquals("When is the survey?", text(row, R.id.sublabel));
        // A message without a reply shows no "Show Reply" link.
        assertFalse(shown(row, R.id.reply));
    }

    @Test
    public void cachedMessageWithAReplyShowsAndHidesItOffline() throws Exception {
        // The middle cached message has an empty reply. The other two have replies.
        JSONObject unanswered = new JSONObject().put("title", "Plot 9").put("message", "Is it sold?")
                .put("timestamp", "2024-05-02 10:00:00").put("reply", "");
        pref("message", new JSONArray().put(new JSONObject().put("title", "Plot 12").put("message", "Is it fenced?")
                .put("timestamp", "2024-05-01 10:00:00").put("reply", "Yes, since March")).put(unanswered)
                .put(new JSONObject().put("title", "Plot 3").put("message", "Is there water?").put("timestamp", "2024-04-30 10:00:00")
                        .put("reply", "A borehole")).toString());
        HomeActivity home = home();
        offline();
        choose(home, R.id.nav_messages);
        assertEquals(OFFLINE, toast());
        View row = row(home, 0);
        assertEquals("Show Reply", text(row, R.id.reply));
        click(row.findViewById(R.id.reply));
        assertEquals("Hide Reply", text(row, R.id.reply));
        assertTrue(shown(row, R.id.replymessage));
        assertEquals("Yes, since March", text(row, R.id.replymessage));
        click(row.findViewById(R.id.reply));
        assertEquals("Show Reply", text(row, R.id.reply));
        assertFalse(shown(row, R.id.replymessage));

        // With one reply open, one tap on another row's "Show Reply" shows that row's reply.
        click(row.findViewById(R.id.reply));
        View other = row(home, 2);
        click(other.findViewById(R.id.reply));
        assertEquals("Hide Reply", text(other, R.id.reply));
        assertTrue(shown(other, R.id.replymessage));

        // A row the list reuses shows the message it is given, not the one it showed before.
        ListView list = page(home).getView().findViewById(R.id.infoSection);
        // Binding message 1, whose reply is empty, onto the row with an open reply must hide both
        // the link and the reply text.
        list.getAdapter().getView(1, row, list);
        assertFalse(shown(row, R.id.reply) || shown(row, R.id.replymessage));
        // Binding message 0 again shows it closed, so the open state did not stay with the reused
        // view.
        list.getAdapter().getView(0, row, list);
        assertEquals("Show Reply", text(row, R.id.reply));
        assertTrue(shown(row, R.id.reply) && !shown(row, R.id.replymessage));
    }

    @Test
    public void reportIsSentAsAMessageAndListedInMyMessages() {
        String name = user.optString("username");
        HomeActivity home = choose(home(), R.id.nav_contact);
        View screen = page(home).getView();
        assertTrue(text(screen, R.id.contactinfo).contains("info@estate-agency.example"));
        click(screen.findViewById(R.id.login));
        // Sending an empty report creates no message.
        assertEquals(List.of(), sentBy(name));

        type(screen, R.id.comment, "The gate at plot 4 is broken");
        click(screen.findViewById(R.id.login));
        assertEquals(List.of("The gate at plot 4 is broken"), sentBy(name));
        assertEquals("My Messages", title(home));
        // After sending, the screen switches to My Messages with the report as its first row.
        assertEquals("The gate at plot 4 is broken", text(row(home, 0), R.id.sublabel));
    }

    /**
     * Messages in Backend sent by username, in record order, as their message text.
     */
    private static List<String> sentBy(String username) {
        return Backend.records("messages").stream().filter(m -> m.get("send_from_user").equals(username))
                .map(m -> m.get("message")).collect(Collectors.toList());
    }

    @Test
    public void reportRefusedByTheServerOrOfflineShowsAToast() {
        HomeActivity home = choose(home(), R.id.nav_contact);
        View screen = page(home).getView();
        // Whitespace alone counts as empty.
        type(screen, R.id.comment, "   ");
        click(screen.findViewById(R.id.login));
        assertEquals("Type a message first", toast());
        offline();
        type(screen, R.id.comment, "Hello");
        click(screen.findViewById(R.id.login));
        assertEquals(OFFLINE, toast());
        // An offline send leaves the user on the Reports page.
        assertEquals("Reports", title(home));
    }

    @Test
    public void agentIdShowsTheAgentAndLoadsTheirPictureOrSaysWhyNot() throws Exception {
        View screen = page(choose(home(), R.id.nav_agent)).getView();
        click(screen.findViewById(R.id.check));
        // An empty agent ID is refused locally.
        assertTrue(shown(screen, R.id.usernamevalidation));
        type(screen, R.id.agentid, "AG9999");
        click(screen.findViewById(R.id.check));
        assertEquals("No agent with ID AG9999", toast());

        type(screen, R.id.agentid, "AG1001");
        click(screen.findViewById(R.id.check));
        // Name, phone and email, each followed by a line break.
        assertEquals("Ama Mensah\n000 000 1001\nama.mensah@agents.example\n", text(screen, R.id.content));
        // The agent's picture is loaded into the logo view, and the test expects it to be 800
        // pixels wide.
        assertEquals(800, loaded(screen.findViewById(R.id.logo)).getWidth());

        offline();
        click(screen.findViewById(R.id.check));
        assertEquals(OFFLINE, toast());
    }

    @Test
    public void aboutUsShowsTheTermsAndPolicy() {
        View screen = page(choose(home(), R.id.nav_about)).getView();
        assertEquals(app().getString(R.string.terms_text), text(screen, R.id.terms));
        assertEquals(app().getString(R.string.policy_text), text(screen, R.id.policy));
    }

    @Test
    public void settingsOpensThePolicyAndTermsPagesAndMyAccount() {
        HomeActivity home = choose(home(), R.id.nav_settings);
        String[] pages = {"http://estate-portal.example/admin/policy.html", "http://estate-portal.example/admin/terms.html"};
        for (int i = 0; i < pages.length; i++) {
            // Settings rows 1 and 2 open the policy and terms pages in a WebView dialog, and close
            // dismisses it.
            click(row(home, i + 1));
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(pages[i], shadowOf((WebView) dialog.findViewById(R.id.notice)).getLastLoadedUrl());
            click(dialog.findViewById(R.id.close));
            assertFalse(dialog.isShowing());
        }
        // Row 0 opens My Account.
        click(row(home, 0));
        assertEquals("My Account / SettingsFragment", shows(home));
    }

    @Test
    public void myAccountRowsOpenTheirPages() {
        HomeActivity home = choose(home(), R.id.nav_settings);
        click(row(home, 0));
        String[] pages = {"Profile Pic / ProfilePicFragment", "Upload ID / UploadIdFragment",
                "Profile / ProfileDetailsFragment", "Change Passowrd / PasswordChangeFragment"};
        for (int i = 0; i < pages.length; i++) {
            click(row(home, i));
            assertEquals(pages[i], shows(home));
            // Back returns to the My Account list each time, so row i + 1 exists for the next
            // pass.
            back(home);
        }
    }
}
