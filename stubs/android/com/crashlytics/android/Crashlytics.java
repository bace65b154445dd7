/*
 * Stand-in for Crashlytics, which is not served here: a kit that AppController hands to Fabric.
 * It reports nothing anywhere.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
