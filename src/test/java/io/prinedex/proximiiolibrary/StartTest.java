/*
 * Checks how start options drive the service's foreground notification. Enabled mode runs in the
 * foreground with the given title, and a later start with no options reuses the saved ones.
 * Options that arrive through a Parcel with only a title still give that notification. Disabled
 * mode leaves the service in the background. Storage is reset before each test, so options saved
 * by one test cannot carry over into the next.
 */
package io.prinedex.proximiiolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Parcel;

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
        // The first host is stopped completely, so the second start cannot reuse its live service.
        first.api.destroyService(false);
        first.controller.destroy();

        Host second = new Host();
        // Null options here, so the title can only come from what the first start saved.
        second.start(null, null);
        notification = shadowOf(second.service()).getLastForegroundNotification();
        assertEquals("Beefi nearby", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    /**
     * An app may keep its options in a Bundle; a mode left unset stays unset, and the stored one
     * applies.
     */
    @Test
    public void optionsWithOnlyATitleGoThroughAParcel() {
        Parcel parcel = Parcel.obtain();
        new ProximiioOptions().setNotificationTitle("Beefi nearby").writeToParcel(parcel, 0);
        // The parcel is rewound before reading, or createFromParcel would start after the written
        // data.
        parcel.setDataPosition(0);
        Host host = new Host();
        host.start(ProximiioOptions.CREATOR.createFromParcel(parcel), null);
        Notification notification = shadowOf(host.service()).getLastForegroundNotification();
        assertEquals("Beefi nearby", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void disabledNotificationsKeepTheServiceInTheBackground() {
        Host host = new Host();
        host.start(new ProximiioOptions().setNotificationMode(ProximiioOptions.NotificationMode.DISABLED), null);
        assertNull(shadowOf(host.service()).getLastForegroundNotification());
        // Disabled mode must also stop the foreground, not just skip showing a notification.
        assertTrue(shadowOf(host.service()).isForegroundStopped());
    }
}
