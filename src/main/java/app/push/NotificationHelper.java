/*
 * Posts a high-priority chat notification that opens ChatActivity when tapped. On Android O and
 * later it first creates the "chat_messages" channel, and the builder must use that same id for
 * the notification to be shown.
 */
package app.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.fenbelia.chatsdk.R;
import com.fenbelia.chatsdk.ui.ChatActivity;

/**
 * Helper for showing chat notifications via the system tray.
 */
public abstract class NotificationHelper {

  /**
   * Show a notification with the given message text.
   */
  public static void showChatNotification(@NonNull final Context context, @NonNull final String message) {
    // Running this on every call does no harm: creating a channel whose id already exists only
    // updates its name and description.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      final NotificationChannel channel = new NotificationChannel(
          "chat_messages",
          context.getString(R.string.notification_channel_name),
          NotificationManager.IMPORTANCE_HIGH
      );
      channel.setDescription(context.getString(R.string.notification_channel_description));
      channel.enableVibration(true);

      final NotificationManager notificationManager = (NotificationManager) context
          .getSystemService(Context.NOTIFICATION_SERVICE);
      notificationManager.createNotificationChannel(channel);
    }

    final Intent intent = new Intent(context, ChatActivity.class);
    // CLEAR_TOP brings an existing ChatActivity to the front instead of stacking another copy, and
    // NEW_TASK is needed because the context may not be an activity.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

    // A mutability flag is required when targeting Android 12 or later. With request code 0 and
    // UPDATE_CURRENT, every notification shares and refreshes one PendingIntent.
    final int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

    final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, pendingFlags);

    final Notification notification = new NotificationCompat.Builder(context,
        "chat_messages")
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(context.getString(R.string.notification_new_message))
        .setContentText(message)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setAutoCancel(true)
        .setContentIntent(pendingIntent)
        .build();

    final NotificationManager notificationManager = (NotificationManager) context
        .getSystemService(Context.NOTIFICATION_SERVICE);
    // The id is the current time cut to an int, so each call usually adds a separate notification;
    // two calls in the same millisecond replace each other.
    notificationManager.notify((int) System.currentTimeMillis(), notification);
  }
}
