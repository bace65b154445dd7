/*
 * Runs a student registration form on Android that is split across three LinearLayout panels,
 * which are switched by visibility. Each of three "next" buttons checks its own fields in a fixed
 * order and shows the message label of the first field that fails. When every check passes, the
 * handler copies trimmed text into one shared JSONObject and switches panels. The personal-details
 * handler creates that JSONObject, so it must run before the contact and academic handlers, which
 * add keys to it. The date of birth is entered only through a date-picker dialog fragment, which
 * writes the chosen date back through a static field.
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
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;
import org.beldefen.Classes.AppSettings;

/**
 * Holds every form widget as a field; onCreate looks the views up once, and the click handlers and
 * hideValidations then share them.
 */
public class StudentActivity extends AppCompatActivity {

    /**
     * Form panels; each successful step makes one panel visible and sets the others to GONE.
     */
    LinearLayout personalInfo;
    LinearLayout contactInfo;
    LinearLayout finalInfo;
    TextView forgotLink,registerLink;

    /**
     * Message labels, one per input; a label stays GONE until its field is the first one to fail a
     * check in its step.
     */
    TextView fnameValidation,lnameValidation,genderValidation,dobValidation,
    contactTelValidation,emailValidation,housenosValidation,streetNameValidation,
    digitalAddressValidation,landmarkValidation,kinNameValidation,kinContactValidation,
    kinRelationshipValidation,
    institutionValidation,levelValidation,hallValidation,facultyValidation,
    idTypeValidation,idNumberValidation,studentNumberValidation;

    EditText fname,lname,contactTel,email,houseNos,streetName,digitalAddress,landmark,kinName,kinContact,kinRelationship,institution,level,hall,faculty,idType,idNumber,studentNumber;
    /**
     * Static so that the static nested DatePickerFragment, which holds no reference to the
     * activity instance, can write the picked date into it; it refers to the view found by the
     * most recent onCreate.
     */
    static EditText dob;
    CheckBox terms;

    Spinner genderSpinner;

    Button personalNextButton,contactNextButton,academicNextButton;

    /**
     * Collected answers, stored under the keys used in the put calls below; it stays null until
     * the personal step passes, because only that handler creates it.
     */
    JSONObject formData;

    /**
     * Every handler calls this before it shows a label, so at most one message is visible at a
     * time and an earlier message disappears once its field passes; digitalAddressValidation is
     * hidden here but no handler ever shows it.
     */
    public void hideValidations(){
        fnameValidation.setVisibility(View.GONE);
        lnameValidation.setVisibility(View.GONE);
        genderValidation.setVisibility(View.GONE);
        dobValidation.setVisibility(View.GONE);
        contactTelValidation.setVisibility(View.GONE);
        emailValidation.setVisibility(View.GONE);
        housenosValidation.setVisibility(View.GONE);
        streetNameValidation.setVisibility(View.GONE);
        digitalAddressValidation.setVisibility(View.GONE);
        landmarkValidation.setVisibility(View.GONE);
        kinNameValidation.setVisibility(View.GONE);
        kinContactValidation.setVisibility(View.GONE);
        kinRelationshipValidation.setVisibility(View.GONE);
        institutionValidation.setVisibility(View.GONE);
        levelValidation.setVisibility(View.GONE);
        hallValidation.setVisibility(View.GONE);
        facultyValidation.setVisibility(View.GONE);
        idTypeValidation.setVisibility(View.GONE);
        idNumberValidation.setVisibility(View.GONE);
        studentNumberValidation.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before the findViewById calls below, which look up views from this layout.
        setContentView(R.layout.activity_student_login);
        getSupportActionBar().hide();

        // Lets the layout draw beneath a translucent status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        personalInfo=(LinearLayout)findViewById(R.id.personalinfo);
        contactInfo=(LinearLayout)findViewById(R.id.contactinfo);
        finalInfo=(LinearLayout)findViewById(R.id.finalinfo);

        forgotLink=(TextView)findViewById(R.id.fgt);
        registerLink=(TextView)findViewById(R.id.register);
        fnameValidation=(TextView)findViewById(R.id.fnamevalidation);
        lnameValidation=(TextView)findViewById(R.id.lnamevalidation);
        genderValidation=(TextView)findViewById(R.id.gendervalidation);
        dobValidation=(TextView)findViewById(R.id.dobvalidation);
        contactTelValidation=(TextView)findViewById(R.id.contacttelvalidation);
        emailValidation=(TextView)findViewById(R.id.emailvalidation);
        housenosValidation=(TextView)findViewById(R.id.housenosvalidation);
        streetNameValidation=(TextView)findViewById(R.id.streetnamevalidation);
        digitalAddressValidation=(TextView)findViewById(R.id.digitaladdressvalidation);
        landmarkValidation=(TextView)findViewById(R.id.landmarkvalidation);
        kinNameValidation=(TextView)findViewById(R.id.kinnamevalidation);
        kinContactValidation=(TextView)findViewById(R.id.kincontactvalidation);
        kinRelationshipValidation=(TextView)findViewById(R.id.kinrelationshipvalidation);
        institutionValidation=(TextView)findViewById(R.id.institutionvalidation);
        levelValidation=(TextView)findViewById(R.id.level_validation);
        hallValidation=(TextView)findViewById(R.id.hallvalidation);
        facultyValidation=(TextView)findViewById(R.id.facultyvalidation);
        idTypeValidation=(TextView)findViewById(R.id.idtypevalidation);
        idNumberValidation=(TextView)findViewById(R.id.idnumbervalidation);
        studentNumberValidation=(TextView)findViewById(R.id.studentNumbervalidation);

        terms=(CheckBox)findViewById(R.id.terms);
        fname=(EditText)findViewById(R.id.fname);
        lname=(EditText)findViewById(R.id.lname);
        contactTel=(EditText)findViewById(R.id.contacttel);
        email=(EditText)findViewById(R.id.email);
        houseNos=(EditText)findViewById(R.id.housenos);
        streetName=(EditText)findViewById(R.id.streetname);
        digitalAddress=(EditText)findViewById(R.id.digitaladdress);
        landmark=(EditText)findViewById(R.id.landmark);
        kinName=(EditText)findViewById(R.id.kinname);
        kinContact=(EditText)findViewById(R.id.kincontact);
        kinRelationship=(EditText)findViewById(R.id.kinrelationship);
        institution=(EditText)findViewById(R.id.institution);
        level=(EditText)findViewById(R.id.level_);
        hall=(EditText)findViewById(R.id.hall);
        faculty=(EditText)findViewById(R.id.faculty);
        idType=(EditText)findViewById(R.id.idtype);
        idNumber=(EditText)findViewById(R.id.idnumber);
        studentNumber=(EditText)findViewById(R.id.studentNumber);

        dob=(EditText)findViewById(R.id.dob);
        // With no key listener the keyboard cannot edit the field, so its text can only come from
        // the date picker opened on click.
        dob.setKeyListener(null);
        dob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fragment's onDateSet writes the result back through the static dob field,
                // not through this listener.
                DialogFragment newFragment = new DatePickerFragment();
                newFragment.show(getFragmentManager(), "datePicker");
            }
        });

        genderSpinner = (Spinner)findViewById(R.id.gender);
        // Index 0 is a prompt rather than a choice; the personal step rejects selection position
        // 0, so the user must pick Male or Female.
        String[] genderList  = {"Select your gender","Male","Female" };
        // The anonymous subclass applies AppSettings.fontLight both to the closed spinner view and
        // to each dropdown row; the casts assume that both row layouts have a TextView at their
        // root.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.spinner_item, genderList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                ((TextView) v).setTypeface(AppSettings.fontLight);
                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView,ViewGroup parent) {
                View v =super.getDropDownView(position, convertView,parent);
                ((TextView) v).setTypeface(AppSettings.fontLight);
                return v;
            }
        };
        // Dropdown rows use the platform layout, while the closed view keeps R.layout.spinner_item
        // passed above.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderSpinner.setAdapter(adapter);

        academicNextButton=(Button)findViewById(R.id.next3);
        // Checks the academic fields in order and stops at the first one whose raw text is shorter
        // than two characters; the terms box is checked only after all of them pass.
        academicNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Length is measured before trimming, so "A " (length 2) passes here but is stored
                // as "A", while an empty or one-character field fails.
                if(institution.getText().toString().length()<2){
                    hideValidations();
                    institutionValidation.setVisibility(View.VISIBLE);
                }else if(level.getText().toString().length()<2){
                    hideValidations();
                    levelValidation.setVisibility(View.VISIBLE);
                }else if(hall.getText().toString().length()<2){
                    hideValidations();
                    hallValidation.setVisibility(View.VISIBLE);
                }else if(faculty.getText().toString().length()<2){
                    hideValidations();
                    facultyValidation.setVisibility(View.VISIBLE);
                }else if(idType.getText().toString().length()<2){
                    hideValidations();
                    idTypeValidation.setVisibility(View.VISIBLE);
                }else if(idNumber.getText().toString().length()<2){
                    hideValidations();
                    idNumberValidation.setVisibility(View.VISIBLE);
                }else if(studentNumber.getText().toString().length()<2){
                    hideValidations();
                    studentNumberValidation.setVisibility(View.VISIBLE);
                }else if(!terms.isChecked()){
                    hideValidations();
                    Toast.makeText(StudentActivity.this,"Agree to the terms and conditions to continue", Toast.LENGTH_SHORT).show();
                }else{
                    hideValidations();

                    // Adds to the object created by the personal step handler, which must already
                    // have passed for formData to exist.
                    try {
                        formData.put("institution",institution.getText().toString().trim());
                        formData.put("level_",level.getText().toString().trim());
                        formData.put("hall",hall.getText().toString().trim());
                        formData.put("faculty",faculty.getText().toString().trim());
                        formData.put("idtype",idType.getText().toString().trim());
                        formData.put("idnumber",idNumber.getText().toString().trim());
                        formData.put("studentNumber",studentNumber.getText().toString().trim());

                        // The panel switch sits inside the try, so if any put throws, the error is
                        // logged and the current panel stays on screen.
                        personalInfo.setVisibility(View.GONE);
                        contactInfo.setVisibility(View.GONE);
                        finalInfo.setVisibility(View.VISIBLE);
                    } catch (JSONException e) {
                        Log.e("Beldefen","Error",e);
                    }
                }
            }
        });

        personalNextButton=(Button)findViewById(R.id.next1);
        personalNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same rule as the other steps: the untrimmed text must be at least two characters
                // long.
                if(fname.getText().toString().length()<2){
                    hideValidations();
                    fnameValidation.setVisibility(View.VISIBLE);
                }else if(lname.getText().toString().length()<2){
                    hideValidations();
                    lnameValidation.setVisibility(View.VISIBLE);
                }else if(genderSpinner.getSelectedItemPosition()==0){
                    hideValidations();
                    genderValidation.setVisibility(View.VISIBLE);
                }else if(dob.getText().toString().length()<2){
                    hideValidations();
                    dobValidation.setVisibility(View.VISIBLE);
                }else{
                    hideValidations();

                    try {
                        // A new object is created each time this step passes, so keys that the
                        // other steps added earlier are discarded if the user passes this step
                        // again.
                        formData = new JSONObject();
                        formData.put("fname",fname.getText().toString().trim());
                        formData.put("lname",lname.getText().toString().trim());
                        // Stores the selected list entry itself, the string "Male" or "Female",
                        // not its index.
                        formData.put("gender",genderSpinner.getSelectedItem());
                        formData.put("dob",dob.getText().toString().trim());


                        personalInfo.setVisibility(View.GONE);
                        finalInfo.setVisibility(View.GONE);
                        // Moves on to the contact panel and keeps the final panel hidden.
                        contactInfo.setVisibility(View.VISIBLE);
                    } catch (JSONException e) {
                        Log.e("Beldefen","Error",e);
                    }
                }
            }
        });

        contactNextButton=(Button)findViewById(R.id.next2);
        contactNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Contact checks run in order from telephone to kin relationship; the digital
                // address is skipped, and the first field shorter than two characters stops the
                // chain.
                if(contactTel.getText().toString().length()<2){
                    hideValidations();
                    contactTelValidation.setVisibility(View.VISIBLE);
                }else if(email.getText().toString().length()<2){
                    hideValidations();
                    emailValidation.setVisibility(View.VISIBLE);
                }else if(houseNos.getText().toString().length()<2){
                    hideValidations();
                    housenosValidation.setVisibility(View.VISIBLE);
                }else if(streetName.getText().toString().length()<2){
                    hideValidations();
                    streetNameValidation.setVisibility(View.VISIBLE);
                }else if(landmark.getText().toString().length()<2){
                    hideValidations();
                    landmarkValidation.setVisibility(View.VISIBLE);
                }else if(kinName.getText().toString().length()<2){
                    hideValidations();
                    kinNameValidation.setVisibility(View.VISIBLE);
                }else if(kinContact.getText().toString().length()<2){
                    hideValidations();
                    kinContactValidation.setVisibility(View.VISIBLE);
                }else if(kinRelationship.getText().toString().length()<2){
                    hideValidations();
                    kinRelationshipValidation.setVisibility(View.VISIBLE);
                }else{
                    hideValidations();
                    try {
                        // Relies on formData already existing from the personal step and adds the
                        // contact keys alongside the personal ones.
                        formData.put("contacttel",contactTel.getText().toString().trim());
                        formData.put("email",email.getText().toString().trim());
                        formData.put("housenos",houseNos.getText().toString().trim());
                        formData.put("streetname",streetName.getText().toString().trim());
                        // The digital address is stored even when it is empty, because it has no
                        // length check above.
                        formData.put("digitaladdress",digitalAddress.getText().toString().trim());
                        formData.put("landmark",landmark.getText().toString().trim());
                        formData.put("kinname",kinName.getText().toString().trim());
                        formData.put("kincontact",kinContact.getText().toString().trim());
                        formData.put("kinrelationship",kinRelationship.getText().toString().trim());


                        // Goes straight to finalInfo, the same panel that the academic step shows
                        // on success.
                        contactInfo.setVisibility(View.GONE);
                        personalInfo.setVisibility(View.GONE);
                        finalInfo.setVisibility(View.VISIBLE);

                    } catch (JSONException e) {
                        Log.e("Beldefen","Error",e);
                    }
                }
            }
        });
    }

    /**
     * Marks the class as needing the Honeycomb API level, where android.app.DialogFragment is
     * available. It is public and static so the framework can recreate it through its no-argument
     * constructor.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        /**
         * Builds the dialog with this fragment as its date-set listener, so onDateSet below
         * receives the chosen date.
         */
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
            // DatePicker months are zero-based, so picker month 2 becomes 3 and is padded to "03",
            // while months 10 to 12 already have two digits.
            month=month+1;
            String monthString = String.valueOf(month);
            if(month<10){
                monthString = "0"+ String.valueOf(month);
            }else{
                monthString =  String.valueOf(month);
            }

            // Written as day/month/year with the day left unpadded: day 5 with month 3 gives
            // "5/03/" followed by the year. The result replaces whatever dob held, and it always
            // passes the personal step's length check.
            dob.setText(String.valueOf(day)+"/"+monthString+"/"+String.valueOf(year));
        }
    }
}
