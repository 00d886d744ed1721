/*
 * Drives the library the way a game would, inside Robolectric. GameActivity is registered as the
 * app's launcher entry and started, so its onCreate calls Main.init. Analytics then starts, logs
 * one event, and the two CONFIG notifications are scheduled. The alarms are read back through
 * ShadowAlarmManager. One of them is fired and the main looper idled so the receiver posts, and
 * what comes out is printed. GameActivity's overrides are the only route by which lifecycle and
 * key callbacks reach Main and its listeners.
 */
package com.prirovik.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;

import com.prirovik.analytics.AnalyticsManager;
import com.prirovik.gbp.androidlib.Main;
import com.prirovik.gbp.androidlib.notification.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Plays the game's part under Robolectric, which stands for the device: the game's activity
 * starts the library, logs an event, schedules two notifications from a config, and prints the
 * alarms that are set and the notification posted when the first one fires. Not a test: run it
 * with {@code mvn -q test -Dtest=GameExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    /**
     * scheduleTime is in hours, as NotificationTest asserts: the first entry is due in 30 minutes
     * and the second in 1,440. rewards and max_session are not notification fields; they end up in
     * the first entry's payload_data.
     */
    private static final String CONFIG = "{\"config\":["
            + "{\"scheduleTime\":\"0.5\",\"title\":\"Your kart is ready\",\"message\":[\"Race again!\"],"
            + "\"rewards\":[100],\"max_session\":2},"
            + "{\"scheduleTime\":\"24\",\"title\":\"Daily gift\",\"message\":[\"Come and collect it\"]}]}";

    /** Stands for the game's activity: it starts the library and forwards its callbacks. */
    public static class GameActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Main hears pause and resume after the activity's own handling, but hears onDestroy
            // before super tears the activity down.
            super.onCreate(savedInstanceState);
            Main.init(this);
        }

        @Override
        protected void onPause() {
            super.onPause();
            Main.onPause();
        }

        @Override
        protected void onResume() {
            super.onResume();
            Main.onResume();
        }

        @Override
        protected void onDestroy() {
            Main.onDestroy();
            super.onDestroy();
        }

        @Override
        public void onBackPressed() {
            Main.onBackPressed();
            super.onBackPressed();
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            // Main answers first, and the || short-circuits. Only when no listener consumes the
            // key does the activity's default handling run; MainTest shows Main returning false in
            // that case.
            return Main.onKeyUp(keyCode) || super.onKeyUp(keyCode, event);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            return Main.onKeyDown(keyCode) || super.onKeyDown(keyCode, event);
        }
    }

    @Test
    public void run() {
        // The game's activity is the app's launch activity, so a tapped notification opens it.
        ComponentName game = new ComponentName(RuntimeEnvironment.getApplication(), GameActivity.class);
        ShadowPackageManager packageManager =
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(game, launcher);

        // setup() runs create, start and resume, so Main.init and then Main.onResume both happen
        // on this line.
        Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // AnalyticsManager.init comes after Main.init, the same order AnalyticsTest uses.
        AnalyticsManager.init();
        AnalyticsManager.getInstance().logEvent("game_start", new String[] {"mode", "race"});
        NotificationManager.scheduleNotificationFromConfig(CONFIG);

        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        // now is read after scheduling, so each printed offset is slightly under its delay.
        // Rounding to whole minutes hides that: 1,799,990 ms prints as 30 min.
        long now = System.currentTimeMillis();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // A missing ID extra prints as 0.
            System.out.printf("alarm set: ID %d in %d min, \"%s\": %s%n", intent.getIntExtra("ID", 0),
                    Math.round((alarm.triggerAtTime - now) / 60_000.0), intent.getStringExtra("title"),
                    intent.getStringExtra("message"));
        }

        // Fires the alarm the shadow reports as next; its PendingIntent broadcast is sent toward
        // NotificationReceiver.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Idling the main looper runs the delivered broadcast, and the receiver posts the
        // notification.
        shadowOf(Looper.getMainLooper()).idle();
        for (Notification notification : shadowOf(activity.getSystemService(
                android.app.NotificationManager.class)).getAllNotifications()) {
            // The intent a tap would send: which activity it opens and the ID and payload it
            // carries.
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            System.out.printf("notification posted: \"%s\": %s; tap opens %s with ID %d, payload_data %s%n",
                    notification.extras.getString(Notification.EXTRA_TITLE),
                    notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT),
                    tap.getComponent().getShortClassName(), tap.getIntExtra("ID", 0),
                    tap.getStringExtra("payload_data"));
        }
    }
}
