/*
 * Shows the splash layout, waits AppSettings.delayShort, and then picks the next screen from two
 * stored preference strings. It finishes itself after starting that screen.
 */
package org.beldefen;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import org.beldefen.Classes.AppSettings;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        getSupportActionBar().hide();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // The Handler is made on the main thread, so run() executes on the UI thread after the
        // delay.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // This method will be executed once the timer is over
                // Start your app main activity
                Intent intent;
                // Set to "true" by RegistrationActivity on signup. The "false" case checked below
                // is written elsewhere.
                String isLoggedIn = AppSettings.prefs.getString(SplashActivity.this,"isLoggedIn");
                String firstTime = AppSettings.prefs.getString(SplashActivity.this,"firstTime");

                // the preferences helper reports a missing value as the text "null"
                if(firstTime.equals("null")){
                    // firstTime is checked first, so a fresh install always sees the intro pages,
                    // whatever the login flag says.
                    intent = new Intent(SplashActivity.this, StartActivity.class);
                }
                else if(isLoggedIn.equals("null")){
                    // The intro has been seen but no login state is stored yet, so the user goes
                    // to sign-up.
                    intent = new Intent(SplashActivity.this, RegistrationActivity.class);
                }
                else if(isLoggedIn.equals("false")){
                    intent = new Intent(SplashActivity.this, LoginActivity.class);
                }
                else{
                    // Any other stored value, such as "true", counts as logged in.
                    intent = new Intent(SplashActivity.this, HomeActivity.class);
                }


                startActivity(intent);

                // close this activity
                finish();
            }
        }, AppSettings.delayShort);
    }

}
