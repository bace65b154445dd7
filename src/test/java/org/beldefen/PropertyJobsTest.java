/*
 * Robolectric tests that drive the app's lands, student lands and houses screens against the local
 * Backend. Backend's tables, read through Backend.records, give both the rows a screen must show
 * and the records the app's requests created. dialog opens a row's details and, with buy, whatever
 * its Buy button opens; personal and step then fill the registration pages and check their
 * validation messages. client registers a user and makes uploads straight through WebService, so a
 * test can start the Buy flow at any stage. takeAndUpload plays the camera for the picture page
 * that is showing, and record finds the row a test's user left in a table.
 */
package org.beldefen;

import static org.beldefen.R.id.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import org.beldefen.Classes.WebService;
import org.beldefen.Features.lands.LandListFragment;
import org.beldefen.Features.payment.PaymentFragment;
import org.beldefen.Features.profile.PictureFragment;
import org.beldefen.Features.profile.ProfilePicFragment;
import org.beldefen.Features.profile.UploadIdFragment;
import org.beldefen.standin.Backend;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Map;

public class PropertyJobsTest extends JobSupport {
    private static final String TERMS = "Click on the checkbox to agree to our terms and conditions before you can continue";
    /**
     * The contact page's fields, filled before next2 in both registration forms; ACADEMIC holds
     * the student page's fields, filled before next3.
     */
    private static final int[] CONTACT = {contacttel, email, housenos, streetname, landmark, kinname, kincontact, kinrelationship};
    private static final int[] ACADEMIC = {studentNumber, idnumber, faculty, hall, level_, institution};

    /** Row i's details dialog, or with buy the dialog its Buy button opens. */
    private static View dialog(HomeActivity home, int i, boolean buy) {
        click(row(home, i).findViewById(viewdetails));
        View details = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        if (!buy) return details;
        // Buy must be visible on the details before it is clicked, so a row without Buy fails here
        // rather than at some later check.
        assertTrue(shown(details, R.id.buy));
        click(details.findViewById(R.id.buy));
        // Read again after the click: when Buy opens a form (registration or order), that form is
        // now the latest dialog. Tests where Buy moves to a page instead ignore this value.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Fills the first registration page, clicks next1 and returns d for chaining. Gender is a
     * spinner position: the tests expect 1 to be stored as "Male", 2 as "Female", and 0, the
     * default, to show gendervalidation.
     */
    private static View personal(View d, int gender, String dob) {
        ((Spinner) d.findViewById(R.id.gender)).setSelection(gender);
        type(d, R.id.dob, dob);
        click(d.findViewById(next1));
        return d;
    }

    /** The message shown under field. */
    private static int message(int field) {
        Resources res = app().getResources();
        // The id is found by name, as the field's entry name plus "validation", so kinrelationship
        // gives kinrelationshipvalidation; getIdentifier returns 0 when no such id exists.
        return res.getIdentifier(res.getResourceEntryName(field) + "validation", "id", app().getPackageName());
    }

    /**
     * Fills the fields, checks with messages that each one emptied shows its message, then clicks
     * next and checks that no message stays.
     */
    private static void step(View d, int next, boolean messages, int... fields) {
        // Each field gets its own entry name plus " 7", so email is typed as "email 7"; every
        // value is thus non-empty and differs from the others.
        for (int f : fields) type(d, f, app().getResources().getResourceEntryName(f) + " 7");
        // Runs only with messages. One field at a time is emptied and next is clicked, then that
        // field is refilled with "x7", so each round has exactly one empty field and tests only
        // that field's message.
        for (int f = 0; messages && f < fields.length; f++) {
            type(d, fields[f], "");
            click(d.findViewById(next));
            assertTrue(shown(d, message(fields[f])));
            type(d, fields[f], "x7");
        }
        // With every field filled, this click is what moves the form on when messages is false;
        // with messages it must also clear every message shown above.
        click(d.findViewById(next));
        for (int f = 0; messages && f < fields.length; f++) assertFalse(shown(d, message(fields[f])));
    }

    /**
     * A width x 5 PNG. Tests give the ID and profile uploads different widths (9 and 7), so the
     * width of a loaded picture tells which upload it came from.
     */
    private static byte[] png(int width) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Set-up straight on the stand-in: registers the client, then makes the named uploads. */
    private static void client(JSONObject user, String... uploads) throws Exception {
        // Requests go through the proxy Backend sets up, and Backend routes by path only, so of
        // this base only the path matters.
        String api = "https://api.lakeview.example/clientmanagement/";
        JSONObject body = new JSONObject().put("username", user.getString("username"));
        // Registers with the username alone, so the client record holds just that field plus the
        // ones Backend adds itself.
        WebService.postJson(new URL(api + "registerclient"), body);
        // The image is added only after registering, so the client record never stores it. The
        // same body then goes to each named action, for example "uploadidimage" and then
        // "uploadprofilepic".
        body.put("image", Base64.encodeToString(png(7), Base64.NO_WRAP));
        for (String action : uploads) WebService.postJson(new URL(api + action), body);
    }

    private static Map<String, String> record(String table, JSONObject user) {
        // The first row whose username equals the user's. get() throws NoSuchElementException when
        // the app created no such row, which fails the test.
        return Backend.records(table).stream().filter(r -> r.get("username").equals(user.optString("username"))).findFirst().get();
    }

    /**
     * Needs a PictureFragment to be showing, or the cast fails. It checks that capture starts an
     * ACTION_IMAGE_CAPTURE activity for result, writes a PNG of the given width to the fragment's
     * pictureFile, then returns RESULT_OK and clicks upload. The file must exist before the result
     * arrives, because the result carries no data.
     */
    private static void takeAndUpload(HomeActivity home, int width) throws Exception {
        PictureFragment picture = (PictureFragment) page(home);
        // FileProvider caches its roots statically, from an earlier test's files dir.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        click(picture.getView().findViewById(capture));
        Intent camera = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        try (FileOutputStream out = new FileOutputStream(picture.pictureFile())) {
            out.write(png(width));
        }
        shadowOf(home).receiveResult(camera, Activity.RESULT_OK, null);
        click(picture.getView().findViewById(upload));
    }

    @Test
    public void landsShowTheStandInsLandsAndTheirDetails() throws Exception {
        signedIn("client");
        HomeActivity home = home();
        // Right after sign-in, home opens on the lands list.
        assertTrue(page(home) instanceof LandListFragment);
        Map<String, String> land = Backend.records("lands").get(0);
        // The list holds exactly as many rows as Backend's lands table.
        assertEquals(Backend.records("lands").size(), ((ListView) page(home).getView().findViewById(infoSection)).getCount());
        View row = row(home, 0);
        assertEquals(land.get("name"), text(row, label));
        assertTrue(text(row, sublabel).endsWith(land.get("size")));
        // images is a "|"-separated list, and the row's web image must load its last entry; for
        // example, "a.png|b.png" gives b.png.
        String[] images = land.get("images").split("\\|");
        assertTrue(shadowOf((WebView) row.findViewById(webimage)).getLastLoadData().data.contains(images[images.length - 1]));
        loaded(((ListView) page(home).getView().findViewById(infoSection)).getChildAt(0).findViewById(img));

        View d = dialog(home, 0, false);
        // All details arrive as one HTML string in the notice WebView, which is searched for each
        // field's value.
        String html = shadowOf((WebView) d.findViewById(notice)).getLastLoadData().data;
        for (String key : new String[]{"name", "location", "size", "description"}) assertTrue(html.contains(land.get(key)));
        // Each price must follow the currency and a space: with currency X and outright_price 100,
        // the HTML must hold "X 100".
        String currency = land.get("currency") + " ";
        assertTrue(html.contains(currency + land.get("outright_price")) && html.contains(currency + land.get("installment_price")));
        click(d.findViewById(exit));
        assertFalse(d.isShown());

        // Offline, a new home must still show the first land from the rows kept earlier, and it
        // must toast OFFLINE.
        offline();
        assertEquals(land.get("name"), text(row(choose(home(), nav_lands), 0), label));
        assertEquals(OFFLINE, toast());
    }

    @Test
    public void listsKeepTheirCachedRowsWhenTheServerCannotBeReached() throws Exception {
        signedIn("client");
        // Student lands and houses are visited while Backend can be reached, so each list has
        // fetched once before unreachable(); home() itself already fetched the lands.
        HomeActivity home = choose(choose(home(), student_lands), nav_houses);
        unreachable();
        // tables and items are parallel arrays: after item i is chosen, its first row must match
        // table i's first record.
        String[] tables = {"lands", "studentlands", "houses"};
        int[] items = {nav_lands, student_lands, nav_houses};
        for (int i = 0; i < items.length; i++) {
            home.onNavigationItemSelected(((NavigationView) home.findViewById(nav_view)).getMenu().findItem(items[i]));
            // Bounded, as a page that keeps fetching again would never let the main thread idle.
            for (int task = 0; task < 100 && !shadowOf(Looper.getMainLooper()).isIdle(); task++) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            assertEquals(Backend.records(tables[i]).get(0).get("name"), text(row(home, 0), label));
        }
    }

    @Test
    public void aRecycledRowWithoutPicturesShowsTheLogo() throws Exception {
        signedIn("client");
        // Row A has one picture and row B has none. Both lists get these rows through the "lands"
        // and "houses" preferences and read them offline.
        String rows = new JSONArray().put(new JSONObject().put("name", "A").put("images", "/images/land1.png"))
                .put(new JSONObject().put("name", "B")).toString();
        pref("lands", rows);
        pref("houses", rows);
        offline();
        HomeActivity home = home();
        for (int item : new int[]{nav_lands, nav_houses}) {
            ListView list = page(choose(home, item)).getView().findViewById(infoSection);
            View first = list.getChildAt(0);
            // Loads A's picture into the first view, so the view about to be reused already
            // carries an image.
            loaded(first.findViewById(img));
            // Reuses the first view for row B, as a ListView does when scrolling. B's name must
            // replace A's, and the image must fall back to R.drawable.logo instead of keeping A's
            // picture.
            list.getAdapter().getView(1, first, list);
            assertEquals("B", text(first, label));
            assertEquals(R.drawable.logo, shadowOf(((ImageView) first.findViewById(img)).getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void clientFormAsksForTheKinRelationship() {
        // ClientActivity is built on its own, with no sign-in and no dialog.
        View d = Robolectric.buildActivity(ClientActivity.class).setup().get().getWindow().getDecorView();
        for (int f : CONTACT) type(d, f, "ok 7");
        // Every other field holds "ok 7", so the one-character relationship is the only value left
        // to refuse after next2.
        type(d, kinrelationship, "x");
        click(d.findViewById(next2));
        assertTrue(shown(d, kinrelationshipvalidation));
    }

    @Test
    public void studentLandsHaveTheirOwnCacheAndNoBuyForOthers() throws Exception {
        signedIn("client");
        // Set beforehand so the test can show that the student lands fetch leaves "message" as it
        // was, while it stores its rows under "studentlands".
        pref("message", "[]");
        HomeActivity home = choose(home(), student_lands);
        Map<String, String> first = Backend.records("studentlands").get(0);
        assertEquals(first.get("name"), text(row(home, 0), label));
        assertTrue(pref("studentlands").contains(first.get("name")));
        assertEquals("[]", pref("message"));
        // A user signed in as "client" sees no Buy on a student land's details.
        assertFalse(shown(dialog(home, 0, false), R.id.buy));
    }

    @Test
    public void housesShowTheStandInsHousesToBuy() throws Exception {
        signedIn("client");
        HomeActivity home = choose(home(), nav_houses);
        // Row 1 is checked against record 1, so rows must follow Backend's order beyond the first
        // row; a house's Buy reads "Buy This House".
        Map<String, String> house = Backend.records("houses").get(1);
        assertEquals(house.get("name"), text(row(home, 1), label));
        assertEquals("Buy This House", text(dialog(home, 1, false), R.id.buy));
    }

    @Test
    public void buySendsTheClientToWhatIsMissingThenToTheOrder() throws Exception {
        JSONObject user = signedIn("client");
        // The user is registered with no pictures, so Buy leads to the ID page. After the ID
        // upload it leads to the profile page, and after both uploads to the order dialog with its
        // quantity field. A new home is built after each change in Backend.
        client(user);
        HomeActivity home = home();
        dialog(home, 0, true);
        assertTrue(page(home) instanceof UploadIdFragment);
        client(user, "uploadidimage");
        dialog(home = home(), 0, true);
        assertTrue(page(home) instanceof ProfilePicFragment);
        client(user, "uploadprofilepic");
        assertTrue(dialog(home = home(), 0, true).findViewById(quantity) != null);

        offline();
        // Offline, Buy on the details must only toast OFFLINE.
        click(dialog(home, 0, false).findViewById(R.id.buy));
        assertEquals(OFFLINE, toast());
    }

    @Test
    public void clientRegistrationRegistersAndOpensTheProfilePicture() throws Exception {
        JSONObject user = signedIn("client");
        HomeActivity home = home();
        // Gender 1 and idtype position 4 must be stored as "Male" and "Passport". checkBox is the
        // terms box, which the next test leaves unchecked to get TERMS.
        View d = personal(dialog(home, 0, true), 1, "3/14/1990");
        ((Spinner) d.findViewById(idtype)).setSelection(4);
        ((CheckBox) d.findViewById(checkBox)).setChecked(true);
        type(d, idnumber, "GHA-7");
        // step without messages only fills CONTACT and clicks next2, which submits the form; the
        // record must then exist with the typed telephone.
        step(d, next2, false, CONTACT);

        Map<String, String> client = record("clients", user);
        assertEquals("Male", client.get("gender"));
        assertEquals(text(d, contacttel), client.get("telephone"));
        // Three fields joined must read "GHA-7 Passport client", so client_type is "client" for
        // this form.
        assertEquals("GHA-7 Passport client", client.get("id_number") + " " + client.get("id_type") + " " + client.get("client_type"));
        assertFalse(d.isShown());
        assertTrue(page(home) instanceof ProfilePicFragment);
    }

    @Test
    public void clientRegistrationMessagesTermsAndAnExistingClient() throws Exception {
        JSONObject user = signedIn("client");
        HomeActivity home = home();
        View d = dialog(home, 0, true);
        // Gender starts at position 0, the position that counts as no choice.
        assertEquals(0, ((Spinner) d.findViewById(gender)).getSelectedItemPosition());
        // A blank date of birth shows dobvalidation, and on the next call gender 0 shows
        // gendervalidation.
        personal(d, 1, "");
        assertTrue(shown(d, dobvalidation));
        personal(d, 0, "3/14/1990");
        assertTrue(shown(d, gendervalidation));
        personal(d, 2, "3/14/1990");
        type(d, idnumber, "GHA-7");
        // Every other field is filled but no ID type is chosen, so next2 shows idtypevalidation.
        step(d, next2, false, CONTACT);
        assertTrue(shown(d, idtypevalidation));
        ((Spinner) d.findViewById(idtype)).setSelection(1);
        // This round also checks idnumber's own message. With terms unchecked, the form stops at
        // the TERMS toast, and the ID type message must be gone by then.
        step(d, next2, true, contacttel, email, housenos, idnumber, streetname, landmark, kinname, kincontact, kinrelationship);
        assertEquals(TERMS, toast());
        assertFalse(shown(d, idtypevalidation));

        ((CheckBox) d.findViewById(checkBox)).setChecked(true);
        // Registering the user first means the form's own registration meets an existing client.
        // The form must still close and open the profile picture page.
        client(user);
        click(d.findViewById(next2));
        assertFalse(d.isShown());
        assertTrue(page(home) instanceof ProfilePicFragment);
    }

    @Test
    public void studentRegistrationRegistersWithTheAcademicStep() throws Exception {
        JSONObject user = signedIn("student");
        HomeActivity home = choose(home(), student_lands);
        // Gender 2 must be stored as "Female".
        View d = personal(dialog(home, 0, true), 2, "3/14/2001");
        // For students, next2 only checks the contact page; the ID type is checked at next3, on
        // the academic step.
        step(d, next2, false, CONTACT);
        ((Spinner) d.findViewById(idtype)).setSelection(5);
        ((CheckBox) d.findViewById(terms)).setChecked(true);
        step(d, next3, false, ACADEMIC);

        Map<String, String> client = record("clients", user);
        assertEquals("Female student", client.get("gender") + " " + client.get("client_type"));
        // idtype position 5 must be stored as "National ID Card".
        assertEquals(text(d, studentNumber) + " National ID Card", client.get("student_number") + " " + client.get("id_type"));
        assertFalse(d.isShown());
        assertTrue(page(home) instanceof ProfilePicFragment);
    }

    @Test
    public void studentRegistrationMessagesTermsAndNoNetwork() throws Exception {
        signedIn("student");
        View d = personal(dialog(choose(home(), student_lands), 0, true), 1, "3/14/2001");
        // The contact messages are checked at next2 this time.
        step(d, next2, true, CONTACT);
        // ACADEMIC is filled but no ID type is chosen, so next3 shows idtypevalidation.
        step(d, next3, false, ACADEMIC);
        assertTrue(shown(d, idtypevalidation));
        ((Spinner) d.findViewById(idtype)).setSelection(1);
        step(d, next3, true, ACADEMIC);
        // The terms box was never checked, so next3 stops at the TERMS toast.
        assertEquals(TERMS, toast());
        offline();
        click(d.findViewById(next3));
        assertEquals(OFFLINE, toast());
    }

    @Test
    public void picturesAreUploadedAndTheHeaderShowsTheProfilePicture() throws Exception {
        JSONObject user = signedIn("client");
        client(user);
        HomeActivity home = home();
        dialog(home, 0, true);
        // Buy for a registered client without pictures opens the ID page, which gets the
        // 9-pixel-wide picture.
        takeAndUpload(home, 9);
        assertEquals("ID picture uploaded", toast());
        assertTrue(record("clients", user).get("id_image").startsWith("components/uploads/user/"));
        // Back on the lands, Buy now opens the profile page because the ID picture exists; that
        // page gets the 7-pixel-wide picture.
        dialog(choose(home, nav_lands), 0, true);
        takeAndUpload(home, 7);
        assertEquals("Profile picture uploaded", toast());
        assertTrue(record("clients", user).get("profile_pic").startsWith("components/uploads/user/"));

        // The header on a new home must load a 7-pixel-wide picture, meaning the profile picture
        // and not the 9-pixel-wide ID picture.
        ImageView header = ((NavigationView) home().findViewById(nav_view)).getHeaderView(0).findViewById(profile_image);
        assertEquals(7, loaded(header).getWidth());
    }

    @Test
    public void picturePageAsksForAPictureAndShowsRefusals() throws Exception {
        signedIn("client");
        HomeActivity home = home();
        // Opens page 7 directly; takeAndUpload casts it, so it must be a picture page.
        home.navigateTo(7);
        idle();
        click(page(home).getView().findViewById(upload));
        assertEquals("Take a picture first", toast());
        takeAndUpload(home, 7);
        // The user was never registered, so the upload is refused with a message starting "No
        // client record for".
        assertTrue(toast().startsWith("No client record for"));
        offline();
        click(page(home).getView().findViewById(upload));
        assertEquals(OFFLINE, toast());
        home.navigateTo(7); // the next visit has taken no picture yet
        idle();
        click(page(home).getView().findViewById(upload));
        assertEquals("Take a picture first", toast());
    }

    @Test
    public void confirmedOrderIsCreatedAndMakePaymentOpens() throws Exception {
        JSONObject user = signedIn("client");
        client(user, "uploadidimage", "uploadprofilepic");
        HomeActivity home = home();
        View d = dialog(home, 0, true);
        // An empty quantity and "0" must each show quantityvalidation.
        for (String q : new String[]{"", "0"}) {
            type(d, quantity, q);
            click(d.findViewById(R.id.buy));
            assertTrue(shown(d, quantityvalidation));
        }
        type(d, quantity, "2");
        // A valid quantity with no plan chosen shows paymentplanvalidation.
        click(d.findViewById(R.id.buy));
        assertTrue(shown(d, paymentplanvalidation));
        ((Spinner) d.findViewById(paymentplan)).setSelection(1);
        type(d, agent_id, "AG1002");

        click(d.findViewById(R.id.buy));
        Map<String, String> order = record("orders", user), land = Backend.records("lands").get(0);
        assertEquals(land.get("name") + " 2 AG1002", order.get("product_name") + " " + order.get("quantity") + " " + order.get("agent_number"));
        // For example, outright_price "5000" must give amount_due "10000.00", which parses to
        // exactly 10000, hence the delta of 0.
        assertEquals(Integer.parseInt(land.get("outright_price")) * 2, Double.parseDouble(order.get("amount_due")), 0);
        assertEquals("Order " + order.get("orderid") + " for " + land.get("name") + " has been placed", toast());
        // The new order's id must also appear in the "orders" preference.
        assertTrue(pref("orders").contains(order.get("orderid")));
        assertFalse(d.isShown());
        assertTrue(page(home) instanceof PaymentFragment);

        // A second order on plan position 2 must only toast OFFLINE when the Buy click is made
        // offline.
        d = dialog(choose(home, nav_lands), 0, true);
        type(d, quantity, "1");
        ((Spinner) d.findViewById(paymentplan)).setSelection(2);
        offline();
        click(d.findViewById(R.id.buy));
        assertEquals(OFFLINE, toast());
    }
}
