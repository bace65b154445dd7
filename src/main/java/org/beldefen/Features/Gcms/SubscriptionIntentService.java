/*
 * Runs on the IntentService worker thread once per start intent: it fetches a token for SENDER_ID,
 * saves it, then sends REGISTRATION_COMPLETE locally. Any failure along the way is only logged, so
 * no token is saved and no broadcast is sent.
 */
package org.beldefen.Features.Gcms;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import org.beldefen.Classes.AppSettings;

/**
 * Registers this install for push messages: takes a token, stores it under GCMREGISTERED (the key
 * HomeActivity checks before starting this service) and tells HomeActivity through a local
 * broadcast.
 */
public class SubscriptionIntentService extends IntentService {

    /**
     * Action of the local broadcast. Receivers must register an IntentFilter for exactly this
     * string.
     */
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    static final String SENDER_ID = "beldefen";

    public SubscriptionIntentService() {
        super("SubscriptionIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // getToken blocks on the network. That is allowed here because onHandleIntent never
            // runs on the main thread.
            String token = InstanceID.getInstance(this).getToken(SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            AppSettings.prefs.putString(this, "GCMREGISTERED", token);
            // Sent only after the save, so a receiver that reads GCMREGISTERED sees the new token.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(REGISTRATION_COMPLETE));
        } catch (Exception e) {
            Log.e("Beldefen", "Error", e);
        }
    }
}
