/*
 * Stand-in for Fabric, which is not served here: a plain replacement compiled with the app so that
 * AppController's start-up call runs. It keeps the kits it is given and reports nothing anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Fabric singleton;
    private final Kit[] kits;

    private Fabric(Kit[] kits) {
        this.kits = kits;
    }

    /**
     * Ignores context and starts no kit; Fabric initializes each kit.
     */
    public static Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric(kits);
        }
        return singleton;
    }
}
