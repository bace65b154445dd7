/*
 * Message helpers: a network check, storage of incoming push messages as a JSON list in
 * preferences, and a JSON validity test. saveMessage reads the stored list through
 * AppSettings.prefs, puts the new message at the front and writes the whole list back, so the
 * newest entry is always at index 0.
 */
package org.beldefen.Classes;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageUtils {
    /**
     * Returns true when any network reported by the connectivity manager is in the CONNECTED
     * state. A null context, a missing service or a null array all give false, and the loop keeps
     * going after a match without changing the result.
     */
    public static boolean isNetworkAvailable(Context cont){
        boolean isConnected = false;
        if(cont !=null) {
            ConnectivityManager cm = (ConnectivityManager) cont.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo[] netInfo = cm.getAllNetworkInfo();
                if(netInfo !=null) {
                    for (NetworkInfo ni : netInfo) {
                        if (ni.getState() == NetworkInfo.State.CONNECTED) {
                            isConnected = true;
                        }
                    }
                }
            }
        }
        return isConnected;
    }

    /**
     * Stored text that is not a JSON array makes the parse below throw JSONException, which is
     * logged and leaves the stored list unchanged.
     */
    public void saveMessage(Context ctx, Bundle data){
        String pastMsg = AppSettings.prefs.getString(ctx, "GCM_MESSAGES");
        try {
            JSONArray mmMessage = new JSONArray();
            JSONArray defaultMessage = new JSONArray();
            // getString returns the literal "null" when nothing is stored, so that string is
            // treated as an empty list.
            if (pastMsg == null || pastMsg.equals("null") || pastMsg.equals("")) {
                defaultMessage = new JSONArray();

            } else {
                defaultMessage = new JSONArray(pastMsg);
            }
            JSONObject jo = new JSONObject();
            // A bundle key that is absent gives null, and JSONObject.put with a null value leaves
            // that field out of the object. Every new message is marked unread with read "0".
            jo.put("title",data.getString("title"));
            jo.put("message",data.getString("message"));
            jo.put("timesent",data.getString("dateSent"));
            jo.put("image",data.getString("image"));
            jo.put("location",data.getString("location"));
            jo.put("category", data.getString("category"));
            jo.put("rawdate", data.getString("datedate"));
            jo.put("sharable", data.getString("sharable"));
            jo.put("read", "0");

            // The new object goes in first and the old ones are copied after it, which gives
            // newest-first order. For example, two stored messages plus one new message give a
            // list of three, with the new message at index 0.
            mmMessage.put(jo);
            for (int i = 0; i < defaultMessage.length(); i++) {
                jo = defaultMessage.getJSONObject(i);

                mmMessage.put(jo);
            }
            AppSettings.prefs.putString(ctx, "GCM_MESSAGES", mmMessage.toString());
        }catch(JSONException ex){
            Log.e("Beldefen", "Error", ex);
        }
    }


    /**
     * Returns true if the string parses as a JSON object or, failing that, as a JSON array; plain
     * text or any other input that fits neither returns false.
     */
    public boolean isValidJson(String jsonString){
        boolean isValid = false;
        try{
            new JSONObject(jsonString);

        }catch(JSONException ex) {
            // A JSON array counts as valid as well
            try{
                new JSONArray(jsonString);
            }catch(JSONException ex2) {
                return isValid;
            }
        }
        return true;
    }
}
