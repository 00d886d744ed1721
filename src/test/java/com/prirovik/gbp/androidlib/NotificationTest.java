/*
 * Checks the notification path under Robolectric. scheduleNotification and
 * scheduleNotificationFromConfig set RTC_WAKEUP broadcast alarms for NotificationReceiver, with
 * the notification's fields as intent extras. A fired alarm posts a notification whose tap opens
 * the launcher activity and whose dismissal goes to DeleteNotificationReceiver. setUp registers a
 * launcher activity and runs Main.init on a fresh activity before each test. Picture tests serve
 * images from a local HttpServer, which tearDown stops. Alarms are read back through
 * ShadowAlarmManager and posted notifications through ShadowNotificationManager.
 */
package com.prirovik.gbp.androidlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.prirovik.gbp.androidlib.notification.DeleteNotificationReceiver;
import com.prirovik.gbp.androidlib.notification.NotificationManager;
import com.prirovik.gbp.androidlib.notification.NotificationReceiver;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /**
     * scheduleTime is in hours: "2" gives 2 × 3,600,000 = 7,200,000 ms, and "0.5" gives 1,800,000
     * ms. Only the second entry carries an icon URL and payload fields.
     */
    private static final String CONFIG = "{\"config\":["
            + "{\"scheduleTime\":\"2\",\"title\":\"Race\",\"message\":[\"Come back\"]},"
            + "{\"scheduleTime\":\"0.5\",\"title\":\"Gift\",\"message\":[\"Open it\"],"
            + "\"icon_url\":\"http://127.0.0.1:1/gift.png\",\"rewards\":[5,10],\"max_session\":3}]}";

    private Activity activity;
    private ComponentName launchActivity;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;
    private HttpServer server;

    @Before
    public void setUp() {
        // Registered under the app's own package name (the one UtilityTest reads from
        // getPackageName), so the tap intent has an activity to resolve to.
        launchActivity = TestSupport.addActivity("com.prirovik.bheemkart", TestSupport.launcherFilter());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // nextInitCancelsEveryAlarmOfTheLastConfig shows that a later init clears alarms scheduled
        // from a config.
        Main.init(activity);
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((android.app.NotificationManager)
                activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Pulls the broadcast Intent back out of the alarm's PendingIntent so its extras can be read.
     */
    private Intent scheduled(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    /** The alarm is due the delay after the call, give or take the time the call took. */
    private static void assertDelay(long delay, long before, ScheduledAlarm alarm) {
        // The clock is read after the scheduling call, so the trigger must fall in [before +
        // delay, after + delay]. With before = 0, after = 5 and delay = 60,000, any trigger from
        // 60,000 to 60,005 passes.
        long after = System.currentTimeMillis();
        assertTrue(alarm.triggerAtTime >= before + delay && alarm.triggerAtTime <= after + delay);
    }

    @Test
    public void scheduleNotificationSetsAlarmForReceiverAndAsksPermission() {
        long now = System.currentTimeMillis();
        // ID 7, due in 60,000 ms, no icon URL, and "{}" as payload.
        NotificationManager.scheduleNotification(7, 60_000, "Title", "Text", null, "{}");

        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertDelay(60_000, now, alarm);
        assertTrue(shadowOf(alarm.operation).isBroadcast());
        Intent intent = scheduled(alarm);
        assertEquals(NotificationReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals(7, intent.getIntExtra("ID", 0));
        assertEquals("Title", intent.getStringExtra("title"));
        assertEquals("Text", intent.getStringExtra("message"));
        assertEquals("{}", intent.getStringExtra("payload_data"));
        // Scheduling is also expected to ask the activity for the notification permission; the
        // shadow records the last request.
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void configSchedulesEachEntryWithItsDelayAndPayload() throws Exception {
        long now = System.currentTimeMillis();
        NotificationManager.scheduleNotificationFromConfig(CONFIG);

        List<ScheduledAlarm> set = alarms.getScheduledAlarms();
        assertEquals(2, set.size());
        // The shadow's list order isn't relied on. The alarm whose PendingIntent has request code
        // 1000 is the first config entry and the other is the second, so IDs run from 1000 in
        // config order: Race 1000, Gift 1001.
        ScheduledAlarm race = shadowOf(set.get(0).operation).getRequestCode() == 1000 ? set.get(0) : set.get(1);
        ScheduledAlarm gift = race == set.get(0) ? set.get(1) : set.get(0);
        assertDelay(2 * 3_600_000L, now, race);
        assertDelay(1_800_000L, now, gift);
        assertEquals(1001, scheduled(gift).getIntExtra("ID", 0));
        assertEquals("Race", scheduled(race).getStringExtra("title"));
        assertEquals("Come back", scheduled(race).getStringExtra("message"));
        // An entry without icon_url leaves the extra unset, not empty.
        assertNull(scheduled(race).getStringExtra("icon_url"));
        assertEquals("http://127.0.0.1:1/gift.png", scheduled(gift).getStringExtra("icon_url"));
        JSONObject payload = new JSONObject(scheduled(gift).getStringExtra("payload_data"));
        // rewards and max_session are carried into payload_data as JSON. An entry with neither
        // gets "{}".
        assertEquals("[5,10]", payload.getJSONArray("rewards").toString());
        assertEquals(3, payload.getInt("max_session"));
        assertEquals("{}", scheduled(race).getStringExtra("payload_data"));
    }

    @Test
    public void nextInitCancelsEveryAlarmOfTheLastConfig() {
        NotificationManager.scheduleNotificationFromConfig(CONFIG);
        assertEquals(2, alarms.getScheduledAlarms().size());

        // A second init is expected to cancel both alarms set from the config before it.
        Main.init(activity);

        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void malformedConfigSchedulesNothing() {
        // An entry without scheduleTime, text that isn't JSON, and null: each must return without
        // throwing, which would fail the test, and set no alarm.
        NotificationManager.scheduleNotificationFromConfig("{\"config\":[{\"title\":\"no time\"}]}");
        NotificationManager.scheduleNotificationFromConfig("not json");
        NotificationManager.scheduleNotificationFromConfig(null);

        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void firedAlarmPostsBigTextNotificationThatOpensTheApp() {
        // No icon URL here, so the notification is expected in big-text style carrying the
        // message.
        NotificationManager.scheduleNotification(1000, 1000, "Race", "Come back", null, "{\"max_session\":3}");
        // fireAlarm sends the alarm's broadcast; idling the main looper lets the receiver run and
        // post.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = notifications.getNotification(1000);
        assertEquals("default", notification.getChannelId());
        assertEquals("Race", shadowOf(notification).getContentTitle());
        assertEquals("Come back", shadowOf(notification).getBigText());
        // A large icon is set even when no icon URL was given.
        assertNotNull(notification.getLargeIcon());
        assertEquals(R.drawable.notification_icon, notification.getSmallIcon().getResId());

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // A tap opens the registered launcher activity and carries the ID and the unchanged
        // payload string.
        assertEquals(launchActivity, tap.getComponent());
        assertEquals(1000, tap.getIntExtra("ID", 0));
        assertEquals("{\"max_session\":3}", tap.getStringExtra("payload_data"));
        // Dismissal goes to DeleteNotificationReceiver with the same ID, which it logs.
        Intent dismiss = shadowOf(notification.deleteIntent).getSavedIntent();
        assertEquals(DeleteNotificationReceiver.class.getName(), dismiss.getComponent().getClassName());
        assertEquals(1000, dismiss.getIntExtra("ID", 0));
    }

    @Test
    public void pictureIsLoadedOffTheMainThreadThenPostedInItsDominantColour() throws Exception {
        // requested opens once the server gets the picture request. release holds the response
        // until the test lets it go, so the test can check the state in between.
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        HttpHandler picture = TestSupport.png(0xFF3366CC);
        server = TestSupport.serve(exchange -> {
            requested.countDown();
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            picture.handle(exchange);
        });
        NotificationManager.scheduleNotification(1001, 1000, "Gift", "Open it",
                TestSupport.url(server, "/gift.png"), "{}");
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // If the picture were fetched on the main thread, idle() would block until the handler's
        // 5-second wait ran out. The notification would then already be posted, and the assertNull
        // below would fail.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(requested.await(5, TimeUnit.SECONDS));
        // While the response is held, nothing is posted: the notification waits for its picture.
        assertNull(notifications.getNotification(1001));
        release.countDown();
        // Posting follows the background load, so the test idles the main looper until the
        // notification appears.
        Notification notification = awaitNotification(1001);

        assertNotNull(shadowOf(notification).getBigPicture());
        // The image is one solid colour, so its dominant colour is that colour; the notification
        // must use it and be colorized.
        assertEquals(0xFF3366CC, notification.color);
        assertTrue(notification.extras.getBoolean(Notification.EXTRA_COLORIZED));
        // In picture style the message stays as the plain text.
        assertEquals("Open it", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void pictureThatFailsToLoadFallsBackToBigText() throws Exception {
        server = TestSupport.serve(exchange -> {
            // A 404 with length -1 sends no body, so the picture load fails.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        NotificationManager.scheduleNotification(1002, 1000, "Gift", "Open it",
                TestSupport.url(server, "/missing.png"), "{}");
        // No explicit idle here: awaitNotification idles the main looper while it polls.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());

        Notification notification = awaitNotification(1002);

        // On failure the notification is still posted, in big-text style, with no picture.
        assertEquals("Open it", shadowOf(notification).getBigText());
        assertNull(shadowOf(notification).getBigPicture());
    }

    private Notification awaitNotification(int id) throws InterruptedException {
        // Polls for at most about five seconds. If the notification never comes, this returns null
        // and the caller's next use of it fails.
        TestSupport.idleMainLooperUntil(() -> notifications.getNotification(id) != null);
        return notifications.getNotification(id);
    }
}
