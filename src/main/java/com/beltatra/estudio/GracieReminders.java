/*
 * Posts and clears the app's streak notification and records the learner's opt-in choice in
 * private preferences. refresh is the entry point. It checks the opt-in and the system permission,
 * asks GracieReminderSchedule what is due, posts at most one notification per notice kind per day,
 * and returns when it should be called again. setEnabled and refresh share the notification id and
 * the preference file.
 */
package com.beltatra.estudio;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

/** Opt-in local reminders for the Gracie streak. */
final class GracieReminders {

    /**
     * The preference key for the learner's opt-in. Whether it is absent or present is also
     * meaningful, as hasChoice shows.
     */
    private static final String ENABLED = "enabled";
    /**
     * The preference key holding the fingerprint of the last notification posted, which refresh
     * uses to avoid posting twice.
     */
    private static final String LAST_ALERT = "last_alert";
    private static final String CHANNEL = "gracie-rachas";
    /**
     * One fixed id is used for every post, so a newer reminder replaces the older one and a single
     * cancel clears it.
     */
    private static final int NOTIFICATION = 42;

    private GracieReminders() {}

    /**
     * Before Android 13, posting needs no runtime permission, so the check passes there.
     */
    static boolean hasPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * This tells apart a learner who never answered from one who turned reminders off.
     */
    static boolean hasChoice(Context context) {
        return preferences(context).contains(ENABLED);
    }

    /**
     * A missing channel means it has not been created yet, so it is not treated as blocked. Only
     * importance NONE counts as the learner muting the channel.
     */
    static boolean enabled(Context context) {
        var manager = context.getSystemService(NotificationManager.class);
        var channel = manager.getNotificationChannel(CHANNEL);
        return preferences(context).getBoolean(ENABLED, false)
                && hasPermission(context) && manager.areNotificationsEnabled()
                && (channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE);
    }

    /**
     * Turning reminders off also removes any notification that is already showing.
     */
    static void setEnabled(Context context, boolean value) {
        preferences(context).edit().putBoolean(ENABLED, value).apply();
        if (!value) context.getSystemService(NotificationManager.class)
                .cancel(NOTIFICATION);
    }

    /** Returns the next alarm time to schedule or {@code Long.MAX_VALUE}. */
    static long refresh(Context context, long now, ZoneId zone, LocalDate study,
                        LocalDate vulnerable, int length, boolean active, String firstName) {
        // Any outcome that posts nothing also cancels, so an old reminder never outlives the state
        // that caused it.
        var manager = context.getSystemService(NotificationManager.class);
        if (!active || !enabled(context)) {
            manager.cancel(NOTIFICATION);
            return Long.MAX_VALUE;
        }
        GracieReminderSchedule schedule = GracieReminderSchedule.at(
                now, zone, study, vulnerable, length);
        if (schedule.notice().isEmpty()) {
            manager.cancel(NOTIFICATION);
            return schedule.next();
        }
        boolean urgent = "urgent".equals(schedule.notice());
        var preferences = preferences(context);
        // The key is the next midnight plus the notice. An "evening" alert and a later "urgent"
        // alert on the same night therefore both post, but neither one repeats.
        String fingerprint = schedule.midnight() + "-" + schedule.notice();
        if (!fingerprint.equals(preferences.getString(LAST_ALERT, ""))) {
            // Creating a channel that already exists keeps the importance the learner chose, so
            // calling it on every post is harmless.
            manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL, "Avisos de racha de Gracie", NotificationManager.IMPORTANCE_DEFAULT));
            int image = urgent ? R.drawable.eagle_mood_scared : R.drawable.eagle_mood_happy;
            var message = GracieReminderMessage.forDay(
                    Instant.ofEpochMilli(now).atZone(zone).toLocalDate(), firstName, urgent);
            // Private visibility shows only this generic title on the lock screen, which hides the
            // learner's name and the message text.
            var publicMessage = new Notification.Builder(context, CHANNEL)
                    .setSmallIcon(R.drawable.gracie_notification)
                    .setContentTitle("Un aviso de Gracie")
                    .build();
            var notification = new Notification.Builder(context, CHANNEL)
                    .setSmallIcon(R.drawable.gracie_notification)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), image))
                    .setColor(context.getColor(R.color.beltatra_petroleo))
                    .setContentTitle("Gracie · " + message.title())
                    .setContentText(message.body())
                    .setStyle(new Notification.BigTextStyle().bigText(message.body()))
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setPublicVersion(publicMessage)
                    .setContentIntent(EagleMoodWidget.openApp(context))
                    .setAutoCancel(true)
                    .setTimeoutAfter(schedule.midnight() - now)
                    .build();
            try {
                manager.notify(NOTIFICATION, notification);
            } catch (SecurityException ignored) {
                return Long.MAX_VALUE; // Permission can be revoked between the check and notify.
            }
            // The fingerprint is saved only after a successful post, so a failed attempt is not
            // counted as delivered.
            preferences.edit().putString(LAST_ALERT, fingerprint).apply();
        }
        return schedule.next();
    }

    /**
     * A file separate from other app state, shared by every method here.
     */
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("gracie_reminders", Context.MODE_PRIVATE);
    }
}
