/*
 * Application subclass that, when the process starts, fills the shared static slots in
 * AppSettings. It starts Crashlytics through Fabric, loads six typefaces from the app's assets,
 * stores the application context, and creates the helper objects only where a slot is still null.
 * AppSettings already builds its helpers in field initializers, so those null checks normally
 * skip, while the fonts and contexts are set only here. It also keeps itself and the context in
 * its own statics, so getAppContext returns null until onCreate has run.
 */
package org.beldefen.Classes;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class AppController extends Application {

    public static final String TAG = AppController.class
            .getSimpleName();

    private static AppController instance;

    @Override
    public void onCreate(){
        super.onCreate();

        // Set up first, ahead of the asset loading and helper creation below.
        Fabric.with(this, new Crashlytics());

        // Each typeface is loaded only while its slot is null, so a font that is already loaded is
        // never replaced.
        if(AppSettings.fontExtraLight == null){
            AppSettings.fontExtraLight = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Raleway-ExtraLight.ttf");
        }

        if(AppSettings.fontMedium == null){
            AppSettings.fontMedium = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Raleway-Medium.ttf");
        }

        if(AppSettings.fontLight == null){
            AppSettings.fontLight = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Raleway-Light.ttf");
        }

        if(AppSettings.fontThin == null){
            AppSettings.fontThin = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Raleway-Thin.ttf");
        }

        if(AppSettings.fontBlack == null){
            AppSettings.fontBlack = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Raleway-Black.ttf");
        }

        if(AppSettings.fontBold == null){
            AppSettings.fontBold = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Raleway-Bold.ttf");
        }

        // context keeps the first value it received, while appContext on the next line is
        // overwritten on every call.
        if(AppSettings.context == null) {
            AppSettings.context = getApplicationContext();
        }

        AppSettings.appContext = getApplicationContext();

        // The field initializers in AppSettings already create these helpers, so these branches
        // run only if some code has set a slot back to null.
        if(AppSettings.prefs == null){
            AppSettings.prefs = new PrefsHelper();
        }


        if(AppSettings.messageUtils == null){
            AppSettings.messageUtils = new MessageUtils();
        }

        if(AppSettings.popupDialogs == null){
            AppSettings.popupDialogs = new PopupDialogs();
        }

        if(AppSettings.webService == null){
            AppSettings.webService = new WebService();
        }

        instance = this;
        appContext = getApplicationContext();
    }


    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

}
