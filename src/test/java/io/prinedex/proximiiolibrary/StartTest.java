package io.prinedex.proximiiolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        Host.resetStorage();
    }

    @Test
    public void enabledNotificationsRunInForegroundAndOptionsComeBackOnNextStart() {
        Host first = new Host();
        first.start(new ProximiioOptions().setNotificationMode(ProximiioOptions.NotificationMode.ENABLED).setNotificationTitle("Beefi nearby"), null);
        Notification notification = shadowOf(first.service()).getLastForegroundNotification();
        assertEquals("Beefi nearby", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        first.api.destroyService(false);
        first.controller.destroy();

        Host second = new Host();
        second.start(null, null);
        notification = shadowOf(second.service()).getLastForegroundNotification();
        assertEquals("Beefi nearby", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void disabledNotificationsKeepTheServiceInTheBackground() {
        Host host = new Host();
        host.start(new ProximiioOptions().setNotificationMode(ProximiioOptions.NotificationMode.DISABLED), null);
        assertNull(shadowOf(host.service()).getLastForegroundNotification());
        assertTrue(shadowOf(host.service()).isForegroundStopped());
    }
}
