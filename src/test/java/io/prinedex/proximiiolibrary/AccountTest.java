/*
 * Exercises the account calls of ProximiioAPI against the cloud: registering, refusing a taken
 * email, logging in with a password or a token, and resuming a saved login after a restart. Each
 * test starts a Host with a Recorder as listener, and uses Host.await to wait until the recorder
 * holds an expected event string. setUp clears storage, so no saved login carries over from one
 * test to another.
 */
package io.prinedex.proximiiolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private final Host host = new Host();
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() throws Exception {
        Host.resetStorage();
    }

    @Test
    public void registersAndRefusesATakenEmail() {
        // A random UUID makes the email new on every run.
        String email = "new-" + UUID.randomUUID() + "@example.com";
        host.start(null, recorder).register(email, "secret", "Ada", "Lovelace", "Company " + email, "Finland", "Retail");
        Host.await(() -> recorder.has("registered"));

        // Only the company changes on the second attempt, so the refusal comes from the reused
        // email.
        host.api.register(email, "secret", "Ada", "Lovelace", "Other " + email, "Finland", "Retail");
        Host.await(() -> recorder.has("registrationFailed EMAIL_ALREADY_REGISTERED"));
    }

    @Test
    public void logsInWithEmailAndPasswordAndRefusesAWrongPassword() throws Exception {
        Cloud.Account account = new Cloud.Account();
        host.start(null, recorder).setLogin(account.email, "wrong");
        Host.await(() -> recorder.has("loginFailed LOGIN_FAILED"));

        host.api.setLogin(account.email, account.password);
        Host.await(() -> recorder.has("loggedIn true"));
        // The recorder's last loggedIn entry is the auth string passed to the callback, which must
        // equal the account's token.
        assertEquals(account.token, recorder.last("loggedIn"));
    }

    @Test
    public void logsInWithAnAuthToken() throws Exception {
        Cloud.Account account = new Cloud.Account();
        host.start(null, recorder).setAuth(account.token);
        Host.await(() -> recorder.has("loggedIn true"));
        assertEquals(account.token, recorder.last("loggedIn"));
    }

    @Test
    public void resumesTheSavedLoginOnTheNextStart() throws Exception {
        // Storage was reset, so nothing is saved yet and the call returns false.
        assertFalse(host.start(null, recorder).trySavedLogin());
        Cloud.Account account = new Cloud.Account();
        host.api.setLogin(account.email, account.password);
        Host.await(() -> recorder.has("loggedIn true"));
        // The first host stops before the second starts, so only saved storage links the two.
        host.stop();

        Host again = new Host();
        Recorder later = new Recorder();
        assertTrue(again.start(null, later).trySavedLogin());
        Host.await(() -> later.has("loggedIn true"));
        // The resumed login reports offline first and online afterwards, as the first two events.
        assertEquals(Arrays.asList("loggedIn false", "loggedIn true"), later.events.subList(0, 2));
    }
}
