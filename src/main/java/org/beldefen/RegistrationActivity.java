/*
 * Signs up a new account: the register button checks the form fields in a fixed order, builds a
 * JSON body in the shared userJson field, and starts CreateUserTask when a network is available.
 * The task posts that body off the UI thread and keeps the raw reply in its response field, not in
 * its return value. handleResult then reads both fields on the UI thread. On success it stores the
 * login flag and the user without the password, then opens HomeActivity. The two links at the
 * bottom simply open LoginActivity or FgtActivity.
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.beldefen.Classes.AppSettings;

public class RegistrationActivity extends AppCompatActivity {

    TextView loginLink, forgotPasswordLink, fullNameValidation, passwordValidation, emailValidation;
    EditText fullNameField, passwordField, emailField;
    Button registerButton;
    Spinner accountTypeSpinner;
    /**
     * Rebuilt on every accepted click, and read later by CreateUserTask both for the request body
     * and for the copy saved on success, so it must stay set until the task finishes.
     */
    JSONObject userJson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        getSupportActionBar().hide();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        forgotPasswordLink = (TextView)findViewById(R.id.fgt);
        registerButton = (Button)findViewById(R.id.register);
        fullNameValidation = (TextView)findViewById(R.id.fullnamevalidation);
        passwordValidation = (TextView)findViewById(R.id.passwordvalidation);
        emailValidation = (TextView)findViewById(R.id.emailvalidation);
        fullNameField = (EditText)findViewById(R.id.fullname);
        emailField = (EditText)findViewById(R.id.email);
        passwordField = (EditText)findViewById(R.id.password);

        accountTypeSpinner = (Spinner)findViewById(R.id.acct_type);

// Spinner Drop down elements
        String[] accountTypes = {"Select Account Type","Regular Account","Student Account"};

// Creating adapter for spinner
        final ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,R.layout.spinner_item, accountTypes) {
            // Both overrides set AppSettings.fontLight, one on the closed spinner and one on each
            // dropdown row. The TextView cast relies on ArrayAdapter returning the row layout's
            // root, which it requires to be a TextView when no text field id is given.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                ((TextView) v).setTypeface(AppSettings.fontLight);
                return v;
            }
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                ((TextView) v).setTypeface(AppSettings.fontLight);
                return v;
            }
        };

// Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

// attaching data adapter to spinner
        accountTypeSpinner.setAdapter(dataAdapter);



        // Only the first failing check is reported. Its label is shown and the other two are
        // hidden, so the user fixes one field at a time, in the order name, email, password,
        // account type.
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // The length is taken before trimming, so "Al" passes and "A" fails, but two spaces
               // also pass and are later sent as an empty value.
               if(fullNameField.getText().toString().length()<2){
                   fullNameValidation.setVisibility(View.VISIBLE);
                   passwordValidation.setVisibility(View.GONE);
                   emailValidation.setVisibility(View.GONE);
               }
               else if(emailField.getText().toString().length()<2){
                    fullNameValidation.setVisibility(View.GONE);
                    passwordValidation.setVisibility(View.GONE);
                    emailValidation.setVisibility(View.VISIBLE);
                }
                else if(passwordField.getText().toString().length()<2){
                    fullNameValidation.setVisibility(View.GONE);
                    passwordValidation.setVisibility(View.VISIBLE);
                    emailValidation.setVisibility(View.GONE);
                }
                else if(accountTypeSpinner.getSelectedItemPosition() == 0){
                   Toast.makeText(RegistrationActivity.this,"Kindly select your account type",Toast.LENGTH_SHORT).show();
               }
               else {
                   fullNameValidation.setVisibility(View.GONE);
                   passwordValidation.setVisibility(View.GONE);
                   emailValidation.setVisibility(View.GONE);
                   try {
                       // A fresh object each time, so a second tap after an error does not carry
                       // over keys from the earlier attempt.
                       userJson = new JSONObject();
                       userJson.put("fullname",fullNameField.getText().toString().trim());
                       userJson.put("username",emailField.getText().toString().trim());
                       userJson.put("password",passwordField.getText().toString().trim());
                       String account = "";
                       // Position 1 ("Regular Account") maps to "client". Every other position
                       // reaching here can only be 2 ("Student Account"), which maps to "student".
                       if(accountTypeSpinner.getSelectedItemPosition() == 1){
                           account = "client";
                       }
                       else{
                           account = "student";
                       }
                       userJson.put("usertype",account);

                       if (AppSettings.messageUtils.isNetworkAvailable(RegistrationActivity.this)) {
                           ProgressDialog dialog = new ProgressDialog(RegistrationActivity.this);
                           dialog.setMessage("Registering your account");
                           // The dialog is handed to the task so that it can be shown in
                           // onPreExecute and dismissed in handleResult. The empty array is passed
                           // only because execute takes varargs.
                           CreateUserTask task = new CreateUserTask(dialog);
                           task.execute(new String[0]);

                       } else {
                           Toast.makeText(RegistrationActivity.this, "Check your internet connection and retry", Toast.LENGTH_SHORT).show();
                       }
                   }catch (JSONException e){
                       Log.e("CityApp","Error",e);
                   }
               }
            }
        });

        loginLink = (TextView)findViewById(R.id.login);
        loginLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegistrationActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        });

        forgotPasswordLink = (TextView)findViewById(R.id.fgt);
        forgotPasswordLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegistrationActivity.this, FgtActivity.class);
                startActivity(intent);
            }
        });
    }











    /**
     * Declared with a raw AsyncTask type, so its parameters and result are plain Objects. The
     * server reply travels through the response field and not through the result.
     */
    public class CreateUserTask extends AsyncTask {

        ProgressDialog dialog;
        String response;

        public CreateUserTask(ProgressDialog progressDialog) {
            dialog = progressDialog;
        }

        @Override
        protected void onPreExecute() {
            dialog.show();
        }

        @Override
        protected Bitmap doInBackground(Object... unused) {
            try {
                // If the request throws, response stays null, and handleResult then does nothing
                // except dismiss the dialog.
                response = AppSettings.webService.postJson(new URL("https://backend.example/usermanagement/createuser"), userJson);

            } catch (Exception e) {

            }
            // Always null, so handleResult always gets a null Bitmap and works only from response
            // and userJson.
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread, which is why handleResult can show toasts and start
            // activities.
            handleResult((Bitmap) result);
        }

        // can use UI thread here
        protected void handleResult(Bitmap image) {
            try {
                // Any reply containing the text "false" anywhere is skipped without parsing or a
                // message. For example, a body with "active":false is ignored even if its status
                // says success.
                if (response != null && !response.toString().contains("false")) {
                    JSONObject loginResult = new JSONObject(response.toString());
                    // Both fields must match exactly: status_code "1" and status_message
                    // "success". Any other parsed reply falls through to a toast showing the
                    // server's status_message.
                    if (loginResult.optString("status_code").equals("1") && loginResult.optString("status_message").equals("success")) {
                        // SplashActivity reads this flag to route later launches straight to
                        // HomeActivity.
                        AppSettings.prefs.putString(RegistrationActivity.this,"isLoggedIn","true");
                        // Removes the password from the shared object before it is saved, so the
                        // stored "user" holds only the full name, username and user type.
                        userJson.remove("password");
                        AppSettings.prefs.putString(RegistrationActivity.this,"user",userJson.toString());
                        Intent intent = new Intent(RegistrationActivity.this, HomeActivity.class);
                        // The two flags, together with finish(), keep the registration screen off
                        // the back stack once the user is signed up.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    } else {
                        Toast.makeText(RegistrationActivity.this, loginResult.optString("status_message"), Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (JSONException e) {
                Log.e("CityApp","Error",e);
            }
            // Reached after success, after a server error, after a skipped reply and after a
            // JSONException, so the dialog never stays open once the task finishes.
            dialog.dismiss();
        }
    }

}
