/*
 * Checks where the app goes at launch and what the intro shows. screenAfterSplash builds a fresh
 * SplashActivity each time, so its routing reads the preferences as the test has just set them,
 * waits out the splash delay and reports the activity it started. Together, the tests cover
 * routing for an empty preference store, for firstTime and isLoggedIn in each combination, and for
 * the intro pager and its skip button.
 */
package org.beldefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.beldefen.Classes.AppController;
import org.beldefen.Classes.AppSettings;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

public class LaunchTest extends JobSupport {

    private Class<?> screenAfterSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advancing the paused looper by AppSettings.delayShort runs the splash's delayed step;
        // idle() alone would not run a message posted with a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppSettings.delayShort));
        assertTrue(splash.isFinishing());
        return nextScreen(splash);
    }

    @Test
    public void splashOpensIntroOnNewInstallAndLoginAfterLogout() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AppController);
        // With no preferences set yet, as on a new install, the splash opens the intro.
        assertEquals(StartActivity.class, screenAfterSplash());

        pref("firstTime", "true");
        pref("isLoggedIn", "false");
        // firstTime already "true" with the user logged out routes to login instead of the intro.
        assertEquals(LoginActivity.class, screenAfterSplash());
    }

    @Test
    public void splashSendsNewUsersToSignUpAndLoggedInUsersHome() {
        pref("firstTime", "true");
        // firstTime "true" and no isLoggedIn value goes to sign-up; setting isLoggedIn "true" then
        // changes the target to HomeActivity.
        assertEquals(RegistrationActivity.class, screenAfterSplash());
        pref("isLoggedIn", "true");
        assertEquals(HomeActivity.class, screenAfterSplash());
    }

    @Test
    public void introShowsThreeNumberedPagesAndSkipOpensSignUp() {
        StartActivity intro = Robolectric.buildActivity(StartActivity.class).setup().get();
        ViewPager pager = intro.findViewById(R.id.container);
        assertEquals(3, pager.getAdapter().getCount());
        for (int page = 0; page < 3; page++) {
            pager.setCurrentItem(page);
            idle();
            // FragmentPagerAdapter tags each page it adds as "android:switcher:<pager
            // id>:<position>", which lets the test find the fragment for the current position.
            Fragment shown = intro.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + page);
            // Pages are numbered from 1, so position 0 should show section_format formatted with
            // 1.
            assertEquals(intro.getString(R.string.section_format, page + 1), text(shown.getView(), R.id.section_label));
        }

        click(intro.findViewById(R.id.skip));
        assertEquals("true", pref("firstTime"));
        assertEquals(RegistrationActivity.class, nextScreen(intro));
        assertTrue(intro.isFinishing());
    }
}
