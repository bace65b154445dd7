/*
 * Hosts the signed-in main screen: a navigation drawer and toolbar around one fragment container
 * whose content is swapped by drawer picks and by navigateTo. On creation it reads the stored user
 * JSON to fill the drawer header and the mail button's text. It may also start the subscription
 * service, asks for any missing permissions, and starts a background orders download when none are
 * stored. The returnPage field is set by both navigation paths and drives onBackPressed, so Back
 * walks a fixed chain of screens before offering the exit dialog. The subscription receiver is
 * active only between onResume and onPause.
 */
package org.beldefen;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.beldefen.Classes.AppSettings;
import org.beldefen.Classes.MessageUtils;
import org.beldefen.Classes.PopupDialogs;
import org.beldefen.Features.AboutFragment;
import org.beldefen.Features.StatementFragment;
import org.beldefen.Features.TransactionsFragment;
import org.beldefen.Features.agents.AgentFragment;
import org.beldefen.Features.houses.HouseListFragment;
import org.beldefen.Features.home.MenuFragment;
import org.beldefen.Features.home.report.ReportFragment;
import org.beldefen.Features.lands.LandListFragment;
import org.beldefen.Features.lands.MessageListFragment;
import org.beldefen.Features.messages.MessagesFragment;
import org.beldefen.Features.orders.OrdersFragment;
import org.beldefen.Features.payment.PaymentFragment;
import org.beldefen.Features.profile.ProfilePicFragment;
import org.beldefen.Features.profile.UploadIdFragment;
import org.beldefen.Features.settings.PasswordChangeFragment;
import org.beldefen.Features.settings.ProfileDetailsFragment;
import org.beldefen.Features.settings.SettingsFragment;
import org.beldefen.Features.Gcms.SubscriptionIntentService;

public class HomeActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Created in onCreate and registered only between onResume and onPause. On each completion
     * broadcast it writes "true" under GCMRegistrations when that key reads as null or as the
     * string "null", and otherwise leaves the stored value alone.
     */
    private BroadcastReceiver registrationReceiver;
    /**
     * Shared by onCreate, onNavigationItemSelected and navigateTo. Each of them begins a fresh
     * transaction here before replacing the container, because a committed FragmentTransaction
     * cannot be committed again.
     */
    FragmentTransaction transaction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //init
        try {

            // The stored user JSON fills the header and the mail text. When it is not valid JSON
            // an empty object is used instead, so every optString call below returns its ""
            // default rather than failing.
            if (AppSettings.messageUtils.isValidJson(AppSettings.prefs.getString(this, "user"))) {
                userJson = new JSONObject(AppSettings.prefs.getString(this, "user"));
            } else {
                userJson = new JSONObject();
            }
            FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
            // Opens a chooser for a plain-text message to a fixed address, signed with the user's
            // full name. If no app can handle it, the ActivityNotFoundException is caught and
            // nothing else happens.
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("Send email", "");
                    String[] TO = {"contact@estates-mail.example"};

                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setData(Uri.parse("mailto:"));
                    emailIntent.setType("text/plain");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Client Mail");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "Hello " + "Estateview"+",\n\n"+
                            "\n"
                            + "\n"
                            + "\n"
                            + userJson.optString("fullname", "") + "\nThank you");

                    try {
                        startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                        finish();
                    } catch (ActivityNotFoundException ex) {
                    }
                }
            });
            registrationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String GCMRegistrations = AppSettings.prefs.getString(HomeActivity.this, "GCMRegistrations") == null ? "null" : AppSettings.prefs.getString(HomeActivity.this, "GCMRegistrations");

                    if (GCMRegistrations.equals("null")) {
                        AppSettings.prefs.putString(HomeActivity.this, "GCMRegistrations", "true");
                    }
                }
            };


            // The service starts only while GCMREGISTERED still reads as the string "null" and
            // Play services are available. When checkPlayServices returns false it may already
            // have shown a resolution dialog or finished the activity.
            if (AppSettings.prefs.getString(this, "GCMREGISTERED").equals("null") && checkPlayServices()) {
                Log.v("Estateview", "" + checkPlayServices());
                Intent intent = new Intent(this, SubscriptionIntentService.class);
                startService(intent);
            }


            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            // The toggle ties the toolbar's home button to the drawer, and syncState sets its icon
            // to match whether the drawer is currently open or closed.
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.setDrawerListener(toggle);
            toggle.syncState();

            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            // Drawer item taps come back to onNavigationItemSelected in this activity.
            navigationView.setNavigationItemSelectedListener(this);

            //Header
            ActionBar actionbar = getSupportActionBar();
            // This title matches the Lands list committed below as the default screen.
            actionbar.setTitle("Lands");
            actionbar.setIcon(R.mipmap.ic_launcher);

            View header = navigationView.getHeaderView(0);
            TextView userNameView = (TextView) header.findViewById(R.id.user_name);
            userNameView.setText(userJson.optString("fullname", ""));
            TextView userEmailView = (TextView) header.findViewById(R.id.user_email);
            userEmailView.setText(userJson.optString("username", ""));

            ImageView profile_image = (ImageView) header.findViewById(R.id.profile_image);
            try {
                JSONObject json = new JSONObject();
                if (AppSettings.messageUtils.isValidJson(AppSettings.prefs.getString(HomeActivity.this, "userCheck"))) {
                    json = new JSONObject(AppSettings.prefs.getString(HomeActivity.this, "userCheck"));
                }

                String emailName = userJson.optString("username", "").replace("@", "").replace(".", "");
                // The picture loads only when the userCheck JSON has an id_image whose text
                // contains png, jpg or jpeg, and the URL is built from its profile_pic value.
                // Every other case is only logged. Any exception here is caught, so header setup
                // cannot stop the rest of onCreate.
                if (json.has("id_image")) {
                    if (json.optString("id_image").contains("png") || json.optString("id_image").contains("jpg") || json.optString("id_image").contains("jpeg")) {
                        Picasso.with(HomeActivity.this).load("https://estates-portal.example/admin/" + json.optString("profile_pic")).into(profile_image);
                        Log.v("Estateview", "Meaning::https://estates-portal.example/admin/" + json.optString("profile_pic"));
                    } else {
                        Log.v("Estateview", "Meaning::formate error" + json.toString());
                    }
                } else {
                    Log.v("Estateview", "Meaning::" + json.toString());
                }
            } catch (Exception e) {
                Log.v("Estateview", "Meaning::" + e.getMessage());
            }

            // Lands is committed first as the default screen. A launch intent whose navigation
            // extra is "messages" then replaces it with Messages through navigateTo(5), which
            // leaves returnPage at 0.
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container_body, new LandListFragment());
            transaction.commit();

            String navigationAction = getIntent().getStringExtra("navigation");
            if (navigationAction != null) {
                if (navigationAction.equals("messages")) {
                    navigateTo(5);
                }
            }
        } catch (JSONException e) {
            // Only JSON errors are caught. One thrown early in the block skips the rest of the
            // setup above, but the permission and orders steps below still run.
            Log.e("Estateview", "Error", e);
        }
        //verify device for permissions
        String[] PERMISSIONS = {"android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.GET_ACCOUNTS",
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.READ_CONTACTS",
                "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.CALL_PHONE",
                "android.permission.READ_SMS",
                "android.permission.CAMERA"
        };
        // All eight permissions are requested together, with request code 1, whenever at least one
        // is not yet granted. Below API 23 checkPermissions returns true and nothing is requested.
        if (!checkPermissions(HomeActivity.this, PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
        }
        //LoadOrders
        if (AppSettings.prefs.getString(this, "orders").equals("null")) {
            // Orders are downloaded only while nothing has been stored, which the code reads as
            // the string "null". Once saveOrders has stored a list, later starts skip this step.
            if (MessageUtils.isNetworkAvailable(this)) {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage("Loading your orders");
                // The task's onPreExecute shows this dialog, and saveOrders dismisses it after the
                // response is handled.
                new OrdersLoadTask(dialog).execute();
            } else {
                Toast.makeText(this, "Check your internet connection and retry", Toast.LENGTH_SHORT).show();
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Pairing registration with onResume and unregistration with onPause keeps the receiver
        // listening only while the activity is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver,
                new IntentFilter(SubscriptionIntentService.REGISTRATION_COMPLETE));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationReceiver);
        super.onPause();
    }

    /**
     * Returns true only on ConnectionResult.SUCCESS. For a user-resolvable error it shows the Play
     * services resolution dialog and returns false. For any other error it finishes the activity
     * and also returns false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, 9000).show();
            } else {
                Log.i("Estateview", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Returns false at the first permission that is not granted. It returns true without checking
     * below API 23, where permissions are granted at install time, and also when context or
     * permissions is null. An empty list gives true as well.
     */
    public static boolean checkPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Set in onCreate, to an empty object when the stored user is not valid JSON, and read again
     * by the mail button's click handler when it fires.
     */
    JSONObject userJson;

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (returnPage > 0) {
                navigateTo(returnPage);

            } else {
                PopupDialogs.showExitDialog(HomeActivity.this);
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        transaction = getSupportFragmentManager().beginTransaction();
        if (id == R.id.student_lands) {
            getSupportActionBar().setTitle("Student Lands");
            transaction.replace(R.id.container_body, new MessageListFragment());
            transaction.commit();
        } else if (id == R.id.nav_lands) {
            getSupportActionBar().setTitle("Lands");
            transaction.replace(R.id.container_body, new LandListFragment());
            transaction.commit();
        } else if (id == R.id.nav_houses) {
            getSupportActionBar().setTitle("Houses");
            transaction.replace(R.id.container_body, new HouseListFragment());
            transaction.commit();
        } else if (id == R.id.nav_settings) {
            getSupportActionBar().setTitle("Settings");
            transaction.replace(R.id.container_body, new MenuFragment());
            transaction.commit();
        } else if (id == R.id.nav_about) {
            getSupportActionBar().setTitle("About Us");
            transaction.replace(R.id.container_body, new AboutFragment());
            transaction.commit();
        } else if (id == R.id.nav_contact) {
            getSupportActionBar().setTitle("Reports");
            transaction.replace(R.id.container_body, new ReportFragment());
            transaction.commit();
        } else if (id == R.id.nav_messages) {
            getSupportActionBar().setTitle("My Messages");
            transaction.replace(R.id.container_body, new MessagesFragment());
            transaction.commit();
        } else if (id == R.id.nav_transt) {
            getSupportActionBar().setTitle("My Transactions");
            transaction.replace(R.id.container_body, new TransactionsFragment());
            transaction.commit();
        } else if (id == R.id.nav_agent) {
            getSupportActionBar().setTitle("Agent");
            transaction.replace(R.id.container_body, new AgentFragment());
            transaction.commit();
        } else if (id == R.id.nav_orders) {
            getSupportActionBar().setTitle("My Orders");
            transaction.replace(R.id.container_body, new OrdersFragment());
            transaction.commit();
        } else if (id == R.id.nav_statement) {
            getSupportActionBar().setTitle("Statement");
            transaction.replace(R.id.container_body, new StatementFragment());
            transaction.commit();
        } else if (id == R.id.nav_make_payments) {
            getSupportActionBar().setTitle("Make Payment");
            transaction.replace(R.id.container_body, new PaymentFragment());
            transaction.commit();
        } else if (id == R.id.nav_logout) {
            PopupDialogs.showLogoutDialog(HomeActivity.this);
        }

        returnPage = 8;
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Page code that onBackPressed passes to navigateTo. It uses navigateTo's numbering, and 0
     * means Back shows the exit dialog.
     */
    int returnPage = 0;

    /**
     * Maps a page code to a title and fragment and commits the swap. Codes 1, 2, 6, 7, 8, 9, 10
     * and 11 also set returnPage. Codes 3, 4, 5 and 12 leave it unchanged, so Back goes wherever
     * the previous screen pointed. An unknown code only resets returnPage to 0 and commits a
     * transaction with no operations.
     */
    public void navigateTo(int where) {
        transaction = getSupportFragmentManager().beginTransaction();

        if (where == 1) {
            getSupportActionBar().setTitle("My Account");
            transaction.replace(R.id.container_body, new SettingsFragment());
            returnPage = 10;
        } else if (where == 2) {
            getSupportActionBar().setTitle("Change Passowrd");
            transaction.replace(R.id.container_body, new PasswordChangeFragment());
            returnPage = 1;
        } else if (where == 3) {
            getSupportActionBar().setTitle("My Orders");
            transaction.replace(R.id.container_body, new OrdersFragment());
        } else if (where == 4) {
            getSupportActionBar().setTitle("My Transactions");
            transaction.replace(R.id.container_body, new TransactionsFragment());
        } else if (where == 5) {
            getSupportActionBar().setTitle("My Messages");
            transaction.replace(R.id.container_body, new MessagesFragment());
        } else if (where == 6) {
            getSupportActionBar().setTitle("Upload ID");
            transaction.replace(R.id.container_body, new UploadIdFragment());
            returnPage = 1;

        } else if (where == 7) {
            getSupportActionBar().setTitle("Profile Pic");
            transaction.replace(R.id.container_body, new ProfilePicFragment());
            returnPage = 1;
        } else if (where == 8) {
            getSupportActionBar().setTitle("Lands");
            transaction.replace(R.id.container_body, new LandListFragment());
            returnPage = 0;
        } else if (where == 11) {
            getSupportActionBar().setTitle("Student Lands");
            transaction.replace(R.id.container_body, new MessageListFragment());
            returnPage = 0;
        } else if (where == 9) {
            getSupportActionBar().setTitle("Profile");
            transaction.replace(R.id.container_body, new ProfileDetailsFragment());
            returnPage = 1;
        } else if (where == 10) {
            getSupportActionBar().setTitle("Settings");
            transaction.replace(R.id.container_body, new MenuFragment());
            returnPage = 8;
        } else if (where == 12) {
            getSupportActionBar().setTitle("Make Payment");
            transaction.replace(R.id.container_body, new PaymentFragment());
        } else {
            returnPage = 0;
        }
        transaction.commit();
    }

    /**
     * Starts the login screen and finishes this activity, which removes it from the back stack.
     */
    public void goToLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }
    //Async tasks

    public class OrdersLoadTask extends AsyncTask<String, Integer, Bitmap> {
        String response;
        ProgressDialog dialog;

        /**
         * execute() is called with no arguments, so urls is empty.
         */
        protected Bitmap doInBackground(String... urls) {
            return loadOrders(urls);
        }

        protected void onPostExecute(Bitmap result) {
            saveOrders(result);
        }

        public OrdersLoadTask(ProgressDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        protected void onPreExecute() {
            // Checked again here so the dialog appears only while no orders are stored.
            if (AppSettings.prefs.getString(HomeActivity.this, "orders").equals("null")) {
                dialog.show();
            }
        }

        protected Bitmap loadOrders(String... path) {
            try {
                // Re-reads the stored user JSON and appends its username to the orders endpoint.
                // Any exception, such as invalid user JSON or a failed request, leaves response
                // null for saveOrders to reject.
                JSONObject userJson = new JSONObject(AppSettings.prefs.getString(HomeActivity.this, "user"));
                response = AppSettings.webService.getRequest(new URL("https://estates-api.example/ordermanagement/getorders/" + userJson.optString("username")));

            } catch (Exception e) {

            }
            return null;
        }

        /**
         * Runs on the main thread after loadOrders. The Bitmap argument is always null.
         */
        protected void saveOrders(Bitmap result) {
            try {
                // A null response, or one that is not a JSON list such as a failed request's
                // "false", throws here. It is caught and logged, nothing is stored, and the dialog
                // below is still dismissed.
                new JSONArray(response.toString());
                // Only text that parsed as a JSON array is stored, so the next start finds orders
                // set and skips the download.
                AppSettings.prefs.putString(HomeActivity.this, "orders", response.toString());
            } catch (Exception e) {
                Log.e("Estateview", "Error", e);
            }
            dialog.dismiss();

        }
    }
}
