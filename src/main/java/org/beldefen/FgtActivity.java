/*
 * Sends a password-reset request for a typed username and reports the reply in a toast. The send
 * button checks that the field is non-empty and that a network is available, then starts
 * ForgotPasswordTask. The task shows a progress dialog, makes a GET request off the main thread,
 * and back on the main thread toasts the reply and dismisses the dialog. The two links open the
 * login and registration screens.
 */
package org.beldefen;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.beldefen.Classes.AppSettings;

public class FgtActivity extends AppCompatActivity {
    TextView loginLink;
    TextView registerLink;
    TextView usernameValidation;
    Button sendButton;
    EditText usernameInput;
    JSONObject requestData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fgt);
        // Remove action bar
        getSupportActionBar().hide();
        // Translucent status bar
        getWindow().addFlags(WindowManager.LayoutParams
                .FLAG_TRANSLUCENT_STATUS);
        // Views
        usernameInput = (EditText) findViewById(R.id.username);
        usernameValidation = (TextView) findViewById(R.id.usernamevalidation);
        loginLink = (TextView) findViewById(R.id.login);
        registerLink = (TextView) findViewById(R.id.register);
        sendButton = (Button) findViewById(R.id.send__btn);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses isEmpty without trimming, so a username made only of spaces passes and is
                // sent.
                if (usernameInput.getText().toString().isEmpty()) {
                    usernameValidation.setVisibility(View.VISIBLE);
                } else {
                    usernameValidation.setVisibility(View.GONE);
                    // forgot password service
                    try {
                        requestData = new JSONObject();
                        requestData.put("username", usernameInput.getText().toString());
                        // The network check runs before the task, so an offline user gets a toast
                        // at once and no dialog or task is created.
                        if (AppSettings.messageUtils.isNetworkAvailable(FgtActivity.this)) {
                            ProgressDialog dialog =
                                    new ProgressDialog(FgtActivity.this);
                            dialog.setMessage("Sending");
                            // A new task is created on each click because an AsyncTask instance
                            // can run only once; repeated clicks each start their own request and
                            // dialog.
                            new ForgotPasswordTask(dialog).execute();
                        } else {
                            Toast.makeText(FgtActivity.this,
                                    "Check your internet connection and retry",
                                    Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Log.e("Larkspur", "Error", e);
                    }
                }
            }
        });
        loginLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(FgtActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        });
        registerLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(FgtActivity.this, RegistrationActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * An inner class, so it can read usernameInput and use FgtActivity.this for toasts.
     * doInBackground always returns null; the reply travels in responseText instead, which is
     * written on the worker thread and read in onPostExecute on the main thread.
     */
    public class ForgotPasswordTask extends AsyncTask<String, Void, Bitmap> {
        ProgressDialog progressDialog;

        String responseText;

        public ForgotPasswordTask(ProgressDialog dialog)
        {
            this.progressDialog = dialog;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            try {
                // The username is read from the view when the task runs, not when the button was
                // clicked. Uri.encode escapes characters such as spaces and slashes so the name
                // stays a single path segment. If anything throws, responseText stays null and
                // showResult shows the connection message.
                URL url = new URL("https://larkspur.example/usermanagement/forgotpassword/" +
                Uri.encode(usernameInput.getText().toString()));
                responseText = AppSettings.webService.getRequest(url);
            } catch (Exception e) { }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            showResult(result);
        }

        protected void showResult(Bitmap result) {
            // A reply containing "false" anywhere, or no reply at all, asks to check the
            // connection; otherwise the reply's status_message is toasted, or an empty toast if
            // that key is missing.
            try {
                if (responseText != null && !responseText.toString().contains("false")) {
                    // If the reply is not valid JSON, this throws; the exception is logged and no
                    // toast appears.
                    JSONObject responseDataJSON = new JSONObject(responseText.toString());
                    Toast.makeText(FgtActivity.this,
                            responseDataJSON.optString("status_message"),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(FgtActivity.this, "Check your internet connection and retry",
                            Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                Log.e("Larkspur", "Error", e);
            }
            // Placed after the try/catch so the dialog closes on every path, including after a
            // JSON parse failure.
            progressDialog.dismiss();
        }
    }
}
