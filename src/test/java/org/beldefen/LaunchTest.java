package org.beldefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.beldefen.Classes.AppController;
import org.beldefen.Classes.AppSettings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private Class<?> screenAfterSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppSettings.delayShort));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertTrue(splash.isFinishing());
        return shadowOf(next).getIntentClass();
    }

    @Test
    public void splashOpensIntroOnNewInstallAndLoginAfterLogout() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AppController);
        assertEquals(StartActivity.class, screenAfterSplash());

        AppSettings.prefs.putString2(RuntimeEnvironment.getApplication(), "firstTime", "true");
        AppSettings.prefs.putString2(RuntimeEnvironment.getApplication(), "isLoggedIn", "false");
        assertEquals(LoginActivity.class, screenAfterSplash());
    }
}
