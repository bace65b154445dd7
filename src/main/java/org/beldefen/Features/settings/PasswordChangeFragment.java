/*
 * Lets the user change their password from a two-field form. The submit click checks that both
 * fields hold at least two characters and shows at most one validation message. It then builds a
 * JSON body from the cached login's username and the trimmed passwords, and, when the network is
 * available, starts ResetPasswordTask with a progress dialog. The task posts that body off the
 * main thread, then on the main thread either navigates on status_code "1" or toasts the server's
 * status_message. The body lives in a fragment field that the task reads, so it must be filled
 * before execute() is called.
 */
package org.beldefen.Features.settings;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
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
import org.beldefen.Features.home.settings.SettingsAdapter.ActionListener;
import org.beldefen.HomeActivity;
import org.beldefen.R;

public class PasswordChangeFragment extends Fragment implements ActionListener {
    TextView forgotLink, registerLink, oldPasswordError, passwordError;
    EditText oldPasswordInput, passwordInput;
    Button submitButton;
    /**
     * Filled by the click handler just before the task starts; the inner task reads it in
     * doInBackground.
     */
    JSONObject requestBody;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.passwordchange, container, false);

        forgotLink = (TextView) view.findViewById(R.id.fgt);
        registerLink = (TextView) view.findViewById(R.id.register);
        oldPasswordError = (TextView) view.findViewById(R.id.oldpasswordvalidation);
        passwordError = (TextView) view.findViewById(R.id.passwordvalidation);
        oldPasswordInput = (EditText) view.findViewById(R.id.oldpassword);
        passwordInput = (EditText) view.findViewById(R.id.password);
        submitButton = (Button) view.findViewById(R.id.login);
        // Capture click on button
        submitButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lengths are checked on the untrimmed text, so "a" fails while " a " passes and
                // is sent as "a". Only the first failing field's message is shown, and the other
                // is hidden.
                if (oldPasswordInput.getText().toString().length() < 2)
                {
                    oldPasswordError.setVisibility(View.VISIBLE);
                    passwordError.setVisibility(View.GONE);
                } else if (passwordInput.getText().toString().length() < 2) {
                    oldPasswordError.setVisibility(View.GONE);
                    passwordError.setVisibility(View.VISIBLE);
                } else {
                    oldPasswordError.setVisibility(View.GONE);
                    passwordError.setVisibility(View.GONE);
                    try {
                        // The cached login reply supplies the username. optString yields an empty
                        // string when the key is absent, and unparsable cache text drops into the
                        // catch below with nothing sent.
                        String loginResponse = AppSettings.prefs.getString(getActivity(), "user");
                        JSONObject json = new JSONObject(loginResponse);

                        requestBody = new JSONObject();
                        requestBody.put("username", json.optString("username") );
                        requestBody.put("oldpassword", oldPasswordInput.getText().toString().trim());
                        requestBody.put("newpassword", passwordInput.getText().toString().trim());
                        if (AppSettings.messageUtils.isNetworkAvailable(getActivity())) {
                            ProgressDialog dialog = new ProgressDialog(getContext());
                            dialog.setMessage("Changing password");
                            // The dialog is shown in onPreExecute and dismissed in onPostExecute,
                            // so it covers the whole request.
                            new ResetPasswordTask(dialog).execute();
                        } else {
                            Toast.makeText(getContext(), "Check your internet connection and retry", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Log.e("Lakemont", "Error", e);
                    }

                }
            }
        });

        return view;
    }

    @Override
    public void onAction(int code, String data) {

    }


    /**
     * Runs the reset request. execute() gets no arguments and the Bitmap result is always null, so
     * the reply travels through the response field instead.
     */
    public class ResetPasswordTask extends AsyncTask<String, Void, Bitmap> {
        ProgressDialog dialog;
        String response;

        public ResetPasswordTask(ProgressDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        protected void onPreExecute() {
            this.dialog.show();
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            try {
                // A failed request answers postJson's slow-connection reply, whose status_message
                // onPostExecute shows.
                response = AppSettings.webService.postJson(new URL("https://backend.lakemont.example/usermanagement/resetpassword"), requestBody);
            } catch (Exception e) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            try {
                // A null reply, or any reply whose text contains "false", is skipped with no
                // message, though the dialog is still dismissed below.
                if(response != null && !response.toString().contains("false")){
                    JSONObject json = new JSONObject(response.toString());
                    // Only status_code "1" counts as success. Any other value, including a missing
                    // one, shows status_message, which may be empty.
                    if (json.optString("status_code").equals("1")) {
                        ((HomeActivity) getActivity()).navigateTo(1);
                    } else {
                        Toast.makeText(getContext(), json.optString("status_message"), Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (JSONException e) {
                Log.e("Lakemont", "Error", e);
            }

            // Sits after the try so the dialog closes on every path, including parse errors.
            dialog.dismiss();
        }
    }
}
