/*
 * Drives the sign-in screen under Robolectric: each test types a user name and password, taps the
 * sign-in button, then checks the result through the fixture's server, session and
 * started-activity views. Good credentials must open Home and store the server's answer in the
 * session; a wrong password must show the server's message, start nothing and leave the first
 * session field at "0"; an empty password must send no command at all.
 */
package com.welrara.golekdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Rule
    public final Fixture fixture = new Fixture(false);

    /**
     * Returns the screen so a test can read its strings; nothing here waits for a request to
     * finish, so each test waits or polls on its own.
     */
    private SignIn signIn(String username, String password) {
        SignIn screen = Fixture.open(SignIn.class);
        ((EditText) screen.findViewById(R.id.ETUsername)).setText(username);
        ((EditText) screen.findViewById(R.id.ETPassword)).setText(password);
        screen.findViewById(R.id.BTSignIn).performClick();
        return screen;
    }

    @Test
    public void goodCredentialsStoreTheSessionAndOpenHome() throws Exception {
        signIn("budi", "rahasia");

        assertEquals(Home.class.getName(), fixture.next().getComponent().getClassName());
        String[] session = fixture.session();
        assertEquals("1", session[0]);
        assertEquals("1", session[1]);
        assertEquals(fixture.server.driver("1").getString("token"), session[2]);
        assertEquals("Driver budi", session[3]);
        assertEquals("DRV-1", session[4]);
        assertEquals("0", session[5]);
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        signIn("budi", "salah");

        // Polls because the toast need not exist right after the click.
        assertTrue(Fixture.until(() -> ShadowToast.getLatestToast() != null));
        assertEquals("Nama pengguna atau kata sandi salah.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(fixture.app).getNextStartedActivity());
        assertEquals("0", fixture.session()[0]);
    }

    @Test
    public void anEmptyFieldSendsNothing() throws Exception {
        SignIn screen = signIn("budi", "");
        Fixture.settle();

        assertEquals(screen.getString(R.string.SignInToastEmpty), ShadowToast.getTextOfLatestToast());
        // An empty command list shows the screen stopped before any request reached the server.
        assertTrue(fixture.server.commands.isEmpty());
    }
}
