/*
 * Delivers Firebase pushes to the service the manifest resolves for
 * com.google.firebase.MESSAGING_EVENT, then checks what NotificationManager holds. The checks
 * cover the text shown and, for an offline device, the intent opening ActivityMain. Each payload's
 * JSON sits under the data key message, with the device fields inside its default object.
 */
package com.tormeto.mct.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.tormeto.mct.ActivityMain;
import com.tormeto.mct.service.PushService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Device name and MAC shared by each payload; every notification text begins with them, as
     * "Shop [A1B2C3D4E5F6]".
     */
    private static final String SHOP = "\"namedevice\": \"Shop\", \"mac\": \"A1B2C3D4E5F6\"";

    @Test
    public void offlinePushPostsANotificationOpeningTheApp() {
        receive("{\"default\": {\"topic\": \"device_info\", " + SHOP + ", \"active\": \"offline\"}}");
        Notification notification = posted().get(0);
        assertEquals("Shop [A1B2C3D4E5F6]\nThiết bị đang ngoại tuyến.", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(ActivityMain.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void audioPushListsEachChannelWithAProblem() {
        // Channels with action 1 and a side at 0 are listed: left for channel 1, right for channel
        // 2 and both for channel 3. Channel 4 has action 0 and is left out.
        receive("{\"default\": {\"topic\": \"audio_sensor\", " + SHOP + ", \"audio\": ["
                + "{\"left\": 0, \"right\": 1, \"action\": 1}, {\"left\": 1, \"right\": 0, \"action\": 1},"
                + "{\"left\": 0, \"right\": 0, \"action\": 1}, {\"left\": 0, \"right\": 0, \"action\": 0}]}}");
        assertEquals("Shop [A1B2C3D4E5F6]\nKênh 1 gặp sự cố bên trái.\nKênh 2 gặp sự cố bên phải.\nKênh 3 gặp sự cố cả hai bên.\n",
                posted().get(0).extras.getString(Notification.EXTRA_TEXT));

        // With both sides at 1 nothing is reported, so the count stays at one notification.
        receive("{\"default\": {\"topic\": \"audio_sensor\", " + SHOP + ", \"audio\": [{\"left\": 1, \"right\": 1, \"action\": 1}]}}");
        assertEquals(1, posted().size());
    }

    /** As the phone delivers a push: to the service the manifest registers for messaging events. */
    private static void receive(String payload) {
        Context app = RuntimeEnvironment.getApplication();
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // Fails unless the manifest routes messaging events to PushService.
        assertEquals(PushService.class.getName(), app.getPackageManager().resolveService(event, 0).serviceInfo.name);
        Robolectric.buildService(PushService.class, event).create().get()
                .onMessageReceived(new RemoteMessage.Builder().addData("message", payload).build());
    }

    private static List<Notification> posted() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }
}
