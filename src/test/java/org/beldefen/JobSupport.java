/*
 * Shared base for the Robolectric job tests. Before each test it makes sure Backend is running and
 * remembers the https proxy port in effect then. It swaps the paused AsyncTask executor for
 * Runnable::run so background work runs on the calling thread, and afterwards it puts the proxy
 * port back. The static helpers drive screens as a user would: click and choose call idle() so
 * that main-looper work, such as onPostExecute and fragment transactions, has finished before the
 * test reads views, toasts, preferences or the next started activity.
 */
package org.beldefen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.beldefen.Classes.AppSettings;
import org.beldefen.Classes.WebService;
import org.beldefen.standin.Backend;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What the job tests share: the stand-in backend, AsyncTasks run in place so that a click's whole
 * job ends before the next line, and a few ways to act as a user.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobSupport {
    /**
     * Toast texts the tests compare against toast(); OFFLINE is the message expected whenever a
     * job is tried with no network.
     */
    static final String OFFLINE = "Check your internet connection and retry";
    static final String SLOW = "Your connection is slow. Kindly check your internet and try again";
    /**
     * Shared by every test in the JVM so that each newUsername call gets a fresh number.
     */
    private static final AtomicInteger names = new AtomicInteger();
    private static String backendPort;

    @Before
    public void startBackend() {
        Backend.ensureStarted();
        // Read only after Backend.ensureStarted, so this is the port in effect once the backend is
        // up.
        backendPort = System.getProperty("https.proxyPort");
        // From here on an AsyncTask's doInBackground runs inline on the thread that calls execute,
        // and its result callback is posted to the main looper for idle() to run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void reachBackend() {
        // Restores the port saved in @Before so that a test that rerouted requests does not leave
        // the next test pointed at a dead port.
        proxy(Integer.parseInt(backendPort));
    }

    /** Sends the app's https requests to port in place of the stand-in, until the test ends. */
    static void proxy(int port) {
        System.setProperty("https.proxyPort", String.valueOf(port));
    }

    /** As when the server can't be reached: requests go to a port where nothing listens. */
    static void unreachable() throws IOException {
        // Port 0 lets the OS pick a free port; try-with-resources closes the socket before the
        // method returns, so connections to that port are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            proxy(closed.getLocalPort());
        }
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        // Runs everything already queued on the paused main looper, including tasks that queued
        // work adds, but it does not advance the clock past delayed messages.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(View view) {
        view.performClick();
        idle();
    }

    static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String pref(String key) {
        return AppSettings.prefs.getString(app(), key);
    }

    static void pref(String key, String value) {
        AppSettings.prefs.putString(app(), key, value);
    }

    static void offline() {
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
    }

    static Class<?> nextScreen(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // getNextStartedActivity removes the intent from the shadow's queue, so each call answers
        // the next screen started or null once none are left.
        return next == null ? null : shadowOf(next).getIntentClass();
    }

    /** A username no other test uses. */
    static String newUsername() {
        return "user" + names.incrementAndGet() + "." + System.nanoTime() + "@mail.example";
    }

    /** Creates the user on the stand-in and stores it as logged in, as sign-up does. */
    static JSONObject signedIn(String usertype) throws Exception {
        JSONObject user = new JSONObject().put("fullname", "Ama Owusu").put("username", newUsername())
                .put("password", "secret").put("usertype", usertype);
        WebService.postJson(new URL("https://backend.example/usermanagement/createuser"), user);
        // The password is dropped before the JSON is stored, so neither the "user" preference nor
        // the returned object holds it.
        user.remove("password");
        pref("isLoggedIn", "true");
        pref("user", user.toString());
        return user;
    }

    /** Picks a drawer item, as the user does. */
    static HomeActivity choose(HomeActivity home, int item) {
        // Calls the drawer listener directly instead of tapping the menu; idle() then commits the
        // fragment switch and lets the page's loading task finish.
        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(item));
        idle();
        return home;
    }

    /** The page HomeActivity shows. */
    static Fragment page(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    /** Row i of the list in root, as its adapter makes it. */
    static View row(View root, int i) {
        ListView list = root.findViewById(R.id.infoSection);
        // A null convertView makes the adapter inflate a new row each call, so the returned view
        // is a detached copy that is useful for reading text and for clicks the adapter wires up.
        return list.getAdapter().getView(i, null, list);
    }

    static View row(HomeActivity home, int i) {
        return row(page(home).getView(), i);
    }

    /** The picture Picasso has put into view, waiting while it fetches it on its own threads. */
    static Bitmap loaded(ImageView view) throws InterruptedException {
        // At most 400 rounds; each sleeps 25 ms of real time for Picasso's threads and advances
        // the looper 100 ms so its main-thread delivery runs, which is about 10 s real and 40 s of
        // looper time before giving up.
        for (int i = 0; i < 400; i++) {
            Drawable picture = view.getDrawable();
            // Matched by simple class name; any other drawable, such as one set before the fetch
            // completes, keeps the loop waiting.
            if (picture != null && picture.getClass().getSimpleName().equals("PicassoDrawable")) {
                return ((BitmapDrawable) picture).getBitmap();
            }
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        throw new AssertionError("No picture was loaded");
    }

    static HomeActivity home() {
        // setup() takes the activity through create, start and resume; the idle() after it lets
        // the loading tasks started during creation finish.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        shadowOf(home).getNextStartedActivity(); // its permission request, so nextScreen sees the next screen
        return home;
    }
}
