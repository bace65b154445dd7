/*
 * Process-wide set of public static state that other classes read and write directly: delays,
 * typefaces, contexts, helper objects and key strings. The typefaces and contexts stay null until
 * AppController.onCreate fills them.
 */
package org.beldefen.Classes;

import android.content.Context;
import android.graphics.Typeface;

public class AppSettings {
    public static int delayShort = 2000;
    public static int delayLong = 3000;
    public static Typeface fontExtraLight;
    public static Typeface fontBold;
    public static Typeface fontMedium;
    public static Typeface fontLight;
    public static Typeface fontThin;
    public static Typeface fontBlack;
    public static Context context;
    public static PrefsHelper prefs = new PrefsHelper();
    public static MessageUtils messageUtils = new MessageUtils();
    public static PopupDialogs popupDialogs = new PopupDialogs();
    public static WebService webService = new WebService();
    public static String gcmRegisteredKey = "GCM_Registered";
    public static Context appContext = null;
    /**
     * Two groups of names, where "SubChurch" appears in both rows, so one name can belong to more
     * than one group.
     */
    public static String[][] menuGroups = new String[][]{
            new String[]{"AccountDetails","SubChurch","PaymentSettings", "ProfileMainChurch"},
            new String[]{"MainChurch","SubscriptionsSetting","SubChurch"}
        };


    public AppSettings(){
    }
}
