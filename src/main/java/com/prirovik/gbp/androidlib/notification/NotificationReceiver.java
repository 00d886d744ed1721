/*
 * Receives the alarm broadcast set by NotificationManager and posts the notification. With an
 * icon_url, a bitmap is fetched on a worker through AsyncTaskExecutorService while goAsync keeps
 * the broadcast alive. Without one, the notification is built at once with the text layout. The
 * notification is shown under the scheduled ID. Tapping it opens the app's launch activity with
 * that ID and any payload, and dismissing it sends the ID to DeleteNotificationReceiver.
 */
package com.prirovik.gbp.androidlib.notification;

import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.prirovik.gbp.androidlib.Debug;
import com.prirovik.gbp.androidlib.R;
import com.prirovik.gbp.androidlib.Utility;

public class NotificationReceiver extends BroadcastReceiver {
    /**
     * Written in onPostExecute and read by ExecuteNotification; it is kept per receiver instance.
     */
    private int color;


    @Override
    public void onReceive(Context context, Intent intent) {
        try
        {
            Log.d("Notification", "Received pending intent");
            PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Debug.log("Received pending intent");
            // 999 only appears in this log line, when the broadcast carries no ID.
            Debug.log("ID = "  + intent.getIntExtra("ID",999));
            this.PushNotification(context,intent);
        }
        catch (Exception e)
        {
            // Exceptions are logged and swallowed, so a malformed intent does not crash the
            // receiver process.
            Debug.log("Error in Notification Receiver : " + e.getMessage());
        }

    }



    private void PushNotification(Context context, Intent intent) {

        // scheduleNotification always adds icon_url, possibly as null. So a config entry without
        // icon_url reaches the text-only path through the null check, not through hasExtra.
        String url = (intent.hasExtra("icon_url"))?intent.getStringExtra("icon_url"):null;

        if(url==null) {
            ExecuteNotification(null,context,intent);
            return;
        }

        // The picture is loaded on a worker, and the broadcast is kept alive until the
        // notification is posted on the main thread.
        final PendingResult pendingResult = goAsync();
        // A fresh task is made for each broadcast. execute(url) passes a one-element array, which
        // doInBackground reads as urls[0], and onPostExecute runs on the main thread.
        new AsyncTaskExecutorService<String, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... urls) {
                // If this returns null, onPostExecute passes null on and the text layout is used.
                return Utility.getBitmapFromUrl(urls[0]);
            }

            @Override
            protected void onPostExecute(Bitmap icon) {
                try {
                    if(icon!=null)
                    {
                        // color is set only when an icon loaded, and it is read only in the icon
                        // branch of ExecuteNotification.
                        color= getDominantColor(icon);
                    }

                    ExecuteNotification(icon,context,intent);
                } catch (Exception e) {
                    Debug.log("Error in Notification Receiver : " + e.getMessage());
                } finally {
                    // In the finally block, so the worker is released and the async broadcast is
                    // finished on every path, including a failure while building the notification.
                    shutDown();
                    pendingResult.finish();
                }
            }
        }.execute(url);
    }

    /**
     * Shrinks the picture to a single pixel with filtering on and uses that pixel's ARGB value as
     * the accent color for the icon layout.
     */
    private int getDominantColor(Bitmap bitmap) {
        Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, 1, 1, true);
        final int color = newBitmap.getPixel(0, 0);
        newBitmap.recycle();
        return color;
    }


    private void ExecuteNotification(Bitmap icon, Context context, Intent intent) {

        // The request code is taken from the low 28 bits of the clock, so it is never negative.
        // Each posting therefore gets its own content and delete PendingIntents and does not
        // overwrite the extras of an earlier notification's intents.
        int requestCode = (int) (System.currentTimeMillis() & 0xfffffff);

        android.app.NotificationManager manager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id "default" must match the builder below. Creating a channel that
            // already exists does not change its importance, so the HIGH setting only counts the
            // first time.
            NotificationChannel channel = new NotificationChannel("default", "PRIROVIK", android.app.NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("PRIROVIK_NOTIFICATION");
            channel.setImportance(android.app.NotificationManager.IMPORTANCE_HIGH);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "default");
        mBuilder.setContentTitle(intent.getStringExtra("title"));

        if (icon != null) {
            // Expanded, the picture is shown large and bigLargeIcon(null) hides the large icon.
            // Collapsed, the same bitmap serves as the large icon, tinted by the dominant color.
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle()
                    .bigPicture(icon)
                    .bigLargeIcon(null);
            mBuilder.setStyle(bigPictureStyle);
            mBuilder.setColorized(true);

            mBuilder.setColor(color);
            mBuilder.setContentText(intent.getStringExtra("message"));
            mBuilder.setLargeIcon(icon);
        } else {
            // Without a picture, the message expands as full text and the app icon serves as the
            // large icon.
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText((intent.getStringExtra("message"))));
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon));
        }

        mBuilder.setSmallIcon(R.drawable.notification_icon);
        mBuilder.setSubText(intent.getStringExtra("message"));
        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

        // This is null when the package has no launcher activity; the extras are then skipped.
        Intent openActivityIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

        if (openActivityIntent != null) {
            openActivityIntent.putExtra("ID", intent.getIntExtra("ID", 0));
            if (intent.hasExtra("payload_data")) {
                String payload_data = intent.getStringExtra("payload_data");

                // An empty payload is not forwarded; payloads from the config are at least "{}".
                if (payload_data != null && !payload_data.isEmpty()) {
                    openActivityIntent.putExtra("payload_data", payload_data);
                }
            }
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(
                context.getApplicationContext(),
                requestCode,
                openActivityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        mBuilder.setAutoCancel(true);

        // Dismissal broadcasts the same ID to DeleteNotificationReceiver. The shared request code
        // is safe because the target intents differ, so the two PendingIntents do not match.
        Intent deleteIntent = new Intent(context, DeleteNotificationReceiver.class);
        deleteIntent.putExtra("ID", intent.getIntExtra("ID", 0));

        PendingIntent dismissIntent = PendingIntent.getBroadcast(
                context.getApplicationContext(),
                requestCode,
                deleteIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setDeleteIntent(dismissIntent);

        if (manager != null) {
            // Posting under the scheduled ID means a later notification with the same ID replaces
            // the one on screen.
            manager.notify(intent.getIntExtra("ID", 0), mBuilder.build());
        }

    }


}
