/*
 * Lets the signed-in user type a message and posts it as JSON, and also shows a fixed block of
 * contact text. The button handler reads the stored user record and builds the fragment's message
 * field. If the network is up, it starts SendMessageTask, which reads that same field on a
 * background thread, so message must be set before execute. onPostExecute sends HomeActivity to
 * screen 5 when the reply has status code 1, and otherwise shows the reply's status message.
 */
package org.beldefen.Features.home.report;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.beldefen.Classes.AppSettings;
import org.beldefen.HomeActivity;
import org.beldefen.R;

public class ReportFragment extends Fragment {

    JSONObject user, message;

    public ReportFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_report, container, false);

        TextView infoText = (TextView) view.findViewById(R.id.contactinfo);
        final EditText text = (EditText) view.findViewById(R.id.comment);

        Button button = (Button) view.findViewById(R.id.login);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Text of only spaces passes this check, and it is then sent as an empty string
                // after trim.
                if (!text.getText().toString().equals("")) {
                    try {
                        // The stored user is a JSON string. If it does not parse, the
                        // JSONException is caught below and nothing is sent or shown.
                        String userString = AppSettings.prefs.getString(getActivity(), "user");

                        user = new JSONObject(userString);

                        // Sender and recipient are both the signed-in user
                        message = new JSONObject();
                        // optString gives an empty string when the stored user has no username
                        // key.
                        message.put("send_to_user", user.optString("username", ""));
                        message.put("send_from_user", user.optString("username", ""));
                        message.put("message", text.getText().toString().trim());
                        message.put("title", "App Message");

                        // Without a network the task is not started and only a toast is shown. The
                        // message object is rebuilt on the next tap.
                        if (AppSettings.messageUtils.isNetworkAvailable(getActivity())) {
                            ProgressDialog progressDialog = new ProgressDialog(getContext());
                            progressDialog.setMessage("Sending");
                            // A new task is built on each tap, since an AsyncTask instance can be
                            // executed only once.
                            SendMessageTask task = new SendMessageTask(progressDialog);
                            task.execute();
                        } else {
                            Toast.makeText(getContext(), "Check your internet connection and retry", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException ex) {

                    }
                }
            }
        });

        infoText.setText("www.estate-agency.example\ninfo@estate-agency.example" + "\n\n000 000 0001 / 000 000 0002\n" +
                "000 000 0003 / 000 000 0004\n" +
                "00000000000005");


        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

    }

    public class SendMessageTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog dialog;
        /**
         * This stays null if postJson throws, and then onPostExecute skips straight to dismissing
         * the dialog.
         */
        String response;

        public SendMessageTask(ProgressDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onPreExecute() {
            // The dialog cannot be cancelled by the user, and onPostExecute is the one place it is
            // dismissed.
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                URL url = new URL("https://estate-backend.example/clientmanagement/createmessage");
                // A failed request answers postJson's slow-connection reply, whose status_message
                // onPostExecute shows.
                response = AppSettings.webService.postJson(url, message);
            } catch (Exception e) {
            }
            return (null);
        }

        @Override
        public void onPostExecute(Void response) {
            if (this.response != null) {
                try {
                    final JSONObject object = new JSONObject(this.response.toString());
                    // optString turns a numeric status_code into text, so both 1 and "1" in the
                    // reply give "1" and match here.
                    if (object.optString("status_code").equals("1")) {
                        ((HomeActivity) getActivity()).navigateTo(5);
                    } else {
                        Toast.makeText(getContext(), object.optString("status_message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException ex) {

                }
            }

            // The dialog is dismissed on every path, including a reply that fails to parse and
            // whose JSONException is caught above.
            dialog.dismiss();
        }
    }
}
