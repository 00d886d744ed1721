/*
 * Schedules local notifications as one-shot RTC_WAKEUP alarms whose broadcast goes to
 * NotificationReceiver. Each id's title and content are saved under "gbp_ntf_<id>_t" and "_c"
 * keys, so init can rebuild a matching PendingIntent and cancel the alarm later.
 * scheduleNotificationFromConfig parses a JSON config, turns each entry into a
 * scheduleNotification call with ids counted from DEFAULT_ID, and records the last id under
 * GBP_NOTIFICATION_ID. That stored id bounds the range init walks.
 */
package com.prirovik.gbp.androidlib.notification;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.prirovik.gbp.androidlib.Debug;
import com.prirovik.gbp.androidlib.Main;
import com.prirovik.gbp.androidlib.Storage;
import com.prirovik.gbp.androidlib.Utility;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationManager {

    /**
     * Cancels alarms for every id from DEFAULT_ID up to the last stored id, that id included.
     */
    public static void init()
    {
        //Retrive list of previous notifications and cancel them
        int last_id = Storage.readData(GBP_NOTIFICATION_ID,DEFAULT_ID);
        // Example: a stored id of 1003 cancels 1000, 1001, 1002 and 1003. Ids with no saved title
        // and content are skipped inside cancelNotification.
        for(int i=DEFAULT_ID;i<=last_id;i++)
            cancelNotification(i);
    }

    /**
     * AlarmManager.cancel matches on the PendingIntent's request code and Intent.filterEquals,
     * which ignores extras. So the same id and the same receiver class are enough to hit the alarm
     * made by scheduleNotification. The saved title and content are read only as a sign that the
     * id was scheduled, and they are left in storage.
     */
    private static void cancelNotification(int id) {
        String t_prefix = "gbp_ntf_" + id + "_";
        String t_title = Utility.readData(t_prefix + "t",null);
        String t_content = Utility.readData(t_prefix + "c",null);

        if(t_title!=null && t_content!=null) {

            Debug.log("Cancelling notification with id = "  + id + " title = " + t_title + " content = " + t_content);

            Intent alarmIntent = new Intent(Main.getContext(), NotificationReceiver.class);
            alarmIntent.putExtra("ID", id);
            alarmIntent.putExtra("title", t_title);
            alarmIntent.putExtra("message", t_content);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(Main.getContext(), id, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) Main.getContext().getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                alarmManager.cancel(pendingIntent);
            }
        }

    }
    /**
     * Request code handed to requestPermissions for the POST_NOTIFICATIONS prompt.
     */
    private static final int REQUEST_CODE_NOTIFICATION = 10;

    private final static String GBP_NOTIFICATION_ID = "gbp_ntf_id";
    private static final int DEFAULT_ID = 1000;

    public static void scheduleNotification(int id,long time, String title, String content, String icon_url,String payload_data)
    {

        // On Android 13 and later, showing notifications needs the runtime POST_NOTIFICATIONS
        // grant. The request is asynchronous, and the alarm below is set whatever the user
        // answers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int permissionCheck = ContextCompat.checkSelfPermission(Main.getContext(),
                    Manifest.permission.POST_NOTIFICATIONS);
// If do not have permissions, request it
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        Main.getActivity(),
                        new String[] {Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE_NOTIFICATION);
            }
        }

        // These keys must match the ones cancelNotification reads, or init will not find the id.
        String t_prefix = "gbp_ntf_" + id + "_";

        Utility.saveData(t_prefix + "t",title);
        Utility.saveData(t_prefix + "c",content);


        Debug.log("Scheduling notification with id = " + id + " time = " + time + " title = " + title + " message = " + content);

        Intent alarmIntent = new Intent(Main.getContext(), NotificationReceiver.class);
        alarmIntent.putExtra("ID", id);
        alarmIntent.putExtra("title", title);
        alarmIntent.putExtra("message", content);
        alarmIntent.putExtra("icon_url", icon_url);
        alarmIntent.putExtra("payload_data", payload_data);

        // The id is the request code, so scheduling the same id again yields a matching
        // PendingIntent. FLAG_UPDATE_CURRENT replaces its extras, and set() replaces the earlier
        // alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(Main.getContext(), id, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // time is a delay in milliseconds from now, not an absolute time. On newer API levels
        // set() may deliver the alarm late so it can be batched.
        long futureInMillis = System.currentTimeMillis() + time;
        AlarmManager alarmManager = (AlarmManager) Main.getContext().getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, futureInMillis, pendingIntent);
        }


    }

    public static void scheduleNotificationFromConfig(String json) {
        if(json!=null)
        {
            try {
                JSONObject obj = new JSONObject(json);
                JSONArray config = obj.getJSONArray("config");
                int id = DEFAULT_ID;
                for (int i = 0; i < config.length(); i++)
                {
                    JSONObject entry = config.getJSONObject(i);
                    // scheduleTime is hours given as a string; for example "1.5" gives 1.5 * 60 *
                    // 60 * 1000 = 5,400,000 ms.
                    long time = (long)(Float.parseFloat(entry.getString("scheduleTime")) * 60f * 60f * 1000f);
                    String title = entry.getString("title");
                    JSONArray messages = entry.getJSONArray("message");
                    // One message is picked at random from the array. An empty array makes
                    // nextInt(0) throw, which the catch below turns into stopping the remaining
                    // entries.
                    String msg = messages.getString((new Random()).nextInt(messages.length()));
                    String icon_url = null;
                    if(entry.has("icon_url"))
                        icon_url = entry.getString("icon_url");
                    // The payload is always valid JSON, at least "{}", holding only the optional
                    // rewards and max_session keys.
                    JSONObject payload_data = new JSONObject();
                    if(entry.has("rewards"))
                    {
                        payload_data.put("rewards", entry.getJSONArray("rewards"));
                    }
                    if(entry.has("max_session"))
                    {
                        payload_data.put("max_session", entry.getInt("max_session"));
                    }
                    // id grows by the running index, so the ids go 1000, 1001, 1003, 1006 for
                    // entries 0 to 3. The gaps between them have nothing saved, so init skips
                    // them.
                    id += i;
                    scheduleNotification(id,time, title, msg,icon_url,payload_data.toString());
                    // Saved after each entry, so a later malformed entry still leaves the ids
                    // scheduled so far for init to cancel.
                    Storage.saveData(GBP_NOTIFICATION_ID,id);
                }
                // Stores the last id used, with no entries this is 1000. init cancels every id up
                // to this value, this one included.
                Storage.saveData(GBP_NOTIFICATION_ID,id);
            } catch (Exception e) {
                // A missing required key ("config", "scheduleTime", "title", "message") or an
                // unparsable number ends the loop here. Alarms already set stay set.
                e.printStackTrace();
            }
        }
    }
}
