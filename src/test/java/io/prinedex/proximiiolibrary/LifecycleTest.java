package io.prinedex.proximiiolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest extends CloudTest {
    @Before
    public void setUp() throws Exception {
        login("Main", new JSONObject());
    }

    private boolean foreground() throws Exception {
        Field field = ProximiioService.class.getDeclaredField("foreground");
        field.setAccessible(true);
        return field.getBoolean(host.service());
    }

    @Test
    public void onStartAndOnStopSwitchTheForegroundStatus() throws Exception {
        assertTrue(foreground());
        host.api.onStop();
        assertFalse(foreground());
        host.api.onStart();
        assertTrue(foreground());
    }

    @Test
    public void destroyLeavesTheServiceRunningForTheNextClient() {
        host.api.destroy();
        assertFalse(shadowOf(host.service()).isStoppedBySelf());

        Recorder next = new Recorder();
        host.attach(next);
        assertEquals(Arrays.asList("loggedIn true", "addedApplication Main", "activatedApplication Main", "itemsLoaded"), next.events);
    }

    @Test
    public void destroyServiceWithEraseStopsItAndErasesTheLoginAndData() {
        host.api.destroyService(true);
        Host.idle();
        assertTrue(shadowOf(host.service()).isStoppedBySelf());
        assertNull(ProximiioStorage.getToken(host.app));
        assertFalse(host.app.getDatabasePath(ProximiioDatabaseHelper.DATABASE_NAME).exists());
        assertFalse(new Host().start(null, null).trySavedLogin());
    }
}
