/*
 * Screen for requesting an account statement by email. The user picks an order from a spinner and
 * two dates, then taps a button that builds an email request and sends it in the background.
 * Orders come from the "orders" preference as a JSON array, and the recipient comes from the
 * "user" preference. The date fields are static so that the static DatePickerFragment can write
 * into them, and selectedDateField tells it which field the user tapped. SendEmailTask posts the
 * request through WebService.postJson while a progress dialog is shown.
 */
package org.beldefen.Features;

import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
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
import org.beldefen.Classes.AppSettings;
import org.beldefen.Classes.Label;
import org.beldefen.R;

public class StatementFragment extends Fragment {

    Spinner transTypeSpinner;
    /**
     * Static so that DatePickerFragment, a static nested class, can reach them. They point at the
     * views of the most recently created instance.
     */
    static TextView startDateView;
    static TextView endDateView;
    String[] orderNames;
    /**
     * Keys are spinner positions written as strings: "0" holds the all-orders label, and "1"
     * onward hold the order JSON objects.
     */
    JSONObject orderMap;
    JSONObject emailRequest;
    /**
     * 1 means the start date field and 2 means the end date field. It is set just before the
     * picker opens and read when a date is chosen.
     */
    static int selectedDateField = 1;
    List<Label> items = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.statement, container, false);

        transTypeSpinner = (Spinner)view.findViewById(R.id.transtype);

        try {
            // If nothing is stored, getString returns the text "null", which is not a JSON array,
            // so the parse throws. orderNames then stays null on a new fragment, and the spinner
            // gets no adapter.
            String ordersJson = AppSettings.prefs.getString(getActivity(), "orders");
            JSONArray orders = new JSONArray(ordersJson);
            // One slot more than there are orders, because index 0 is the all-orders entry and
            // order i goes to position i+1. For example, two orders give three entries: all
            // orders, the first product name, then the second product name.
            orderNames = new String[orders.length() + 1];
            orderMap = new JSONObject();
            orderNames[0] = "All my orders";
            orderMap.put("0", "All my orders");
            for (int i = 0; i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                // optString gives an empty string when an order has no product_name, so the entry
                // still exists but shows blank.
                orderNames[i + 1] = order.optString("product_name");
                orderMap.put(String.valueOf(i + 1), order);
            }
        }catch(JSONException ex){
            Log.e("Beldefen", "Error", ex);
        }
        if(orderNames!=null) {
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>
                    (this.getContext(), R.layout.spinner_item, orderNames) {
                // The closed spinner and every dropdown row both use the light typeface. The cast
                // assumes that the row layout's root is a TextView.
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    ((TextView) v).setTypeface(AppSettings.fontLight);
                    return v;
                }

                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View v = super.getDropDownView(position, convertView, parent);
                    ((TextView) v).setTypeface(AppSettings.fontLight);
                    return v;
                }
            };

            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            transTypeSpinner.setAdapter(dataAdapter);
        }
        startDateView = (TextView)view.findViewById(R.id.startDate);

        // A null key listener stops typing into the field, so the date can only be set through the
        // picker.
        startDateView.setKeyListener(null);

        startDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the picker opens, because onDateSet reads it later to choose which
                // field to fill.
                selectedDateField = 1;
                DialogFragment newFragment = new DatePickerFragment();
                // Uses the platform fragment manager because DatePickerFragment extends
                // android.app.DialogFragment, not the support class this fragment uses.
                newFragment.show(getActivity().getFragmentManager(),
                        "datePicker");
            }
        });

        endDateView = (TextView)view.findViewById(R.id.endDate);
        endDateView.setKeyListener(null);
        endDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedDateField = 2;
                DialogFragment newFragment = new DatePickerFragment();
                newFragment.show(getActivity().getFragmentManager(),
                        "datePicker");
            }
        });

        Button btn = (Button)view.findViewById(R.id.next1);
        btn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                try {
                    // If "user" is missing, the text "null" fails to parse as an object, and the
                    // JSONException is caught below with nothing shown to the user.
                    String userInfo = AppSettings.prefs.getString(getActivity(), "user");
                    JSONObject user = new JSONObject(userInfo);

                    emailRequest = new JSONObject();
                    // The email goes to the user's username field, and optString gives an empty
                    // string if that field is missing.
                    emailRequest.put("send_to", user.optString("username"));
                    emailRequest.put("subject", "Request for statement");

                    // The Order Number line carries the spinner's selected label text, either a
                    // product name or "All my orders"; with no adapter it is null and prints as
                    // "null". Dates are sent as the fields show them, empty if never chosen.
                    String message = "A client is requesting the statement on his account <br/> Details of the statement are <br/>" +
                            "Order Number :" + transTypeSpinner.getSelectedItem() +
                            "<br/>Start Date : " + startDateView.getText().toString() +
                            "<br/>End Date : " + endDateView.getText().toString() +
                            "<br/><br/><br/>Thank you.";
                    emailRequest.put("message", message);

                    // The request is sent only when some network is connected; otherwise a toast
                    // asks the user to retry.
                    if(AppSettings.messageUtils.isNetworkAvailable(getActivity())) {
                        // A new task is made on each tap, because an AsyncTask instance can be
                        // executed only once.
                        SendEmailTask task = new SendEmailTask(new ProgressDialog(getActivity()));
                        task.dialog.setMessage("Sending your request");
                        task.execute();
                    }else{
                        Toast.makeText(getActivity(), "Check your internet connection and retry", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                }
            }
        });

        return view;
    }

    /**
     * Runs sendEmail on a background thread through doInBackground, then dismisses the dialog in
     * onPostExecute on the UI thread. The Bitmap type parameter only ever carries null, and the
     * server reply is kept in the result field, not passed to onPostExecute.
     */
    public class SendEmailTask extends AsyncTask<String, Void, Bitmap> {
        ProgressDialog dialog;
        String result;

        public SendEmailTask(ProgressDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work starts.
            this.dialog.show();
        }


        protected Bitmap sendEmail(String... urls){

            try{
                String endpoint = "https://service.example/clientmanagement/sendemail";

                // postJson does not throw, so this catch covers building the URL. emailRequest is
                // read from the enclosing fragment and was set before the task started.
                result = AppSettings.webService.postJson(new URL(endpoint),emailRequest);
            }catch(Exception ex){

            }
            return null;
        }

        protected void dismissDialog(Bitmap btm) {
            dialog.dismiss();
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            return sendEmail(params);
        }
        @Override
        protected void onPostExecute(Bitmap result) {

            // The dialog is dismissed whatever postJson returned, and the reply is not shown to
            // the user.
            dismissDialog(result);

        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

    }

    /**
     * Static nested class so that the system can recreate it through its no-argument constructor.
     * It reaches the outer views only through the static fields.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener{
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // DatePicker months run from 0 to 11, so 1 is added and single digits get a leading
            // zero, while the day is not padded. For example, day 5 with month index 2 gives
            // "5/03/" followed by the year.
            String mm = String.valueOf(month+1);
            if(month+1 < 10){
                mm = "0"+mm;
            }
            // Any selectedDateField value other than 1 or 2 leaves both fields unchanged.
            if(selectedDateField==1){
                startDateView.setText(String.valueOf(day) + "/" + mm + "/" + String.valueOf(year));
            }else if(selectedDateField==2){
                endDateView.setText(String.valueOf(day) + "/" + mm + "/" + String.valueOf(year));
            }

        }
    }
}
