/*
 * Builds and shows the app's modal popups and runs the network tasks they start: exit and logout
 * prompts, property details, embedded web and payment pages, payment history, refund, order
 * confirmation, and multi-step client and student registration forms. All state lives in static
 * fields: one shared popupDialog, the last Context passed in (cast to HomeActivity for
 * navigation), the views of the form on screen, and JSON strings and payloads handed from one step
 * to the next. The purchase path runs from showLandDetails, whose buy button starts
 * ClientQueryTask. That task opens a registration form, sends the user to another page, or calls
 * showConfirmOrder, which posts through OrderCreateTask and then reloads orders with
 * OrdersLoadTask. Each AsyncTask stores its reply in its own response field in the background and
 * acts on it in onPostExecute, always through whichever popupDialog and appContext are current at
 * that moment.
 */
package org.beldefen.Classes;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.beldefen.HomeActivity;
import org.beldefen.R;
import org.beldefen.Features.transactions.PaymentAdapter;

/**
 * All members are static, so only one popup and one form's state exist at a time. Opening any
 * popup overwrites popupDialog and appContext, and a task that finishes later dismisses or
 * navigates through whichever values are current then, not the ones in place when it started.
 */
public class PopupDialogs {

    /**
     * Holds the dialog most recently built by a show method. Cancel buttons and task result
     * handlers dismiss it through this field, so a later show call redirects those dismissals to
     * the newer dialog.
     */
    private static Dialog popupDialog;
    /**
     * Set at the top of every show method. The click listeners, tasks and JsBridge read it instead
     * of their own arguments, and several paths cast it to HomeActivity, so it must be that
     * activity whenever those paths run.
     */
    private static Context appContext;
    /**
     * Holds the three step panels of a registration form. The next buttons hide two and show one
     * to move between personal, contact and final details.
     */
    static LinearLayout personalInfoLayout;
    static LinearLayout contactInfoLayout;
    static LinearLayout finalInfoLayout;
    /**
     * Spinners of the open registration form. The validators compare getSelectedItemPosition with
     * 0, which is always the prompt row.
     */
    static Spinner genderSpinner;
    static Spinner idTypeSpinner;
    static Button next1Button;
    static Button next2Button;
    static Button next3Button;

    /**
     * Built up across clicks: a registration form's first next button creates it, later buttons
     * add keys, and a register task then posts it. The order confirmation's buy button replaces it
     * with an order instead. Tasks read it in the background, so it must be complete before
     * execute is called.
     */
    static JSONObject requestPayload;
    /**
     * Filled by the refund dialog's confirm button and posted by RefundRequestTask.
     */
    static JSONObject refundPayload;
    /**
     * Raw JSON of the property picked in showLandDetails, which showConfirmOrder parses again.
     * showPaymentWebView stores its land argument here, and showPaymentsList and showRefundDialog
     * store an order id here, so showConfirmOrder parses whatever was written last.
     */
    static String landJson;
    /**
     * Order JSON handed to showPaymentWebView.
     */
    static String orderJson;

    static TextView forgotPasswordLink;
    static TextView registerLink;


    /**
     * Message views of the registration form. The next buttons show one at a time, after
     * hideValidationErrors has cleared them all.
     */
    static TextView fnameValidation;
    static TextView lnameValidation;
    static TextView genderValidation;
    static TextView dobValidation;

    /**
     * Input fields of whichever registration form was opened last. The listeners read them at
     * click time, so they always refer to the latest dialog's views.
     */
    static EditText firstNameField;
    static EditText lastNameField;
    static EditText contactTelField;
    static EditText emailField;
    static EditText houseNumberField;
    static EditText streetNameField;
    static EditText digitalAddressField;
    static EditText landmarkField;
    static EditText kinNameField;
    static EditText kinContactField;
    static EditText kinRelationshipField;
    static EditText studentNumberField;
    static EditText idNumberField;

    static EditText facultyField;
    static EditText hallField;
    static EditText levelField;
    static EditText institutionField;

    static TextView contactTelValidation;
    static TextView emailValidation;
    static TextView houseNoValidation;
    /**
     * Backing list handed to PaymentAdapter. It is cleared and refilled in place and never
     * reassigned, so the adapter keeps seeing the same list object.
     */
    static List<Label> transactions = new ArrayList<Label>();
    /**
     * Endpoint that PaymentsLoadTask reads in the background. showPaymentsList and
     * showRefundDialog build it from an order id before the task runs.
     */
    static String paymentsUrl = "";
    static TextView quantityValidation;
    static TextView paymentPlanValidation;

    static TextView landDetailsView;
    static TextView streetNameValidation;
    static TextView digitalAddressValidation;
    static TextView landmarkValidation;
    static TextView kinNameValidation;
    static TextView kinContactValidation;
    static TextView kinRelationshipValidation;
    static TextView studentNumberValidation;
    static TextView idNumberValidation;
    static TextView idTypeValidation;
    static TextView facultyValidation;
    static TextView hallValidation;
    static TextView levelValidation;
    static TextView institutionValidation;
    /**
     * Controls of the order confirmation form, read by its buy button when pressed.
     */
    static Spinner paymentPlanSpinner;
    static EditText quantityField;
    static EditText agentIdField;

    /**
     * Date of birth text. The date picker fills it in month/day/year form.
     */
    static EditText dobField;


    /**
     * Parsed from landJson by showConfirmOrder and read again by its buy button to fill
     * product_name.
     */
    static JSONObject landObject;

    static ListView infoListView;
    /**
     * Created in showPaymentsList. populateTransactions calls notifyDataSetChanged on it, so it
     * must exist by the time payments arrive.
     */
    static PaymentAdapter transactionAdapter;

    /**
     * Taken from the orderid key of the order JSON in showPaymentWebView. It keeps its old value
     * when that JSON fails to parse.
     */
    static String orderId;

    /**
     * Progress bars of the two web popups, kept static so the WebChromeClient callbacks can reach
     * them.
     */
    static ProgressBar webViewProgress;
    static ProgressBar jsWebProgress;


// ================================================================================ DIALOG UTIL Methods  ===============================================================================================


    public static void showExitDialog(final Context context) {
        // Shows a centered yes/no prompt from the exitapp layout. The nothanks button only
        // dismisses the popup, while exit calls System.exit(0), which ends the whole process
        // rather than finishing one activity.
        appContext = context;

        // Each call builds a new Dialog with the MyDialog style and overwrites the static field,
        // so the previous popup can no longer be reached through it.
        popupDialog = new Dialog(context, R.style.MyDialog);

        LayoutInflater li = LayoutInflater.from(context);
        View view = li.inflate(R.layout.exitapp, null);

        // The window attributes are fetched before setContentView and set to wrap content in both
        // directions. The same lines open every popup in this class.
        WindowManager.LayoutParams wmlp = popupDialog.getWindow().getAttributes();
        wmlp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        wmlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        popupDialog.setContentView(view);
        popupDialog.getWindow().setGravity(Gravity.CENTER);

        Button cancel = (Button) view.findViewById(R.id.nothanks);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupDialog.dismiss();
            }
        });

        Button exit = (Button) view.findViewById(R.id.exit);
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.exit(0);
            }
        });

        popupDialog.show();

    }

    /**
     * Reuses the exitapp layout and relabels its exit button, so this prompt differs from the exit
     * prompt only in its text and its confirm action.
     */
    public static void showLogoutDialog(final Context context) {
        appContext = context;

        popupDialog = new Dialog(context, R.style.MyDialog);

        LayoutInflater li = LayoutInflater.from(context);
        View view = li.inflate(R.layout.exitapp, null);

        WindowManager.LayoutParams wmlp = popupDialog.getWindow().getAttributes();
        wmlp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        wmlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        popupDialog.setContentView(view);
        popupDialog.getWindow().setGravity(Gravity.CENTER);

        Button cancel = (Button) view.findViewById(R.id.nothanks);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupDialog.dismiss();
            }
        });

        Button exit = (Button) view.findViewById(R.id.exit);
        exit.setText("Yes Log me out");
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the session by writing marker strings rather than removing keys: the text
                // null for user, orders and userCheck, false for isLoggedIn, and an empty
                // transaction. OrdersLoadTask tests orders against that same null text. goToLogin
                // then leaves the home screen, and the cast needs appContext to be a HomeActivity.
                AppSettings.prefs.putString(appContext, "isLoggedIn", "false");
                AppSettings.prefs.putString(appContext, "user", "null");
                AppSettings.prefs.putString(appContext, "orders", "null");
                AppSettings.prefs.putString(appContext, "transaction", "");
                AppSettings.prefs.putString(appContext, "userCheck", "null");

                ((HomeActivity) appContext).goToLogin();
            }
        });

        popupDialog.show();

    }

    /**
     * Shows one property from the JSON in results and records it twice: in landJson for
     * showConfirmOrder and in the currentPick preference. mode changes only the buy button: 2
     * relabels it for a house, and 3 hides it unless the stored user's usertype is student.
     */
    public static void showLandDetails(final Context context, String results, int mode) {
        appContext = context;
        landJson = results;

        popupDialog = new Dialog(context, R.style.MyDialog);

        LayoutInflater li = LayoutInflater.from(context);
        View view = li.inflate(R.layout.landsdetails, null);

        WindowManager.LayoutParams wmlp = popupDialog.getWindow().getAttributes();
        wmlp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        wmlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        popupDialog.setContentView(view);
        popupDialog.getWindow().setGravity(Gravity.CENTER);
        Button buyButton = (Button) view.findViewById(R.id.buy);

        JSONObject land = null;
        JSONObject user = new JSONObject();

        try {
            // The stored user is parsed only if it is valid JSON. Otherwise user stays an empty
            // object, usertype reads as an empty string, and the user counts as not a student.
            if (AppSettings.messageUtils.isValidJson(AppSettings.prefs.getString(context, "user"))) {
                user = new JSONObject(AppSettings.prefs.getString(context, "user"));
            }
            // currentPick is written only after results parses, so a malformed string leaves that
            // preference unchanged.
            land = new JSONObject(results);

            AppSettings.prefs.putString(appContext, "currentPick", land.toString());

            // The button is hidden only for mode 3 and a non-student, so students see the buy
            // button in every mode.
            if (!user.optString("usertype").equals("student")) {
                if (mode == 3) {
                    buyButton.setVisibility(View.GONE);
                }
            }
        } catch (JSONException ex) {

        }

// SHOW SPLASH
        WebView splashWebView = (WebView) view.findViewById(R.id.splash1);
        ImageView splashImageView = (ImageView) view.findViewById(R.id.splash);

        // The splash falls back to the static ImageView when there is no images key or its value
        // is empty. Otherwise the WebView shows one picture and the ImageView keeps the visibility
        // its layout gives it.
        if (land.has("images")) {
            if (!land.optString("images").equals("")) {
                // images holds one or more paths separated by a pipe, and only the last is shown.
                // For a value of a.jpg|b.jpg, split gives two entries, lastIndex is 1, and b.jpg
                // is used. A path without the API host in front gets the host prepended, so
                // relative paths become absolute.
                String[] images = land.optString("images").split("\\|");
                int lastIndex = images.length - 1;
                if (!images[lastIndex].startsWith("https://lakeview.example")) {
                    images[lastIndex] = "https://lakeview.example" + images[lastIndex];
                }
                // The URL is HTML-escaped before it goes into the src attribute, so quotes and
                // angle brackets in the path arrive as entities inside it. The div's fixed
                // 160-pixel height with overflow hidden crops the picture to a band at the top.
                splashWebView.loadData("<html><body><div style='background:#0CA872;position:absolute;width:100%;height:160px; overflow:hidden;top:0;left:0;'><img src='" + TextUtils.htmlEncode(images[lastIndex]) + "' style='position:absolute;width:100%;top:0;left:0;'/></div></body></html>", "text/html", null);
                splashWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
            } else {
                splashImageView.setVisibility(View.VISIBLE);
                splashWebView.setVisibility(View.GONE);
            }
        } else {
            splashImageView.setVisibility(View.VISIBLE);
            splashWebView.setVisibility(View.GONE);
        }
// END

        WebView panWeb = (WebView) view.findViewById(R.id.notice);
        // Every server value passes through htmlEncode before it joins the markup, so a
        // description containing < or & is shown literally rather than read as tags. optString
        // returns an empty string for a missing key, so absent fields render as empty labels.
        String resultsPane = "<html><body><h3>" + TextUtils.htmlEncode(land.optString("name")) + "<br/><small>Location : <b>" + TextUtils.htmlEncode(land.optString("location")) + "</b></small></h1>";
        resultsPane += "<p>Land Size : <b>" + TextUtils.htmlEncode(land.optString("size")) + "</b></p>";
        resultsPane += "<p>" + TextUtils.htmlEncode(land.optString("description")) + "</p>";
        resultsPane += "<p>Outright Price : <b>" + TextUtils.htmlEncode(land.optString("currency")) + " " + TextUtils.htmlEncode(land.optString("outright_price")) + "</b></p>";
        resultsPane += "<p>Installment Price : <b>" + TextUtils.htmlEncode(land.optString("currency")) + " " + TextUtils.htmlEncode(land.optString("installment_price")) + "</b></p>";

        resultsPane += "</body></html>";

        panWeb.loadData(resultsPane, "text/html", null);

        Button cancelButton = (Button) view.findViewById(R.id.exit);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupDialog.dismiss();
            }
        });

        // mode 2 only relabels the button; the buy action is the same in every mode.
        if (mode == 2) {
            buyButton.setText("Buy This House");
        }
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The details popup is dismissed first. The buy flow continues in ClientQueryTask,
                // whose result chooses between registration, another page, or the order
                // confirmation, and all of these rely on the landJson stored above.
                popupDialog.dismiss();
                if (AppSettings.messageUtils.isNetworkAvailable(appContext)) {
                    ProgressDialog pGDialog = new ProgressDialog(appContext);
                    pGDialog.setMessage("Loading data");
                    // The empty String array only satisfies execute; fetchClient never reads its
                    // urls argument.
                    new ClientQueryTask(pGDialog).execute(new String[0]);
                } else {
                    Toast.makeText(appContext, "Check your internet connection and retry", Toast.LENGTH_SHORT).show();
                }

            }
        });
        popupDialog.show();
    }

    /**
     * Loads any given URL in a JavaScript-enabled WebView inside the popup, with a progress bar
     * that hides once loading reports 100.
     */
    public static void showWebPage(final Context context, String url) {
        appContext = context;

        popupDialog = new Dialog(context, R.style.MyDialog);

        LayoutInflater li = LayoutInflater.from(context);
        View view = li.inflate(R.layout.webview, null);

        WindowManager.LayoutParams wmlp = popupDialog.getWindow().getAttributes();
        wmlp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        wmlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        webViewProgress = (ProgressBar) view.findViewById(R.id.progressBar);
        // Tints the indeterminate spinner with the green colour resource using SRC_IN, which keeps
        // the drawable's shape and replaces its colour.
        webViewProgress.getIndeterminateDrawable().setColorFilter(appContext.getResources().getColor(R.color.green), android.graphics.PorterDuff.Mode.SRC_IN);
        webViewProgress.setVisibility(View.VISIBLE);

        popupDialog.setContentView(view);
        popupDialog.getWindow().setGravity(Gravity.CENTER);

        WebView panWeb = (WebView) view.findViewById(R.id.notice);

        // A transparent background lets the dialog's styled window show behind the page until the
        // page paints its own.
        panWeb.setBackgroundColor(Color.TRANSPARENT);

        panWeb.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        panWeb.getSettings().setJavaScriptEnabled(true);
        panWeb.loadUrl(url);
        // onProgressChanged reports values from 0 to 100. Every report below 100 shows the bar
        // again, so a new navigation inside the page brings it back until that load completes.
        panWeb.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                webViewProgress.setVisibility(View.VISIBLE);
                if (progress == 100) {
                    webViewProgress.setVisibility(View.GONE);
                }
            }
        });

        ImageView cancelButton = (ImageView) view.findViewById(R.id.close);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupDialog.dismiss();
            }
        });
        popupDialog.show();
    }

    /**
     * Works like showWebPage but for payment pages: it records the land and order JSON, exposes
     * JsBridge to the page as the global object Android, and keeps link clicks inside this
     * WebView. The page ends the flow by calling Android.showToast, which closes the popup.
     */
    public static void showPaymentWebView(final Context context, String url, String land, String order) {
        appContext = context;
        landJson = land;
        orderJson = order;
        try {
            // Only orderid is taken from the order. A malformed order string leaves orderId at its
            // previous value, and the page still loads.
            JSONObject theOrder = new JSONObject(order);
            orderId = theOrder.optString("orderid");
        } catch (JSONException ex) {

        }

        popupDialog = new Dialog(context, R.style.MyDialog);

        LayoutInflater li = LayoutInflater.from(context);
        View view = li.inflate(R.layout.webview, null);

        WindowManager.LayoutParams wmlp = popupDialog.getWindow().getAttributes();
        wmlp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        wmlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        popupDialog.setContentView(view);
        popupDialog.getWindow().setGravity(Gravity.CENTER);

        jsWebProgress = (ProgressBar) view.findViewById(R.id.progressBar);
        // Uses the accent colour, while showWebPage tints its bar green.
        jsWebProgress.getIndeterminateDrawable().setColorFilter(appContext.getResources().getColor(R.color.colorAccent), android.graphics.PorterDuff.Mode.SRC_IN);

        WebView panWeb = (WebView) view.findViewById(R.id.notice);

        // Enable Javascript
        panWeb.addJavascriptInterface(new PopupDialogs.JsBridge(appContext), "Android");
        // An added JavaScript interface becomes visible to the page only from the next page load,
        // which is why the bridge is registered before loadUrl. Only methods annotated with
        // JavascriptInterface are callable from scripts.
        panWeb.getSettings().setJavaScriptEnabled(true);
        panWeb.loadUrl(url);

        panWeb.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                jsWebProgress.setVisibility(View.VISIBLE);
                if (progress == 100) {
                    jsWebProgress.setVisibility(View.GONE);
                }
            }
        });

        // Returning false lets the WebView load every link itself, so redirects from the payment
        // page stay inside the popup instead of being handed to another app.
        panWeb.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });

        ImageView cancelButton = (ImageView) view.findViewById(R.id.close);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupDialog.dismiss();
            }
        });
        popupDialog.show();

    }

    /**
     * Shows the payments of one order. It points paymentsUrl at that order, empties the shared
     * list, starts PaymentsLoadTask, and then attaches a fresh adapter over the same list.
     */
    public static void showPaymentsList(final Context context, String orderId, String title) {
        appContext = context;
        landJson = orderId;

        popupDialog = new Dialog(context, R.style.MyDialog);

        LayoutInflater li = LayoutInflater.from(context);
        View view = li.inflate(R.layout.payments, null);

        WindowManager.LayoutParams wmlp = popupDialog.getWindow().getAttributes();
        wmlp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        wmlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        popupDialog.setContentView(view);
        popupDialog.getWindow().setGravity(Gravity.CENTER);

        TextView info = (TextView) view.findViewById(R.id.label);
        info.setTypeface(AppSettings.fontLight);
        info.setText("Payment for " + title);

        paymentsUrl = "https://api.lakeview.example/ordermanagement/getpayments/" + orderId;
        // Cleared here so the previous order's rows do not show while the new request runs.
        transactions.clear();

        if (AppSettings.messageUtils.isNetworkAvailable(appContext)) {
            ProgressDialog pGDialog = new ProgressDialog(appContext);
            pGDialog.setMessage("Loading your transactions");
            // When this runs on the main thread, the task's onPostExecute is posted to that thread
            // and cannot run until this method returns. So transactionAdapter is assigned below
            // before populateTransactions uses it.
            new PaymentsLoadTask(pGDialog).execute(new String[0]);
        } else {
            Toast.makeText(appContext, "Check your internet connection and retry", Toast.LENGTH_SHORT).show();
        }

        infoListView = (ListView) view.findViewById(R.id.infoSection);
        transactionAdapter = new PaymentAdapter(appContext, transactions);
        infoListView.setAdapter(transactionAdapter);

        Button cancelButton = (Button) view.findViewById(R.id.exit);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupDialog.dismiss();
            }
        });
        popupDialog.show();

    }

    /**
     * Shows the order details with a refund notice, and builds the request only when confirm is
     * pressed. The listener captures orderId from the parameter, which is effectively final.
     */
    public static void showRefundDialog(final Context context, String orderId, String details) {
        appContext = context;
        landJson = orderId;

        popupDialog = new Dialog(context, R.style.MyDialog);

        LayoutInflater li = LayoutInflater.from(context);
        View view = li.inflate(R.layout.refund, null);

        WindowManager.LayoutParams wmlp = popupDialog.getWindow().getAttributes();
        wmlp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        wmlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        popupDialog.setContentView(view);
        popupDialog.getWindow().setGravity(Gravity.CENTER);

        TextView info = (TextView) view.findViewById(R.id.label1);

        info.setText(details + "\n\n" +
                "This action will send a request to lakeview to start processing a refund on the property above." +
                "Click confirm to continue or cancel to return.");

        paymentsUrl = "https://api.lakeview.example/ordermanagement/getpayments/" + orderId;

        Button confirmButton = (Button) view.findViewById(R.id.sendRequest);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The payload is built from the stored user's username and the order id, and
                // RefundRequestTask then posts it. Without network only a toast appears, and the
                // popup stays open.
                if (AppSettings.messageUtils.isNetworkAvailable(appContext)) {
                    try {
                        JSONObject user = new JSONObject(AppSettings.prefs.getString(appContext, "user"));
                        // refundPayload is a fresh object on each press, so keys from an earlier
                        // request never carry over.
                        refundPayload = new JSONObject();
                        refundPayload.put("subject", "Refund Request");
                        refundPayload.put("send_to", user.optString("username"));
                        refundPayload.put("orderid", orderId);
                        refundPayload.put("message", "refund requested");
                    } catch (JSONException ex) {

                    }

                    ProgressDialog pGDialog = new ProgressDialog(appContext);
                    pGDialog.setMessage("Sending your request");
                    new PopupDialogs.RefundRequestTask(pGDialog).execute(new String[0]);
                } else {
                    Toast.makeText(appContext, "Check your internet connection and retry", Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button cancelButton = (Button) view.findViewById(R.id.exit);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupDialog.dismiss();
            }
        });
        popupDialog.show();

    }

    /**
     * Shows the order form for the property in landJson: a details text, a payment plan spinner, a
     * quantity field and an optional agent number. The buy button checks quantity and then plan,
     * builds requestPayload, and starts OrderCreateTask.
     */
    public static void showConfirmOrder(final Context context) {
        appContext = context;

        popupDialog = new Dialog(context, R.style.MyDialog);

        LayoutInflater li = LayoutInflater.from(context);
        View view = li.inflate(R.layout.confirmorder, null);

        WindowManager.LayoutParams wmlp = popupDialog.getWindow().getAttributes();
        wmlp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        wmlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        popupDialog.setContentView(view);
        popupDialog.getWindow().setGravity(Gravity.CENTER);
        quantityValidation = (TextView) view.findViewById(R.id.quantityvalidation);
        paymentPlanValidation = (TextView) view.findViewById(R.id.paymentplanvalidation);

        landDetailsView = (TextView) view.findViewById(R.id.landdetails);

        try {
            // landJson must hold the property JSON stored by showLandDetails. A parse error is
            // only logged, and landObject then keeps its previous value.
            landObject = new JSONObject(landJson);
        } catch (JSONException ex) {
            Log.e("Lakeview", "Error", ex);
        }

        // Each line is a label plus an optString value, empty when the key is absent. The prices
        // are always labelled GHS here, whatever currency the property JSON carries.
        landDetailsView.setText("Location" + landObject.optString("location")
                + "\n" + "Size:" + landObject.optString("size")
                + "\n" + "Outright Price: GHS " + landObject.optString("outright_price")
                + "\n" + "Installment Price: GHS " + landObject.optString("installment_price")
                + "\n");


// PAYMENT PLANS SPINNER
        paymentPlanSpinner = (Spinner) view.findViewById(R.id.paymentplan);
        // Index 0 is a prompt, not a plan. The buy check treats position 0 as nothing chosen, and
        // the other two strings are sent as the payment_plan value.
        String[] planArray = new String[]{"Select your Payment Plan", "outright", "installment"};

        // An anonymous adapter draws each row in AppSettings.fontLight, both the closed spinner
        // and its drop-down. The cast requires every row view to be a TextView.
        ArrayAdapter<String> planAdapter = new ArrayAdapter<String>(appContext, R.layout.spinner_item, planArray) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ((TextView) view).setTypeface(AppSettings.fontLight);
                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                ((TextView) view).setTypeface(AppSettings.fontLight);
                return view;
            }
        };

        planAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        paymentPlanSpinner.setAdapter(planAdapter);
// END

        quantityField = (EditText) view.findViewById(R.id.quantity);
        // The agent number is optional and is copied into the payload as typed, even when empty.
        agentIdField = (EditText) view.findViewById(R.id.agent_id);

        Button cancelButton = (Button) view.findViewById(R.id.exit);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupDialog.dismiss();
            }
        });

        Button buyButton = (Button) view.findViewById(R.id.buy);

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // Checks run in a fixed order and show one message at a time: an empty
                    // quantity, then a quantity of 0 or less, then the prompt still selected in
                    // the plan spinner. For example, 2 with installment passes, while 0 shows the
                    // quantity message even when a plan is chosen.
                    if (quantityField.getText().toString().length() == 0) {
                        quantityValidation.setVisibility(View.VISIBLE);
                        paymentPlanValidation.setVisibility(View.GONE);
                    } else {
                        // Integer.parseInt runs on the untrimmed text, so a quantity typed with
                        // surrounding spaces goes to the NumberFormatException handler and is
                        // refused. The payload below gets the trimmed text.
                        int quantity = Integer.parseInt(quantityField.getText().toString());
                        if (quantity <= 0) {
                            quantityValidation.setVisibility(View.VISIBLE);
                            paymentPlanValidation.setVisibility(View.GONE);
                        } else if (paymentPlanSpinner.getSelectedItemPosition() == 0) {
                            quantityValidation.setVisibility(View.GONE);
                            paymentPlanValidation.setVisibility(View.VISIBLE);
                        } else {
                            quantityValidation.setVisibility(View.GONE);
                            paymentPlanValidation.setVisibility(View.GONE);

                            if (AppSettings.messageUtils.isNetworkAvailable(appContext)) {
                                // The user JSON from preferences supplies the username. If it
                                // fails to parse, control lands in the empty JSONException handler
                                // and no order is sent.
                                JSONObject user = new JSONObject(AppSettings.prefs.getString(appContext, "user"));
                                requestPayload = new JSONObject();
                                requestPayload.put("username", user.optString("username"));
                                requestPayload.put("product_name", landObject.optString("name"));
                                requestPayload.put("quantity", quantityField.getText().toString().trim());
                                // getSelectedItem returns the chosen array string, either outright
                                // or installment.
                                requestPayload.put("payment_plan", paymentPlanSpinner.getSelectedItem());
                                requestPayload.put("agent_number", agentIdField.getText().toString());
                                ProgressDialog pGDialog = new ProgressDialog(appContext);
                                pGDialog.setMessage("Processing Order");
                                new OrderCreateTask(pGDialog).execute(new String[0]);
                            } else {
                                Toast.makeText(appContext, "Check your internet connection and retry", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } catch (JSONException ex) {

                } catch (NumberFormatException ex) {
                    // A quantity too large for an int is refused like an empty one.
                    quantityValidation.setVisibility(View.VISIBLE);
                    paymentPlanValidation.setVisibility(View.GONE);
                }
            }
        });
        popupDialog.show();

    }

    /**
     * Shows the client registration form, prefilled from the logged-in user and from user, the
     * client record ClientQueryTask received (an empty object when none came back). The first next
     * button checks gender and date of birth and starts requestPayload. The second checks contact,
     * ID and next-of-kin fields, adds them, and registers through ClientRegisterTask once the
     * terms box is ticked.
     */
    public static void showClientRegistration(final Context context, JSONObject user) {
        appContext = context;

        popupDialog = new Dialog(context, R.style.MyDialog);

        LayoutInflater li = LayoutInflater.from(context);
        View view = li.inflate(R.layout.activity_client_login, null);

        WindowManager.LayoutParams wmlp = popupDialog.getWindow().getAttributes();
        wmlp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        wmlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;


        popupDialog.setContentView(view);
        popupDialog.getWindow().setGravity(Gravity.CENTER);

        // All three panels are looked up so the next buttons can switch between them. Which panel
        // shows first comes from the layout.
        personalInfoLayout = (LinearLayout) view.findViewById(R.id.personalinfo);
        contactInfoLayout = (LinearLayout) view.findViewById(R.id.contactinfo);
        finalInfoLayout = (LinearLayout) view.findViewById(R.id.finalinfo);

        forgotPasswordLink = (TextView) view.findViewById(R.id.fgt);
        registerLink = (TextView) view.findViewById(R.id.register);

        ImageView cancelButton = (ImageView) view.findViewById(R.id.close);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupDialog.dismiss();
            }
        });

        // The next2 listener captures this box and reads it when pressed, not when the form opens.
        CheckBox termsCheckBox = (CheckBox) view.findViewById(R.id.checkBox);

        idNumberValidation = (TextView) view.findViewById(R.id.idnumbervalidation);
        idTypeValidation = (TextView) view.findViewById(R.id.idtypevalidation);
        fnameValidation = (TextView) view.findViewById(R.id.fnamevalidation);
        lnameValidation = (TextView) view.findViewById(R.id.lnamevalidation);
        genderValidation = (TextView) view.findViewById(R.id.gendervalidation);
        dobValidation = (TextView) view.findViewById(R.id.dobvalidation);

        contactTelValidation = (TextView) view.findViewById(R.id.contacttelvalidation);
        emailValidation = (TextView) view.findViewById(R.id.emailvalidation);
        houseNoValidation = (TextView) view.findViewById(R.id.housenosvalidation);
        streetNameValidation = (TextView) view.findViewById(R.id.streetnamevalidation);
        digitalAddressValidation = (TextView) view.findViewById(R.id.digitaladdressvalidation);
        landmarkValidation = (TextView) view.findViewById(R.id.landmarkvalidation);
        kinNameValidation = (TextView) view.findViewById(R.id.kinnamevalidation);
        kinContactValidation = (TextView) view.findViewById(R.id.kincontactvalidation);
        kinRelationshipValidation = (TextView) view.findViewById(R.id.kinrelationshipvalidation);


        firstNameField = (EditText) view.findViewById(R.id.fname);
        idNumberField = (EditText) view.findViewById(R.id.idnumber);
        lastNameField = (EditText) view.findViewById(R.id.lname);
        contactTelField = (EditText) view.findViewById(R.id.contacttel);
        emailField = (EditText) view.findViewById(R.id.email);
        houseNumberField = (EditText) view.findViewById(R.id.housenos);
        streetNameField = (EditText) view.findViewById(R.id.streetname);
        digitalAddressField = (EditText) view.findViewById(R.id.digitaladdress);
        landmarkField = (EditText) view.findViewById(R.id.landmark);
        kinNameField = (EditText) view.findViewById(R.id.kinname);
        kinContactField = (EditText) view.findViewById(R.id.kincontact);
        kinRelationshipField = (EditText) view.findViewById(R.id.kinrelationship);
        dobField = (EditText) view.findViewById(R.id.dob);
        // With no key listener the field accepts no typing, so a date can enter only through the
        // picker below.
        dobField.setKeyListener(null);
        dobField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on today's date each time, not on a date already in the field.
                final Calendar c = Calendar.getInstance();
                int mYear = c.get(Calendar.YEAR);
                int mMonth = c.get(Calendar.MONTH);
                int mDay = c.get(Calendar.DAY_OF_MONTH);


                DatePickerDialog datePickerDialog = new DatePickerDialog(appContext,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                // monthOfYear is zero-based, hence the +1. Choosing 5 March 2000
                                // gives year 2000, monthOfYear 2 and dayOfMonth 5, producing the
                                // text 3/5/2000: month first, without zero padding.
                                dobField.setText((monthOfYear + 1) + "/" + dayOfMonth + "/"
                                        + year);

                            }
                        }, mYear, mMonth, mDay);
                datePickerDialog.show();
            }
        });

//        GENDER SPINNER
        genderSpinner = (Spinner) view.findViewById(R.id.gender);
        // Index 0 is the prompt. next1 refuses position 0 and otherwise sends Male or Female
        // exactly as written here.
        String[] items = new String[]{"Select your gender", "Male", "Female"};
        ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(appContext, R.layout.spinner_item, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ((TextView) view).setTypeface(AppSettings.fontLight);
                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                ((TextView) view).setTypeface(AppSettings.fontLight);
                return view;
            }
        };
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderSpinner.setAdapter(genderAdapter);
// END

        //    ID TYPE SPINNER
        idTypeSpinner = (Spinner) view.findViewById(R.id.idtype);
        // Index 0 is the prompt the contact step refuses; the other labels are sent verbatim as
        // id_type.
        items = new String[]{"Select your ID Type", "Voter's ID", "Driver's License", "NHIS", "Passport", "National ID Card"};
        ArrayAdapter<String> idAdapter = new ArrayAdapter<String>(appContext, R.layout.spinner_item, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ((TextView) view).setTypeface(AppSettings.fontLight);
                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                ((TextView) view).setTypeface(AppSettings.fontLight);
                return view;
            }
        };
        idAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        idTypeSpinner.setAdapter(idAdapter);
// END

        try {

            // Prefill draws on two sources. The email field always gets the logged-in username,
            // while the last-name field takes user's fullname when present and the stored fullname
            // otherwise, overwriting the line before it. Every other field is empty when user
            // lacks the key, because optString returns an empty string.
            JSONObject loggedInUser = new JSONObject(AppSettings.prefs.getString(context, "user"));

            lastNameField.setText(loggedInUser.optString("fullname"));
            emailField.setText(loggedInUser.optString("username"));

            lastNameField.setText(user.optString("fullname", loggedInUser.optString("fullname")));
            contactTelField.setText(user.optString("telephone"));
            houseNumberField.setText(user.optString("house_number"));
            streetNameField.setText(user.optString("streetname"));
            digitalAddressField.setText(user.optString("digital_address"));
            landmarkField.setText(user.optString("landmark"));
            kinNameField.setText(user.optString("nextofkin"));
            kinContactField.setText(user.optString("telephone2"));
            kinRelationshipField.setText(user.optString("relationship_to_nextofkin"));
            dobField.setText(user.optString("date_of_birth"));
            // Maps the stored gender to spinner positions: Male gives 1, Female gives 2. Anything
            // else, including a missing value or a different case such as male, falls back to the
            // prompt at 0.
            genderSpinner.setSelection(user.optString("gender").equals("Male")?1:user.optString("gender").equals("Female")?2:0);

        } catch (JSONException ex) {

        }


        // next3 starts ClientRegisterTask at once with whatever requestPayload holds at that
        // moment. It skips the field checks and the terms box that next2 applies.
        next3Button = (Button) view.findViewById(R.id.next3);

        next3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (AppSettings.messageUtils.isNetworkAvailable(appContext)) {
                    ProgressDialog pGDialog = new ProgressDialog(appContext);
                    pGDialog.setMessage("Loading data");
                    new PopupDialogs.ClientRegisterTask(pGDialog).execute(new String[0]);
                } else {
                    Toast.makeText(appContext, "Check your internet connection and retry", Toast.LENGTH_SHORT).show();
                }

            }
        });

        next1Button = (Button) view.findViewById(R.id.next1);

        next1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order and stop at the first failure, and hideValidationErrors runs
                // in every branch so only one message is visible. A date must have at least two
                // characters, so the picker's shortest output, such as 1/1/2000, always passes.
                if (genderSpinner.getSelectedItemPosition() == 0) {
                    hideValidationErrors();
                    genderValidation.setVisibility(View.VISIBLE);

                } else if (dobField.getText().toString().length() < 2) {
                    hideValidationErrors();
                    dobValidation.setVisibility(View.VISIBLE);
                } else {
                    hideValidationErrors();
                    try {
                        // A new payload starts here, so this step must run before next2, which
                        // only adds keys to this object. Going back to step one and pressing next1
                        // again discards everything added later.
                        requestPayload = new JSONObject();
                        JSONObject user = new JSONObject(AppSettings.prefs.getString(appContext, "user"));

                        requestPayload.put("username", user.optString("username").trim());
                        requestPayload.put("gender", genderSpinner.getSelectedItem());
                        requestPayload.put("date_of_birth", dobField.getText().toString().trim());

                        personalInfoLayout.setVisibility(View.GONE);
                        finalInfoLayout.setVisibility(View.GONE);
                        // The form moves to the contact panel only after the payload is built. A
                        // JSON failure leaves it on the personal step and logs the error.
                        contactInfoLayout.setVisibility(View.VISIBLE);
                    } catch (JSONException ex) {
                        Log.e("Lakeview", "Error", ex);

                    }

                }
            }
        });

        next2Button = (Button) view.findViewById(R.id.next2);

        next2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every text check needs at least two characters, so a single letter fails while
                // any two characters pass. The checks follow the field order shown, and the
                // digital address is collected but never checked.
                if (contactTelField.getText().toString().length() < 2) {
                    hideValidationErrors();
                    contactTelValidation.setVisibility(View.VISIBLE);

                } else if (emailField.getText().toString().length() < 2) {
                    hideValidationErrors();
                    emailValidation.setVisibility(View.VISIBLE);

                } else if (houseNumberField.getText().toString().length() < 2) {
                    hideValidationErrors();
                    houseNoValidation.setVisibility(View.VISIBLE);

                } else if (idNumberField.getText().toString().length() < 2) {
                    hideValidationErrors();
                    idNumberValidation.setVisibility(View.VISIBLE);

                } else if (idTypeSpinner.getSelectedItemPosition() == 0) {
                    hideValidationErrors();
                    idTypeValidation.setVisibility(View.VISIBLE);

                } else if (streetNameField.getText().toString().length() < 2) {
                    hideValidationErrors();
                    streetNameValidation.setVisibility(View.VISIBLE);

                } else if (landmarkField.getText().toString().length() < 2) {
                    hideValidationErrors();
                    landmarkValidation.setVisibility(View.VISIBLE);

                } else if (kinNameField.getText().toString().length() < 2) {
                    hideValidationErrors();
                    kinNameValidation.setVisibility(View.VISIBLE);

                } else if (kinContactField.getText().toString().length() < 2) {
                    hideValidationErrors();
                    kinContactValidation.setVisibility(View.VISIBLE);

                } else if (kinRelationshipField.getText().toString().length() < 2) {
                    hideValidationErrors();
                    kinRelationshipValidation.setVisibility(View.VISIBLE);

                }  else {

                    hideValidationErrors();

                    try {
                        // The next-of-kin contact is written twice: as nextofkin_telephone and as
                        // telephone2. telephone2 is the key the prefill reads kinContactField
                        // from.
                        requestPayload.put("telephone", contactTelField.getText().toString().trim());
                        requestPayload.put("email", emailField.getText().toString().trim());
                        requestPayload.put("house_number", houseNumberField.getText().toString().trim());
                        requestPayload.put("streetname", streetNameField.getText().toString().trim());
                        requestPayload.put("digital_address", digitalAddressField.getText().toString().trim());
                        requestPayload.put("id_type", idTypeSpinner.getSelectedItem().toString().trim());
                        requestPayload.put("id_number", idNumberField.getText().toString().trim());
                        requestPayload.put("landmark", landmarkField.getText().toString().trim());
                        requestPayload.put("nextofkin", kinNameField.getText().toString().trim());
                        requestPayload.put("nextofkin_telephone", kinContactField.getText().toString().trim());
                        requestPayload.put("telephone2", kinContactField.getText().toString().trim());
                        requestPayload.put("relationship_to_nextofkin", kinRelationshipField.getText().toString().trim());


                        // Network is checked before the terms box. Unlike the student form, the
                        // client form registers directly from this step instead of moving to the
                        // final panel.
                        if (AppSettings.messageUtils.isNetworkAvailable(appContext)) {
                            if (termsCheckBox.isChecked()) {
                                ProgressDialog pGDialog = new ProgressDialog(appContext);
                                pGDialog.setMessage("Registering you as a client");
                                new PopupDialogs.ClientRegisterTask(pGDialog).execute(new String[0]);
                            } else {
                                Toast.makeText(appContext, "Click on the checkbox to agree to our terms and conditions before you can continue", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(appContext, "Check your internet connection and retry", Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException ex) {
                        Log.e("Lakeview", "Error", ex);
                    }

                }
            }
        });


        popupDialog.show();


    }

    /**
     * Has the same structure as the client form but adds a third step. next2 collects contact and
     * next-of-kin data and moves to the final panel, where next3 checks student number, ID,
     * faculty, hall, level and institution, then registers through StudentRegisterTask. The ID
     * fields belong to that last step here, not the contact step.
     */
    public static void showStudentRegistration(final Context context, JSONObject user) {
        appContext = context;

        popupDialog = new Dialog(context, R.style.MyDialog);

        LayoutInflater li = LayoutInflater.from(context);
        View view = li.inflate(R.layout.activity_student_login, null);

        WindowManager.LayoutParams wmlp = popupDialog.getWindow().getAttributes();
        wmlp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        wmlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;


        popupDialog.setContentView(view);
        popupDialog.getWindow().setGravity(Gravity.CENTER);

        personalInfoLayout = (LinearLayout) view.findViewById(R.id.personalinfo);
        contactInfoLayout = (LinearLayout) view.findViewById(R.id.contactinfo);
        finalInfoLayout = (LinearLayout) view.findViewById(R.id.finalinfo);

        forgotPasswordLink = (TextView) view.findViewById(R.id.fgt);
        registerLink = (TextView) view.findViewById(R.id.register);

        ImageView cancelButton = (ImageView) view.findViewById(R.id.close);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupDialog.dismiss();
            }
        });

        // In this layout the terms box has the id terms, not checkBox as in the client layout.
        CheckBox termsCheckBox = (CheckBox) view.findViewById(R.id.terms);

        // Only this dialog assigns these academic message views; hideValidationErrors skips them
        // while they are still null.
        studentNumberValidation = (TextView) view.findViewById(R.id.studentNumbervalidation);
        idNumberValidation = (TextView) view.findViewById(R.id.idnumbervalidation);
        idTypeValidation = (TextView) view.findViewById(R.id.idtypevalidation);
        facultyValidation = (TextView) view.findViewById(R.id.facultyvalidation);
        hallValidation = (TextView) view.findViewById(R.id.hallvalidation);
        levelValidation = (TextView) view.findViewById(R.id.level_validation);
        institutionValidation = (TextView) view.findViewById(R.id.institutionvalidation);


        fnameValidation = (TextView) view.findViewById(R.id.fnamevalidation);
        lnameValidation = (TextView) view.findViewById(R.id.lnamevalidation);
        genderValidation = (TextView) view.findViewById(R.id.gendervalidation);
        dobValidation = (TextView) view.findViewById(R.id.dobvalidation);

        contactTelValidation = (TextView) view.findViewById(R.id.contacttelvalidation);
        emailValidation = (TextView) view.findViewById(R.id.emailvalidation);
        houseNoValidation = (TextView) view.findViewById(R.id.housenosvalidation);
        streetNameValidation = (TextView) view.findViewById(R.id.streetnamevalidation);
        digitalAddressValidation = (TextView) view.findViewById(R.id.digitaladdressvalidation);
        landmarkValidation = (TextView) view.findViewById(R.id.landmarkvalidation);
        kinNameValidation = (TextView) view.findViewById(R.id.kinnamevalidation);
        kinContactValidation = (TextView) view.findViewById(R.id.kincontactvalidation);
        kinRelationshipValidation = (TextView) view.findViewById(R.id.kinrelationshipvalidation);


        studentNumberField = (EditText) view.findViewById(R.id.studentNumber);
        idNumberField = (EditText) view.findViewById(R.id.idnumber);

        facultyField = (EditText) view.findViewById(R.id.faculty);
        hallField = (EditText) view.findViewById(R.id.hall);
        levelField = (EditText) view.findViewById(R.id.level_);
        institutionField = (EditText) view.findViewById(R.id.institution);

        firstNameField = (EditText) view.findViewById(R.id.fname);
        lastNameField = (EditText) view.findViewById(R.id.lname);
        contactTelField = (EditText) view.findViewById(R.id.contacttel);
        emailField = (EditText) view.findViewById(R.id.email);
        houseNumberField = (EditText) view.findViewById(R.id.housenos);
        streetNameField = (EditText) view.findViewById(R.id.streetname);
        digitalAddressField = (EditText) view.findViewById(R.id.digitaladdress);
        landmarkField = (EditText) view.findViewById(R.id.landmark);
        kinNameField = (EditText) view.findViewById(R.id.kinname);
        kinContactField = (EditText) view.findViewById(R.id.kincontact);
        kinRelationshipField = (EditText) view.findViewById(R.id.kinrelationship);
        dobField = (EditText) view.findViewById(R.id.dob);
        dobField.setKeyListener(null);
        dobField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar c = Calendar.getInstance();
                int mYear = c.get(Calendar.YEAR);
                int mMonth = c.get(Calendar.MONTH);
                int mDay = c.get(Calendar.DAY_OF_MONTH);


                DatePickerDialog datePickerDialog = new DatePickerDialog(appContext,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                dobField.setText((monthOfYear + 1) + "/" + dayOfMonth + "/"
                                        + year);

                            }
                        }, mYear, mMonth, mDay);
                datePickerDialog.show();
            }
        });

//        GENDER SPINNER
        genderSpinner = (Spinner) view.findViewById(R.id.gender);
        String[] items = new String[]{"Select your gender", "Male", "Female"};
        ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(appContext, R.layout.spinner_item, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ((TextView) view).setTypeface(AppSettings.fontLight);
                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                ((TextView) view).setTypeface(AppSettings.fontLight);
                return view;
            }
        };
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderSpinner.setAdapter(genderAdapter);
// END

        //    ID TYPE SPINNER
        idTypeSpinner = (Spinner) view.findViewById(R.id.idtype);
        items = new String[]{"Select your ID Type", "Voter's ID", "Driver's License", "NHIS", "Passport", "National ID Card"};
        ArrayAdapter<String> idAdapter = new ArrayAdapter<String>(appContext, R.layout.spinner_item, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ((TextView) view).setTypeface(AppSettings.fontLight);
                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                ((TextView) view).setTypeface(AppSettings.fontLight);
                return view;
            }
        };
        idAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        idTypeSpinner.setAdapter(idAdapter);

        try {

            // Prefill follows the same two-source rules as the client form, so an empty user still
            // yields the logged-in username and fullname.
            JSONObject loggedInUser = new JSONObject(AppSettings.prefs.getString(context, "user"));

            lastNameField.setText(loggedInUser.optString("fullname"));
            emailField.setText(loggedInUser.optString("username"));

            lastNameField.setText(user.optString("fullname", loggedInUser.optString("fullname")));
            contactTelField.setText(user.optString("telephone"));
            houseNumberField.setText(user.optString("house_number"));
            streetNameField.setText(user.optString("streetname"));
            digitalAddressField.setText(user.optString("digital_address"));
            landmarkField.setText(user.optString("landmark"));
            kinNameField.setText(user.optString("nextofkin"));
            kinContactField.setText(user.optString("telephone2"));
            kinRelationshipField.setText(user.optString("relationship_to_nextofkin"));
            dobField.setText(user.optString("date_of_birth"));
            genderSpinner.setSelection(user.optString("gender").equals("Male")?1:user.optString("gender").equals("Female")?2:0);

        } catch (JSONException ex) {

        }

// END

        next3Button = (Button) view.findViewById(R.id.next3);

        next3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The final step assumes requestPayload already holds the personal and contact
                // keys from next1 and next2; it adds the academic and ID values before posting.
                // Each text field needs two or more characters, so a level of 1 is refused while
                // 100 passes.
                if (studentNumberField.getText().toString().length() < 2) {
                    hideValidationErrors();
                    studentNumberValidation.setVisibility(View.VISIBLE);

                } else if (idNumberField.getText().toString().length() < 2) {
                    hideValidationErrors();
                    idNumberValidation.setVisibility(View.VISIBLE);

                } else if (idTypeSpinner.getSelectedItemPosition() == 0) {
                    hideValidationErrors();
                    idTypeValidation.setVisibility(View.VISIBLE);
                } else if (facultyField.getText().toString().length() < 2) {
                    hideValidationErrors();
                    facultyValidation.setVisibility(View.VISIBLE);

                } else if (hallField.getText().toString().length() < 2) {
                    hideValidationErrors();
                    hallValidation.setVisibility(View.VISIBLE);
                } else if (levelField.getText().toString().length() < 2) {
                    hideValidationErrors();
                    levelValidation.setVisibility(View.VISIBLE);
                } else if (institutionField.getText().toString().length() < 2) {
                    hideValidationErrors();
                    institutionValidation.setVisibility(View.VISIBLE);
                }  else {
                    hideValidationErrors();
                    try {
                        requestPayload.put("institution", institutionField.getText().toString().trim());
                        requestPayload.put("level", levelField.getText().toString().trim());
                        requestPayload.put("hall", hallField.getText().toString().trim());
                        requestPayload.put("faculty", facultyField.getText().toString().trim());
                        requestPayload.put("id_type", idTypeSpinner.getSelectedItem().toString().trim());
                        requestPayload.put("id_number", idNumberField.getText().toString().trim());
                        requestPayload.put("student_number", studentNumberField.getText().toString().trim());

                        // As on the client form, network is checked before the terms box. A
                        // missing tick only shows a toast and leaves the payload intact, so the
                        // user can tick the box and press again.
                        if (AppSettings.messageUtils.isNetworkAvailable(appContext)) {
                            if (termsCheckBox.isChecked()) {
                                ProgressDialog pGDialog = new ProgressDialog(appContext);
                                pGDialog.setMessage("Registering you as a student");
                                new PopupDialogs.StudentRegisterTask(pGDialog).execute(new String[0]);
                            } else {
                                Toast.makeText(appContext, "Click on the checkbox to agree to our terms and conditions before you can continue", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(appContext, "Check your internet connection and retry", Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException ex) {
                        Log.e("Lakeview", "Error", ex);
                    }

                }

            }
        });

        next1Button = (Button) view.findViewById(R.id.next1);

        next1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (genderSpinner.getSelectedItemPosition() == 0) {
                    hideValidationErrors();
                    genderValidation.setVisibility(View.VISIBLE);

                } else if (dobField.getText().toString().length() < 2) {
                    hideValidationErrors();
                    dobValidation.setVisibility(View.VISIBLE);
                } else {
                    hideValidationErrors();
                    try {
                        // Starts the payload afresh, as in the client form, with the trimmed
                        // logged-in username.
                        requestPayload = new JSONObject();
                        JSONObject loggedInUser = new JSONObject(AppSettings.prefs.getString(appContext, "user"));

                        requestPayload.put("username", loggedInUser.optString("username").trim());
                        requestPayload.put("gender", genderSpinner.getSelectedItem());
                        requestPayload.put("date_of_birth", dobField.getText().toString().trim());

                        personalInfoLayout.setVisibility(View.GONE);
                        finalInfoLayout.setVisibility(View.GONE);
                        contactInfoLayout.setVisibility(View.VISIBLE);
                    } catch (JSONException ex) {
                        Log.e("Lakeview", "Error", ex);

                    }

                }
            }
        });

        next2Button = (Button) view.findViewById(R.id.next2);

        next2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The student contact step skips the ID checks, which belong to the final step
                // here. Like the client form, it never checks the digital address.
                if (contactTelField.getText().toString().length() < 2) {
                    hideValidationErrors();
                    contactTelValidation.setVisibility(View.VISIBLE);

                } else if (emailField.getText().toString().length() < 2) {
                    hideValidationErrors();
                    emailValidation.setVisibility(View.VISIBLE);

                } else if (houseNumberField.getText().toString().length() < 2) {
                    hideValidationErrors();
                    houseNoValidation.setVisibility(View.VISIBLE);

                }
                else if (streetNameField.getText().toString().length() < 2) {
                    hideValidationErrors();
                    streetNameValidation.setVisibility(View.VISIBLE);

                } else if (landmarkField.getText().toString().length() < 2) {
                    hideValidationErrors();
                    landmarkValidation.setVisibility(View.VISIBLE);

                } else if (kinNameField.getText().toString().length() < 2) {
                    hideValidationErrors();
                    kinNameValidation.setVisibility(View.VISIBLE);

                } else if (kinContactField.getText().toString().length() < 2) {
                    hideValidationErrors();
                    kinContactValidation.setVisibility(View.VISIBLE);

                } else if (kinRelationshipField.getText().toString().length() < 2) {
                    hideValidationErrors();
                    kinRelationshipValidation.setVisibility(View.VISIBLE);

                }  else {

                    hideValidationErrors();

                    try {
                        requestPayload.put("telephone", contactTelField.getText().toString().trim());
                        requestPayload.put("email", emailField.getText().toString().trim());
                        requestPayload.put("house_number", houseNumberField.getText().toString().trim());
                        requestPayload.put("streetname", streetNameField.getText().toString().trim());
                        requestPayload.put("digital_address", digitalAddressField.getText().toString().trim());
                        requestPayload.put("landmark", landmarkField.getText().toString().trim());
                        requestPayload.put("nextofkin", kinNameField.getText().toString().trim());
                        requestPayload.put("nextofkin_telephone", kinContactField.getText().toString().trim());
                        requestPayload.put("telephone2", kinContactField.getText().toString().trim());
                        requestPayload.put("relationship_to_nextofkin", kinRelationshipField.getText().toString().trim());

                        // After the keys are added only the final panel stays visible; nothing is
                        // sent until next3 passes its checks.
                        contactInfoLayout.setVisibility(View.GONE);
                        personalInfoLayout.setVisibility(View.GONE);
                        finalInfoLayout.setVisibility(View.VISIBLE);

                    } catch (JSONException ex) {
                        Log.e("Lakeview", "Error", ex);
                    }

                }
            }
        });


        popupDialog.show();


    }

    /**
     * Hides every validation message before one is shown again. The personal and contact message
     * views must already be assigned by a registration dialog, since they are used without a null
     * check.
     */
    public static void hideValidationErrors() {
        fnameValidation.setVisibility(View.GONE);
        lnameValidation.setVisibility(View.GONE);
        genderValidation.setVisibility(View.GONE);
        dobValidation.setVisibility(View.GONE);

        contactTelValidation.setVisibility(View.GONE);
        emailValidation.setVisibility(View.GONE);
        houseNoValidation.setVisibility(View.GONE);
        streetNameValidation.setVisibility(View.GONE);
        digitalAddressValidation.setVisibility(View.GONE);
        landmarkValidation.setVisibility(View.GONE);
        kinNameValidation.setVisibility(View.GONE);
        kinContactValidation.setVisibility(View.GONE);
        // Also the ID, kin and academic messages; the academic ones are null until the student dialog opens.
        for (TextView validation : new TextView[]{idNumberValidation, idTypeValidation, kinRelationshipValidation,
                studentNumberValidation, facultyValidation, hallValidation, levelValidation, institutionValidation}) {
            if (validation != null) {
                validation.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Replaces the shared list with one Label per element of the JSON array in results, each built
     * from that element's JSON text. An empty array leaves the list empty and still refreshes the
     * adapter. Text that is not an array, or an element that is not an object, stops at the logged
     * exception: rows added before it stay, and the adapter is not refreshed.
     */
    public static void populateTransactions(String results) {
        transactions.clear();
        try {
            JSONArray a = new JSONArray(results);

            for (int i = 0; i < a.length(); i++) {
                JSONObject order = a.getJSONObject(i);

                transactions.add(new Label(order.toString()));
            }
            transactionAdapter.notifyDataSetChanged();

        } catch (JSONException ex) {
            Log.e("Lakeview", "Error", ex);

        }
    }

    /**
     * Fetches the payments at paymentsUrl. Like every task here, it is a raw AsyncTask whose
     * background method stores the reply in response and returns null; the Bitmap typing carries
     * nothing, and onPostExecute reads response on the main thread.
     */
    public static class PaymentsLoadTask extends AsyncTask {
        ProgressDialog progressDialog;
        String response;

        public PaymentsLoadTask(ProgressDialog pDialog) {
            progressDialog = pDialog;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // params is the String array given to execute, and its contents are never read.
            return fetchPayments((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // result is always null; the cast only matches the handler's parameter type.
            handlePayments((Bitmap) result);
        }

        protected Bitmap fetchPayments(String... urls) {
            try {
                // Any failure, whether a bad URL or a request error, is swallowed and leaves
                // response null.
                URL u = new URL(paymentsUrl);
                response = WebService.getRequest(u);
            } catch (Exception ex) {
            }
            return null;
        }

        protected void handlePayments(Bitmap b) {
            try {
                // A null response makes toString throw, and the catch logs it. The progress dialog
                // is dismissed in every case because that call comes after the try.
                PopupDialogs.populateTransactions(response.toString());

            } catch (Exception ex) {
                Log.e("Lakeview", "Error", ex);
            }
            progressDialog.dismiss();
        }
    }

    /**
     * Asks the server whether the logged-in user already has a client record and routes the buy
     * flow on the answer. The user cannot cancel its progress dialog while it runs.
     */
    public static class ClientQueryTask extends AsyncTask {
        ProgressDialog progressDialog;
        String response;

        public ClientQueryTask(ProgressDialog pDialog) {
            progressDialog = pDialog;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchClient((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleClientResult((Bitmap) result);
        }

        protected Bitmap fetchClient(String... urls) {
            try {
                JSONObject user = new JSONObject(AppSettings.prefs.getString(appContext, "user"));
                // The username from the stored user is appended to the path as is.
                URL u = new URL("https://api.lakeview.example/clientmanagement/queryclient/" + user.optString("username"));
                response = WebService.getRequest(u);
            } catch (Exception ex) {
            }
            return null;
        }

        protected void handleClientResult(Bitmap b) {
            try {
                JSONObject client = new JSONObject();

                // An invalid or missing reply leaves client as an empty object, which is treated
                // like a record without a username, so a failed lookup leads to registration.
                if (AppSettings.messageUtils.isValidJson(response)) {
                    client = new JSONObject(response);
                }

                if (!client.has("username")) {
                    JSONObject user = new JSONObject();

                    if (AppSettings.messageUtils.isValidJson(AppSettings.prefs.getString(appContext, "user"))) {
                        user = new JSONObject(AppSettings.prefs.getString(appContext, "user"));

                    }
                    // usertype student selects the student form and anything else the client form.
                    // client is passed for prefill, and the reg preference is set to true once the
                    // form is shown.
                    if (user.optString("usertype").equals("student")) {
                        PopupDialogs.showStudentRegistration(appContext, client);
                    } else {
                        PopupDialogs.showClientRegistration(appContext, client);
                    }
                    AppSettings.prefs.putString(appContext, "reg", "true");
                } else {
                    // A found record is cached as userCheck, and then two checks run in order. If
                    // id_image is not under the upload path, the user goes to page 6. Otherwise,
                    // if profile_pic is not under it, the user goes to page 7. The order form
                    // opens only when both are present.
                    AppSettings.prefs.putString(appContext, "userCheck", client.toString());

                    if (!client.optString("id_image").contains("components/uploads/user")) {
                        ((HomeActivity) appContext).navigateTo(6);
                    } else if (!client.optString("profile_pic").contains("components/uploads/user")) {
                        ((HomeActivity) appContext).navigateTo(7);
                    } else {
                        PopupDialogs.showConfirmOrder(appContext);
                    }
                }

            } catch (Exception ex) {
                Log.e("Lakeview", "Error", ex);
            }
            progressDialog.dismiss();
        }
    }

    /**
     * Posts requestPayload to the client registration endpoint; on success it closes the form and
     * moves to page 7.
     */
    public static class ClientRegisterTask extends AsyncTask {
        ProgressDialog progressDialog;
        String response;

        public ClientRegisterTask(ProgressDialog pDialog) {
            progressDialog = pDialog;
        }

        @Override
        protected void onPreExecute() {
            // This dialog is cancelable, unlike those of the query and refund tasks, so the back
            // key can close it while the request continues.
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return postRegistration((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleRegisterResult((Bitmap) result);
        }

        protected Bitmap postRegistration(String... urls) {
            try {
                JSONObject user = new JSONObject(AppSettings.prefs.getString(appContext, "user"));
                URL u = new URL("https://api.lakeview.example/clientmanagement/registerclient");
                response = WebService.postJson(u, requestPayload);

            } catch (Exception ex) {
            }
            return null;
        }

        protected void handleRegisterResult(Bitmap b) {
            try {
                // Any reply containing false anywhere is skipped without a message. Otherwise
                // status_code 1 counts as success, and a status_message containing already exists
                // is handled the same way, so a repeat registration still proceeds. Other messages
                // appear as a toast, and the form stays open for correction.
                if (!response.toString().contains("false")) {
                    JSONObject client = new JSONObject(response.toString());
                    if (client.optString("status_code").equals("1")) {
                        // popupDialog is the registration form here only if no other popup was
                        // opened since the button was pressed.
                        popupDialog.dismiss();
                        ((HomeActivity) appContext).navigateTo(7);
                    } else {
                        if (client.optString("status_message").contains(" already exists")) {
                            popupDialog.dismiss();
                            ((HomeActivity) appContext).navigateTo(7);

                        } else {

                            Toast.makeText(appContext, client.optString("status_message"), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e("Lakeview", "Error", ex);
            }
            progressDialog.dismiss();
        }
    }

    /**
     * Identical to ClientRegisterTask apart from the student endpoint. Both post the shared
     * requestPayload and follow the same result rules.
     */
    public static class StudentRegisterTask extends AsyncTask {
        ProgressDialog progressDialog;
        String response;

        public StudentRegisterTask(ProgressDialog pDialog) {
            progressDialog = pDialog;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return postStudentRegistration((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleStudentRegisterResult((Bitmap) result);
        }

        protected Bitmap postStudentRegistration(String... urls) {
            try {
                JSONObject user = new JSONObject(AppSettings.prefs.getString(appContext, "user"));
                URL u = new URL("https://api.lakeview.example/clientmanagement/registerstudent");
                response = WebService.postJson(u, requestPayload);

            } catch (Exception ex) {
            }
            return null;
        }

        protected void handleStudentRegisterResult(Bitmap b) {
            try {
                if (!response.toString().contains("false")) {
                    JSONObject client = new JSONObject(response.toString());
                    if (client.optString("status_code").equals("1")) {
                        popupDialog.dismiss();
                        ((HomeActivity) appContext).navigateTo(7);
                    } else {
                        if (client.optString("status_message").contains(" already exists")) {
                            popupDialog.dismiss();
                            ((HomeActivity) appContext).navigateTo(7);

                        } else {

                            Toast.makeText(appContext, client.optString("status_message"), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e("Lakeview", "Error", ex);
            }
            progressDialog.dismiss();
        }
    }

    /**
     * Posts the order in requestPayload. On status_code 1 it closes the order form, shows the
     * server message, and chains OrdersLoadTask to refresh the orders.
     */
    public static class OrderCreateTask extends AsyncTask {
        ProgressDialog progressDialog;
        String response;

        public OrderCreateTask(ProgressDialog pDialog) {
            progressDialog = pDialog;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return postOrder((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleOrderResult((Bitmap) result);
        }

        protected Bitmap postOrder(String... urls) {
            try {
                URL u = new URL("https://api.lakeview.example/ordermanagement/createorder");
                response = WebService.postJson(u, requestPayload);

            } catch (Exception ex) {
            }
            return null;
        }

        protected void handleOrderResult(Bitmap b) {
            try {

                // Any reply containing false is skipped silently. A failure status shows its
                // message and keeps the form open, so the user can change the quantity or plan and
                // press buy again.
                if (!response.toString().contains("false")) {
                    JSONObject order = new JSONObject(response.toString());
                    if (order.optString("status_code").equals("1")) {
                        popupDialog.dismiss();
                        Toast.makeText(appContext, order.optString("status_message"), Toast.LENGTH_SHORT).show();

                        ProgressDialog pGDialog = new ProgressDialog(appContext);
                        pGDialog.setMessage("Loading your orders");
                        // The next task starts from onPostExecute, on the main thread, where
                        // AsyncTask requires execute to be called. This task's own progress dialog
                        // is dismissed right after.
                        new OrdersLoadTask(pGDialog).execute(new String[0]);
                    } else {
                        Toast.makeText(appContext, order.optString("status_message"), Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception ex) {
                Log.e("Lakeview", "Error", ex);
            }
            progressDialog.dismiss();
        }
    }

    /**
     * Reloads the user's orders, caches them under the orders preference, and moves to page 12.
     */
    public static class OrdersLoadTask extends AsyncTask {
        ProgressDialog progressDialog;
        String response;

        public OrdersLoadTask(ProgressDialog pDialog) {
            progressDialog = pDialog;
        }

        @Override
        protected void onPreExecute() {
            // A spinner appears only when the cache holds the text null, as logout leaves it, so a
            // refresh over existing orders runs quietly. dismiss is still called afterwards on the
            // unshown dialog.
            if (AppSettings.prefs.getString(appContext, "orders").equals("null"))
                progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchOrders((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleOrdersResult((Bitmap) result);
        }

        protected Bitmap fetchOrders(String... urls) {
            try {
                JSONObject user = new JSONObject(AppSettings.prefs.getString(appContext, "user"));
                URL u = new URL("https://api.lakeview.example/ordermanagement/getorders/" + user.optString("username"));
                response = WebService.getRequest(u);
            } catch (Exception ex) {
            }
            return null;
        }

        protected void handleOrdersResult(Bitmap b) {
            // Navigation to page 12 happens whether or not the cache was replaced, as long as
            // response is not null. A null response ends in the logged exception with no
            // navigation.
            try {
                // Only a list of orders replaces the cache; a failed request's "false" keeps it.
                if (response.startsWith("[")) {
                    AppSettings.prefs.putString(appContext, "orders", response.toString());
                }
                ((HomeActivity) appContext).navigateTo(12);

            } catch (Exception ex) {
                Log.e("Lakeview", "Error", ex);
            }
            progressDialog.dismiss();
        }
    }

    /**
     * Posts refundPayload; on status_code 1 it closes the refund popup and moves to page 3. The
     * user cannot cancel its progress dialog while it waits.
     */
    public static class RefundRequestTask extends AsyncTask {
        ProgressDialog progressDialog;
        String response;

        public RefundRequestTask(ProgressDialog pDialog) {
            progressDialog = pDialog;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return sendRefund((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleRefundResult((Bitmap) result);
        }

        protected Bitmap sendRefund(String... urls) {
            try {
                URL u = new URL("https://api.lakeview.example/clientmanagement/requestrefund");
                response = WebService.postJson(u, refundPayload);
            } catch (Exception ex) {
            }
            return null;
        }

        protected void handleRefundResult(Bitmap b) {
            try {
                // Replies containing false are dropped silently. Other failures show the server's
                // status_message and leave the refund popup open.
                if (!response.toString().contains("false")) {
                    JSONObject result = new JSONObject(response.toString());
                    if (result.optString("status_code").equals("1")) {
                        popupDialog.dismiss();
                        ((HomeActivity) appContext).navigateTo(3);
                    } else {
                        Toast.makeText(appContext, result.optString("status_message"), Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception ex) {
                Log.e("Lakeview", "Error", ex);
            }
            progressDialog.dismiss();
        }
    }


    /**
     * Object exposed to payment pages as Android. It keeps the context it was built with for the
     * toast, while dismissal and navigation go through the static fields.
     */
    public static class JsBridge {
        Context context;
        JsBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void showToast(final String toast) {
            // A page's bridge is called on a WebView thread; the dialog, toast and page change need the main one.
            ((HomeActivity) appContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Dismisses whatever popup is current and shows the page's text. It navigates
                    // to page 4 only when that text contains the lowercase word successful; any
                    // other message just closes the payment view.
                    popupDialog.dismiss();
                    Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
                    if (toast.contains("successful")) {
                        ((HomeActivity) appContext).navigateTo(4);
                    }
                }
            });
        }
    }
}
