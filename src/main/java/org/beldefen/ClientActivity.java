/*
 * Drives a three-step client form on one screen: personal details, then contact and next-of-kin
 * details, then a final panel. Each step is a LinearLayout that is shown while the other two are
 * hidden. The first next button checks the name, gender and date-of-birth fields in a fixed order;
 * when all of them pass, it starts a new JSON object with those values. The second button checks
 * the contact fields and adds them to that same object, so it depends on step one having
 * succeeded. Date of birth comes only from a date-picker dialog, which writes into a static field.
 */
package org.beldefen;

import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;
import org.beldefen.Classes.AppSettings;

public class ClientActivity extends AppCompatActivity {
    LinearLayout personalInfoLayout;
    LinearLayout contactInfoLayout;
    LinearLayout finalInfoLayout;
    Button next1Button;
    Button next2Button;
    Button next3Button;
    /**
     * Created by the step-one handler and extended by step two; it stays null until step one
     * passes validation.
     */
    JSONObject formData;
    EditText fnameInput;
    EditText lnameInput;
    Spinner genderSpinner;
    /**
     * Static so that the nested static DatePickerFragment can write the picked date into it. It is
     * reassigned on each onCreate, so the picker writes to the field of the most recently created
     * activity.
     */
    static EditText dateOfBirthInput;
    EditText contactTelInput;
    EditText emailInput;
    EditText houseNosInput;
    EditText streetNameInput;
    EditText digitalAddressInput;
    EditText landmarkInput;
    EditText kinNameInput;
    EditText kinContactInput;
    EditText kinRelationshipInput;
    TextView fgtLink;
    TextView registerLink;
    TextView fnameValidation;
    TextView lnameValidation;
    TextView genderValidation;
    TextView dobValidation;
    TextView contactTelValidation;
    TextView emailValidation;
    TextView houseNosValidation;
    TextView streetNameValidation;
    TextView digitalAddressValidation;
    TextView landmarkValidation;
    TextView kinNameValidation;
    TextView kinContactValidation;
    TextView kinRelationshipValidation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_login);
        // Remove action bar
        getSupportActionBar().hide();
        // Translucent status bar
        getWindow().addFlags(WindowManager.LayoutParams
                .FLAG_TRANSLUCENT_STATUS);
        // Layout
        personalInfoLayout = (LinearLayout) findViewById(R.id.personalinfo);
        contactInfoLayout = (LinearLayout) findViewById(R.id.contactinfo);
        finalInfoLayout = (LinearLayout) findViewById(R.id.finalinfo);
        // Links
        fgtLink = (TextView) findViewById(R.id.fgt);
        registerLink = (TextView) findViewById(R.id.register);
        // Validation messages
        fnameValidation = (TextView) findViewById(R.id.fnamevalidation);
        lnameValidation = (TextView) findViewById(R.id.lnamevalidation);
        genderValidation = (TextView) findViewById(R.id.gendervalidation);
        dobValidation = (TextView) findViewById(R.id.dobvalidation);
        contactTelValidation = (TextView) findViewById(R.id.contacttelvalidation);
        emailValidation = (TextView) findViewById(R.id.emailvalidation);
        houseNosValidation = (TextView) findViewById(R.id.housenosvalidation);
        streetNameValidation = (TextView) findViewById(R.id.streetnamevalidation);
        digitalAddressValidation = (TextView) findViewById(R.id.digitaladdressvalidation);
        landmarkValidation = (TextView) findViewById(R.id.landmarkvalidation);
        kinNameValidation = (TextView) findViewById(R.id.kinnamevalidation);
        kinContactValidation = (TextView) findViewById(R.id.kincontactvalidation);
        kinRelationshipValidation = (TextView) findViewById(R.id.kinrelationshipvalidation);
        // Input
        fnameInput = (EditText) findViewById(R.id.fname);
        lnameInput = (EditText) findViewById(R.id.lname);
        contactTelInput = (EditText) findViewById(R.id.contacttel);
        emailInput = (EditText) findViewById(R.id.email);
        houseNosInput = (EditText) findViewById(R.id.housenos);
        streetNameInput = (EditText) findViewById(R.id.streetname);
        digitalAddressInput = (EditText) findViewById(R.id.digitaladdress);
        landmarkInput = (EditText) findViewById(R.id.landmark);
        kinNameInput = (EditText) findViewById(R.id.kinname);
        kinContactInput = (EditText) findViewById(R.id.kincontact);
        kinRelationshipInput = (EditText) findViewById(R.id.kinrelationship);
        dateOfBirthInput = (EditText) findViewById(R.id.dob);
        // With no key listener the field cannot be typed into, so the picker opened by the click
        // listener below is the only way to fill it.
        dateOfBirthInput.setKeyListener(null);
        dateOfBirthInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment newFragment = new DatePickerFragment();
                newFragment.show(getFragmentManager(), "datePicker");
            }
        });
        genderSpinner = (Spinner) findViewById(R.id.gender);
        // Index 0 is a prompt, not a choice, and step-one validation rejects position 0, so the
        // user must pick Male or Female.
        String[] gender = new String[]{
                "Select your gender",
                "Male",
                "Female",
        };
        // Both overrides keep the adapter's default row and only change its typeface, once for the
        // closed spinner and once for each dropdown row. The cast requires each row view to be a
        // TextView.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
                R.layout.spinner_item, gender) {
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
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderSpinner.setAdapter(arrayAdapter);
        // Button
        next3Button = (Button) findViewById(R.id.next3);
        next3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        next1Button = (Button) findViewById(R.id.next1);
        next1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validation
                if (fnameInput.getText().toString().length() < 2) {
                    clearValidationMessages();
                    fnameValidation.setVisibility(View.VISIBLE);
                } else if (lnameInput.getText().toString().length() < 2) {
                    clearValidationMessages();
                    lnameValidation.setVisibility(View.VISIBLE);
                } else if (genderSpinner.getSelectedItemPosition() == 0) {
                    clearValidationMessages();
                    genderValidation.setVisibility(View.VISIBLE);
                } else if (dateOfBirthInput.getText().toString().length() < 2) {
                    clearValidationMessages();
                    dobValidation.setVisibility(View.VISIBLE);
                } else {
                    clearValidationMessages();
                    try {
                        // A new object on each successful click, so submitting step one again
                        // replaces its values instead of mixing them. Gender stores the selected
                        // item itself, for example "Female", rather than its position.
                        formData = new JSONObject();
                        formData.put("fname", fnameInput.getText().toString().trim());
                        formData.put("lname", lnameInput.getText().toString().trim());
                        formData.put("gender", genderSpinner.getSelectedItem());
                        formData.put("dob", dateOfBirthInput.getText().toString().trim());
                        // Close current layout and open next
                        personalInfoLayout.setVisibility(View.GONE);
                        finalInfoLayout.setVisibility(View.GONE);
                        contactInfoLayout.setVisibility(View.VISIBLE);
                    } catch (JSONException e) {
                        // If a put throws, the visibility changes above are skipped, so the user
                        // stays on the personal-details panel.
                        Log.e("Larkspur", "Error", e);
                    }
                }
            }
        });
        next2Button = (Button) findViewById(R.id.next2);
        next2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validation
                if (contactTelInput.getText().toString().length() < 2) {
                    clearValidationMessages();
                    contactTelValidation.setVisibility(View.VISIBLE);
                } else if (emailInput.getText().toString().length() < 2) {
                    clearValidationMessages();
                    emailValidation.setVisibility(View.VISIBLE);
                } else if (houseNosInput.getText().toString().length() < 2) {
                    clearValidationMessages();
                    houseNosValidation.setVisibility(View.VISIBLE);
                } else if (streetNameInput.getText().toString().length() < 2) {
                    clearValidationMessages();
                    streetNameValidation.setVisibility(View.VISIBLE);
                } else if (landmarkInput.getText().toString().length() < 2) {
                    clearValidationMessages();
                    landmarkValidation.setVisibility(View.VISIBLE);
                } else if (kinNameInput.getText().toString().length() < 2) {
                    clearValidationMessages();
                    kinNameValidation.setVisibility(View.VISIBLE);
                } else if (kinContactInput.getText().toString().length() < 2) {
                    clearValidationMessages();
                    kinContactValidation.setVisibility(View.VISIBLE);
                } else if (kinRelationshipInput.getText().toString().length() < 2) {
                    clearValidationMessages();
                    kinRelationshipValidation.setVisibility(View.VISIBLE);
                } else {
                    clearValidationMessages();
                    try {
                        // Adds to the object created in step one rather than making a new one, so
                        // the finished record holds both steps' fields under these keys.
                        formData.put("contacttel", contactTelInput.getText().toString().trim());
                        formData.put("email", emailInput.getText().toString().trim());
                        formData.put("housenos", houseNosInput.getText().toString().trim());
                        formData.put("streetname", streetNameInput.getText().toString().trim());
                        formData.put("digitaladdress", digitalAddressInput.getText().toString().trim());
                        formData.put("landmark", landmarkInput.getText().toString().trim());
                        formData.put("kinname", kinNameInput.getText().toString().trim());
                        formData.put("kincontact", kinContactInput.getText().toString().trim());
                        formData.put("kinrelationship", kinRelationshipInput.getText().toString().trim());
                        // Close current layout and open next
                        contactInfoLayout.setVisibility(View.GONE);
                        personalInfoLayout.setVisibility(View.GONE);
                        // The final panel is shown only after all nine values are stored.
                        finalInfoLayout.setVisibility(View.VISIBLE);
                    } catch (JSONException e) {
                        Log.e("Larkspur", "Error", e);
                    }
                }
            }
        });
    }

    /**
     * Called before showing any message, which is what keeps at most one validation message
     * visible after each click.
     */
    public void clearValidationMessages() {
        fnameValidation.setVisibility(View.GONE);
        lnameValidation.setVisibility(View.GONE);
        genderValidation.setVisibility(View.GONE);
        dobValidation.setVisibility(View.GONE);
        contactTelValidation.setVisibility(View.GONE);
        emailValidation.setVisibility(View.GONE);
        houseNosValidation.setVisibility(View.GONE);
        streetNameValidation.setVisibility(View.GONE);
        digitalAddressValidation.setVisibility(View.GONE);
        landmarkValidation.setVisibility(View.GONE);
        kinNameValidation.setVisibility(View.GONE);
        kinContactValidation.setVisibility(View.GONE);
        kinRelationshipValidation.setVisibility(View.GONE);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        /**
         * Opens on today's date and passes this fragment as the listener, so onDateSet receives
         * the user's choice. Calendar.MONTH is zero-based, which is the same convention
         * DatePickerDialog expects.
         */
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        /**
         * The month arrives zero-based, so 1 is added and it is padded to two digits; the day is
         * not padded. For example, picking 5 March 2001 gives month 2, which becomes "03", and the
         * text "5/03/2001".
         */
        public void onDateSet(DatePicker view, int year, int month, int day) {
            String monthString = String.valueOf(month + 1);
            if (monthString.length() < 2)
                monthString = "0" + monthString;
            dateOfBirthInput.setText(String.valueOf(day) + "/" + monthString + "/" +
                    String.valueOf(year));
        }
    }
}
