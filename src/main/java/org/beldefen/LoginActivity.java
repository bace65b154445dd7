/*
 * Shows the login form, checks field lengths, and posts the trimmed username and password as JSON
 * from a background task. When the reply has a status_code of "1", it stores the login flag and
 * the returned user under "user", which HomeActivity reads. It then opens HomeActivity and
 * finishes; any other JSON reply shows its status_message.
 */
package org.beldefen;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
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
import org.beldefen.Classes.MessageUtils;

public class LoginActivity extends AppCompatActivity {
    TextView forgotPasswordLink, registerLink, usernameError, passwordError;
    EditText usernameInput, passwordInput;
    Button loginButton;
    /**
     * Built in the click handler just before LoginTask starts, then read by validateUser on the
     * background thread. Each attempt replaces it.
     */
    JSONObject credentials;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        getSupportActionBar().hide();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        //Assign Components to variables
        forgotPasswordLink = (TextView) findViewById(R.id.fgt);
        registerLink = (TextView) findViewById(R.id.register);
        usernameError = (TextView) findViewById(R.id.usernamevalidation);
        passwordError = (TextView) findViewById(R.id.passwordvalidation);

        //Login Form
        usernameInput = (EditText) findViewById(R.id.username);
        passwordInput = (EditText) findViewById(R.id.password);
        loginButton = (Button) findViewById(R.id.login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Username is checked first, so at most one error label is visible. Lengths are
                // measured before trimming, but the values sent are trimmed: " a" passes the
                // two-character check yet sends "a".
                if (usernameInput.getText().toString().length() < 2) {
                    usernameError.setVisibility(View.VISIBLE);
                    passwordError.setVisibility(View.GONE);
                } else if (passwordInput.getText().toString().length() < 2) {
                    usernameError.setVisibility(View.GONE);
                    passwordError.setVisibility(View.VISIBLE);
                } else {
                    usernameError.setVisibility(View.GONE);
                    passwordError.setVisibility(View.GONE);
                    try {
                        credentials = new JSONObject();
                        credentials.put("username", usernameInput.getText().toString().trim());
                        credentials.put("password", passwordInput.getText().toString().trim());
                        // Without a network no task starts. The user gets a toast and the form
                        // keeps its contents.
                        if (MessageUtils.isNetworkAvailable(LoginActivity.this)) {
                            ProgressDialog dialog = new ProgressDialog(LoginActivity.this);
                            dialog.setMessage("Logging in");
                            new LoginTask(dialog).execute();

                        } else {
                            Toast.makeText(LoginActivity.this, "Check your internet connection and retry", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Log.e("Estateview", "Error", e);
                    }

                }
            }
        });

        //Links
        registerLink = (TextView) findViewById(R.id.register);
        registerLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Registration opens on top of this screen, so Back returns to the form.
                Intent intent = new Intent(LoginActivity.this, RegistrationActivity.class);
                startActivity(intent);
            }
        });
        forgotPasswordLink = (TextView) findViewById(R.id.fgt);
        forgotPasswordLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The forgotten-password screen also opens on top, leaving this screen on the back
                // stack.
                Intent intent = new Intent(LoginActivity.this, FgtActivity.class);
                startActivity(intent);
            }
        });

    }

    /**
     * Sends the credentials on a background thread and handles the reply on the main thread. The
     * reply moves through the response field, and the Bitmap result is always null.
     */
    public class LoginTask extends AsyncTask<String, Integer, Bitmap> {
        String response;
        ProgressDialog dialog;

        protected Bitmap doInBackground(String... urls) {
            return validateUser(urls);
        }

        protected void onPostExecute(Bitmap result) {
            handleLoginResponse(result);
        }

        public LoginTask(ProgressDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        protected void onPreExecute() {
            // Shown on the main thread before the request starts. handleLoginResponse dismisses
            // it.
            this.dialog.show();
        }

        protected Bitmap validateUser(String... path) {
            try {
                // A failed request answers postJson's slow-connection reply, shown below as a
                // refusal's status_message.
                response = AppSettings.webService.postJson(new URL("https://estates-api.example/usermanagement/validateuser"), credentials);

            } catch (Exception e) {

            }
            return null;
        }

        protected void handleLoginResponse(Bitmap result) {
            try {
                // no response (request failed) or a rejected login
                if (response == null || response.toString().contains("false")) {
                } else {
                    // A reply that is not JSON throws here. The JSONException is logged and the
                    // dialog still closes.
                    JSONObject json = new JSONObject(response.toString());
                    if (json.optString("status_code").equals("1")) {
                        AppSettings.prefs.putString(LoginActivity.this, "isLoggedIn", "true");
                        // On success status_message holds the user record. HomeActivity parses it
                        // to fill its header, and OrdersLoadTask takes the username from it.
                        AppSettings.prefs.putString(LoginActivity.this, "user", json.optString("status_message"));
                        Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        // finish() removes this screen, so Back from the home screen does not
                        // return to the login form.
                        finish();
                    } else {
                        // A refusal shows the server's status_message, and the form stays filled
                        // for another attempt.
                        Toast.makeText(LoginActivity.this, json.optString("status_message"), Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (JSONException e) {
                Log.e("Estateview", "Error", e);
            }
            dialog.dismiss();
        }
    }
}
