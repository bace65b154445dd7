/*
 * Runs the client's order jobs end to end against Backend: listing orders and their payments,
 * refunds, paying through the payment page, transactions, statements and the orders cache kept in
 * preferences. Each test makes a user with signedIn, sets up its orders with direct WebService
 * calls and then opens HomeActivity. It reads the outcome from screens, toasts, preferences and
 * Backend's tables. Paying is split in two: the app loads the payment page into a WebView, and the
 * test plays the page's part with pagePays and bridgeSays.
 */
package org.beldefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;

import org.beldefen.Classes.PopupDialogs;
import org.beldefen.Classes.WebService;
import org.beldefen.Features.StatementFragment;
import org.beldefen.Features.TransactionsFragment;
import org.beldefen.Features.payment.PaymentFragment;
import org.beldefen.standin.Backend;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.List;
import java.util.Map;

public class OrderJobsTest extends JobSupport {
    private static final String API = "https://api.lakeview.example/";

    /** Places an order on the stand-in as set-up; answers its id. */
    private static String order(JSONObject user, String product, String plan) throws Exception {
        WebService.postJson(new URL(API + "ordermanagement/createorder"), new JSONObject().put("username", user.getString("username"))
                .put("product_name", product).put("quantity", "1").put("payment_plan", plan).put("agent_number", ""));
        // Answers the last row in "orders", which is the order just created only while nothing
        // else adds an order between the post and this read.
        return last("orders").get("orderid");
    }

    /** What the payment page's Pay button requests; answers the message it hands to the bridge. */
    private static String pagePays(String orderId) throws Exception {
        String reply = WebService.postJson(new URL(API + "ordermanagement/recordpayment/" + orderId), new JSONObject());
        // status_message is read whether the payment was accepted or refused, so the same helper
        // gives both the success text and the refusal.
        return new JSONObject(reply).getString("status_message");
    }

    /** The page hands message to its bridge, which Android calls on a thread of the WebView. */
    private static void bridgeSays(WebView page, String message) throws Exception {
        // Fetches the object the app registered under the JavaScript name "Android" and calls it
        // off the main thread, as a WebView would; join waits for it so the work it posts is
        // queued before idle() runs it.
        Thread webView = new Thread(() -> ((PopupDialogs.JsBridge) shadowOf(page).getJavascriptInterface("Android")).showToast(message));
        webView.start();
        webView.join();
        idle();
    }

    private static Map<String, String> last(String table) {
        List<Map<String, String>> rows = Backend.records(table);
        // Throws IndexOutOfBoundsException when the table is empty, since the index is then -1.
        return rows.get(rows.size() - 1);
    }

    private static View dialog() {
        // The decor view covers the whole dialog window, so findViewById and row can reach any
        // view in it.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static void assertNoNetworkToasts(int count) {
        // The count is cumulative since the last ShadowToast.reset, so each call in a test passes
        // one more than the call before.
        assertEquals(count, ShadowToast.shownToastCount());
        assertEquals(OFFLINE, toast());
    }

    @Test
    public void myOrdersListsOrdersShowsTheirPaymentsAndRequestsARefund() throws Exception {
        JSONObject user = signedIn("client");
        String plot = order(user, "Lakeside Plot A", "outright");
        String villa = order(user, "Two Bedroom Villa", "installment");
        pagePays(plot);
        HomeActivity home = home();
        View screen = page(choose(home, R.id.nav_orders)).getView();
        assertEquals(2, ((ListView) screen.findViewById(R.id.infoSection)).getCount());
        assertEquals("Lakeside Plot A", text(row(screen, 0), R.id.label));

        click(row(screen, 0).findViewById(R.id.payments));
        assertEquals("Payment for Lakeside Plot A", text(dialog(), R.id.label));
        // The plot was paid outright, so its single payment is its whole price of GHS 25000.00.
        assertEquals("GHS 25000.00", text(row(dialog(), 0), R.id.sublabel));
        click(dialog().findViewById(R.id.exit));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The first refund dialog is cancelled with exit and a second is opened, which checks that
        // cancelling sends nothing and that a new dialog still works.
        click(row(screen, 1).findViewById(R.id.refund));
        Dialog refund = ShadowDialog.getLatestDialog();
        click(dialog().findViewById(R.id.exit));
        assertFalse(refund.isShowing());
        click(row(screen, 1).findViewById(R.id.refund));
        refund = ShadowDialog.getLatestDialog();
        click(dialog().findViewById(R.id.sendRequest));
        assertFalse(refund.isShowing());
        assertEquals(villa, last("refunds").get("orderid"));
        View again = page(home).getView();
        // A different root view shows the page was rebuilt after the request, so the status comes
        // from a reload and not from the old rows.
        assertNotSame(screen, again);
        assertTrue(text(row(again, 1), R.id.sublabel).endsWith("Status: refund requested"));
    }

    @Test
    public void makePaymentPaysTheChosenOrderAndOpensMyTransactions() throws Exception {
        JSONObject user = signedIn("client");
        order(user, "Hilltop Plot B", "outright");
        String plot = order(user, "Lakeside Plot A", "installment");
        HomeActivity home = home();
        View screen = page(choose(home, R.id.nav_make_payments)).getView();
        ((Spinner) screen.findViewById(R.id.orderlist)).setSelection(1);
        click(screen.findViewById(R.id.pay));
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView page = dialog.findViewById(R.id.notice);
        assertEquals(API + "ordermanagement/makepayment/" + plot, shadowOf(page).getLastLoadedUrl());

        String message = pagePays(plot);
        bridgeSays(page, message);
        // The same product costs 7000.00 for this payment on an installment plan, against 25000.00
        // paid outright.
        assertEquals("Payment of GHS 7000.00 for Lakeside Plot A was successful", message);
        assertEquals("7000.00", last("payments").get("amount"));
        assertEquals(message, toast());
        assertFalse(dialog.isShowing());
        // A successful message dismisses the dialog and moves the user on to the transactions
        // page.
        assertTrue(page(home) instanceof TransactionsFragment);
    }

    @Test
    public void aStalePaymentPageShowsTheServersRefusalAndStaysOnMakePayment() throws Exception {
        JSONObject user = signedIn("client");
        String plot = order(user, "Garden Plot C", "outright");
        HomeActivity home = home();
        // With a single order, the spinner's default first entry is that order.
        click(page(choose(home, R.id.nav_make_payments)).getView().findViewById(R.id.pay));
        WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.notice);
        pagePays(plot); // paid in full elsewhere while this page stays open

        // Paying again after it is settled makes the server answer with a refusal, which the
        // bridge passes on as a toast just as it would a success.
        String refusal = pagePays(plot);
        bridgeSays(page, refusal);
        assertEquals("Order " + plot + " is paid in full", toast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A refusal closes the dialog but leaves the user on the payment page instead of switching
        // to transactions.
        assertTrue(page(home) instanceof PaymentFragment);
    }

    @Test
    public void myTransactionsListsPaymentsAndRefundRequestsByDate() throws Exception {
        JSONObject user = signedIn("client");
        String plot = order(user, "Lakeside Plot A", "outright");
        pagePays(plot);
        WebService.postJson(new URL(API + "clientmanagement/requestrefund"), new JSONObject().put("orderid", plot));
        HomeActivity home = home();
        View screen = page(choose(home, R.id.nav_transt)).getView();

        // Row labels are the dates recorded by Backend: the payment's payment_date in row 0 and
        // the refund's request_date in row 1.
        assertEquals(last("payments").get("payment_date"), text(row(screen, 0), R.id.label));
        assertEquals("Payment of GHS 25000.00 for Lakeside Plot A (order " + plot + ")", text(row(screen, 0), R.id.sublabel));
        assertEquals(last("refunds").get("request_date"), text(row(screen, 1), R.id.label));
        assertEquals("Refund requested for Lakeside Plot A (order " + plot + ")", text(row(screen, 1), R.id.sublabel));
        // The transactions list is cached under "transaction" as one JSON entry per row, here one
        // payment and one refund.
        assertEquals(2, new JSONArray(pref("transaction")).length());
    }

    @Test
    public void statementSendsTheRequestForTheChosenOrderAndDates() throws Exception {
        JSONObject user = signedIn("client");
        order(user, "Campus Hostel Room", "outright");
        order(user, "Shared Student Flat", "installment");
        HomeActivity home = home();
        View screen = page(choose(home, R.id.nav_statement)).getView();
        Spinner type = screen.findViewById(R.id.transtype);
        // One "All my orders" entry plus one per order; position 2 is the second order, Shared
        // Student Flat.
        assertEquals(3, type.getCount());
        assertEquals("All my orders", type.getItemAtPosition(0));
        type.setSelection(2);
        pickDate(home, screen.findViewById(R.id.startDate), 2024, 2, 5);
        pickDate(home, screen.findViewById(R.id.endDate), 2024, 11, 31);
        // Months go to onDateSet counting from 0, so 2 and 11 are shown as 03 and 12; the day is
        // not zero-padded, so 5 stays "5".
        assertEquals("5/03/2024", text(screen, R.id.startDate));
        assertEquals("31/12/2024", text(screen, R.id.endDate));

        click(screen.findViewById(R.id.next1));
        Map<String, String> mail = last("mails");
        assertEquals(user.getString("username"), mail.get("send_to"));
        assertEquals("Request for statement", mail.get("subject"));
        // The mail names the order by its product name after "Order Number :", followed by both
        // dates as shown in the fields.
        assertTrue(mail.get("message").contains("Order Number :Shared Student Flat<br/>Start Date : 5/03/2024<br/>End Date : 31/12/2024"));
    }

    private static void pickDate(HomeActivity home, View field, int year, int month, int day) {
        click(field);
        StatementFragment.DatePickerFragment picker =
                (StatementFragment.DatePickerFragment) home.getFragmentManager().findFragmentByTag("datePicker");
        // onDateSet is called directly with a null view, so it must read only the numbers passed
        // in; dismiss and idle then close the picker before the next field is used.
        picker.onDateSet(null, year, month, day);
        picker.dismiss();
        idle();
    }

    @Test
    public void homeLoadsTheUsersOrdersWhileTheCacheIsNull() throws Exception {
        String plot = order(signedIn("client"), "Hilltop Plot B", "installment");
        HomeActivity home = home();
        JSONObject cached = new JSONArray(pref("orders")).getJSONObject(0);
        assertEquals(plot, cached.getString("orderid"));
        // An installment order of Hilltop Plot B is cached with amount_due 44000.00.
        assertEquals("44000.00", cached.getString("amount_due"));

        choose(home, R.id.nav_logout);
        click(dialog().findViewById(R.id.exit)); // the logout dialog's "Yes Log me out"
        String next = order(signedIn("client"), "Garden Plot C", "outright");
        // A second user's home loads again, and the cache then holds only that user's one order,
        // so the first user's orders did not carry over past logout.
        home();
        JSONArray orders = new JSONArray(pref("orders"));
        assertEquals(1, orders.length());
        assertEquals(next, orders.getJSONObject(0).getString("orderid"));
    }

    @Test
    public void homeKeepsACachedOrdersListAndSkipsTheLoadOffline() throws Exception {
        order(signedIn("client"), "Garden Plot C", "outright");
        pref("orders", "[]");
        home();
        // A non-null cached list, even an empty one, is kept and the orders load is skipped.
        assertEquals("[]", pref("orders"));

        pref("orders", "null");
        offline();
        ShadowToast.reset();
        home();
        // The text "null" in the preference counts as no cache, so the load is tried; offline it
        // fails and the preference stays as it was.
        assertEquals("null", pref("orders"));
        assertNoNetworkToasts(2); // the orders preload's and the land list's
    }

    @Test
    public void aRefundRequestedTwiceShowsTheServersRefusal() throws Exception {
        JSONObject user = signedIn("client");
        String plot = order(user, "Lakeside Plot A", "outright");
        WebService.postJson(new URL(API + "clientmanagement/requestrefund"), new JSONObject().put("orderid", plot));
        HomeActivity home = home();
        click(row(page(choose(home, R.id.nav_orders)).getView(), 0).findViewById(R.id.refund));
        Dialog refund = ShadowDialog.getLatestDialog();
        click(dialog().findViewById(R.id.sendRequest));
        assertEquals("A refund for order " + plot + " was already requested", toast());
        // On a refusal the refund dialog stays open, and Backend holds only the refund posted
        // directly.
        assertTrue(refund.isShowing());
        assertEquals(1, Backend.records("refunds").stream().filter(r -> r.get("orderid").equals(plot)).count());
    }

    @Test
    public void offlineTheJobsShowTheCacheAndAskToCheckTheConnection() throws Exception {
        JSONObject user = signedIn("client");
        String plot = order(user, "Lakeside Plot A", "outright");
        String villa = order(user, "Two Bedroom Villa", "outright");
        pagePays(plot);
        int mails = Backend.records("mails").size();
        HomeActivity home = home();
        // While online, the orders list is loaded and row 0's payments dialog is opened once; row
        // 1's payments are never fetched.
        View screen = page(choose(home, R.id.nav_orders)).getView();
        click(row(screen, 0).findViewById(R.id.payments));
        click(dialog().findViewById(R.id.exit));

        offline();
        ShadowToast.reset();
        screen = page(choose(home, R.id.nav_orders)).getView();
        assertNoNetworkToasts(1);
        // Offline, the list still shows the cached rows, with one toast for the failed reload.
        assertEquals("Two Bedroom Villa", text(row(screen, 1), R.id.label));
        click(row(screen, 1).findViewById(R.id.payments));
        assertNoNetworkToasts(2);
        // Row 1's payments were never loaded online, so offline its dialog is empty and adds a
        // toast.
        assertEquals(0, ((ListView) dialog().findViewById(R.id.infoSection)).getCount());
        click(row(screen, 1).findViewById(R.id.refund));
        click(dialog().findViewById(R.id.sendRequest));
        assertNoNetworkToasts(3);
        assertFalse(Backend.records("refunds").stream().anyMatch(r -> r.get("orderid").equals(villa)));

        page(choose(home, R.id.nav_transt)).getView();
        assertNoNetworkToasts(4);
        click(page(choose(home, R.id.nav_statement)).getView().findViewById(R.id.next1));
        assertNoNetworkToasts(5);
        // Each offline job adds exactly one toast, and neither the refund nor the statement
        // request reaches Backend.
        assertEquals(mails, Backend.records("mails").size());
    }
}
