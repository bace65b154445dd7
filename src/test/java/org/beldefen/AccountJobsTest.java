package org.beldefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.Spinner;

import org.beldefen.standin.Backend;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AccountJobsTest extends JobSupport {

    private RegistrationActivity fillSignUp(String fullname, String username, String password, int accountType) {
        RegistrationActivity screen = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        View root = screen.getWindow().getDecorView();
        type(root, R.id.fullname, fullname);
        type(root, R.id.email, username);
        type(root, R.id.password, password);
        ((Spinner) root.findViewById(R.id.acct_type)).setSelection(accountType);
        click(root.findViewById(R.id.register));
        return screen;
    }

    @Test
    public void signUpCreatesTheUserAndOpensHomeWithTheirName() throws Exception {
        String username = newUsername();
        RegistrationActivity screen = fillSignUp("Kofi Mensah", username, "pa55word", 1);

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class, shadowOf(next).getIntentClass());
        assertEquals("client", new JSONObject(pref("user")).getString("usertype"));
        assertTrue(Backend.records("users").stream().anyMatch(u -> u.get("username").equals(username)));

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        View header = ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Kofi Mensah", text(header, R.id.user_name));
        assertEquals(username, text(header, R.id.user_email));
    }
}
