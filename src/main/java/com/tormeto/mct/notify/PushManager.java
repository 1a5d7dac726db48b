/*
 * Turns a JSON push payload into a system notification. push parses the text into a Default
 * wrapper, builds a device line, then adds an offline notice or per-channel audio problem lines
 * depending on the topic, and posts the result with an optional tap intent. A static counter
 * shared by all calls gives each notification a new id and intent action, so earlier notifications
 * are not replaced. On Android O and later a high-importance channel is created before posting.
 */
package com.tormeto.mct.notify;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;

import com.tormeto.mct.R;
import com.tormeto.mct.model.Sensor;
import com.tormeto.mct.notify.model.Default;
import com.tormeto.mct.notify.model.FirebaseMessage;

import dev.as.core.AppUtils;

public class PushManager {

    private static final String TAG = "PushManager";

    /**
     * Channel id passed both to createNotificationChannel and setChannelId; creating a channel
     * that already exists with the same values does nothing, so repeating it on every push is
     * harmless.
     */
    private static final String CHANNEL = "nest_house_notification";

    /**
     * Incremented before each post, so the first notification of a process uses id 2.
     */
    private static int notiID = 1;

    public static void push(Context ctx, String message, Intent intent) {
        // Null, empty or whitespace-only payloads return without posting anything.
        if (message == null || message.trim().length() == 0) {
            return;
        }

        // The payload must be a JSON object whose "default" key holds the message; if that key is
        // absent the field stays null and nothing is posted, while malformed JSON makes Gson throw
        // to the caller.
        FirebaseMessage firebaseMessage = AppUtils.GSON.fromJson(message, Default.class).firebaseMessage;
        if (firebaseMessage == null)
            return;
        String content = "";
        // The first line always names the device with its mac in brackets, e.g. "Kitchen
        // [00:11:22:33:44:55]".
        content += firebaseMessage.namedevice + " [" + firebaseMessage.mac + "]" + "\n";
        // topic must be non-null, since equals is called on it; any other topic adds nothing and
        // the notification carries only the device line.
        if (firebaseMessage.topic.equals("device_info")) {
            content += ctx.getString(R.string.device_offline);
        } else if (firebaseMessage.topic.equals("audio_sensor")) {
            // i is the 1-based channel number and counts every sensor, including ones that add no
            // line, so it matches array position plus one.
            int i = 0;
            String details = "";
            for (Sensor sensor : firebaseMessage.audio) {
                i++;
                // Check order matters: testing both sides first keeps a sensor with left and right
                // both 0 from being reported as left only. For audio [{action 1, left 0, right 5},
                // {action 0}, {action 1, left 3, right 0}] this yields a left-problem line for
                // channel 1 and a right-problem line for channel 3.
                if (sensor.action == 1 && sensor.left == 0 && sensor.right == 0) {
                    details += ctx.getString(R.string.channel) + " " + i + " " + ctx.getString(R.string.problem_on_left_right) + "\n";
                } else if (sensor.action == 1 && sensor.left == 0) {
                    details += ctx.getString(R.string.channel) + " " + i + " " + ctx.getString(R.string.problem_on_left) + "\n";
                } else if (sensor.action == 1 && sensor.right == 0) {
                    details += ctx.getString(R.string.channel) + " " + i + " " + ctx.getString(R.string.problem_on_right) + "\n";
                }
            }
            // If no sensor produced a line, details is still the empty literal and the audio
            // message posts nothing.
            if(details == ""){
                return;
            }
            content += details;
        }
        notiID++;
        // A distinct action keeps each notification's PendingIntent separate
        if (intent != null) {
            // For example, the first push sets the action to "com.tormeto.mct.2"; this mutates the
            // caller's Intent object.
            intent.setAction("com.tormeto.mct." + notiID);
        }

        PendingIntent contentIntent = null;
        if (intent != null) {
            // The request code is always 0, so only the distinct action keeps PendingIntents
            // apart; FLAG_UPDATE_CURRENT replaces the extras of a matching one.
            contentIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // From Lollipop on, the builder uses the white icon, the accent color and BigTextStyle so
        // the multi-line content can expand. Older versions get the plain launcher icon and
        // single-line content text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx)
                    .setContentTitle(ctx.getString(R.string.app_name))
                    .setSmallIcon(R.mipmap.ic_launcher_white)
                    .setColor(ContextCompat.getColor(ctx, R.color.accent))
                    .setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(ctx.getString(R.string.app_name)).bigText(content))
                    .setAutoCancel(true)
                    .setContentText(content)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            if (contentIntent != null) {
                builder.setContentIntent(contentIntent);
            }
            // On O and later a notification without a channel is not shown; if the
            // NotificationManager is null, no channel id is set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager
                        = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    NotificationChannel channel = new NotificationChannel(CHANNEL, ctx.getString(R.string.app_name),
                            NotificationManager.IMPORTANCE_HIGH);
                    notificationManager.createNotificationChannel(channel);
                    builder.setChannelId(CHANNEL);
                }
            }
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(ctx);
            notificationManager.notify(notiID, builder.build());
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setAutoCancel(true)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setContentTitle(ctx.getString(R.string.app_name))
                    .setContentText(content);
            if (contentIntent != null) {
                builder.setContentIntent(contentIntent);
            }
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(ctx);
            notificationManager.notify(notiID, builder.build());
        }
    }
}
