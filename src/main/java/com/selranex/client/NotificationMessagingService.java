/*
 * Receives Firebase data messages and turns them into local database updates, in-app broadcasts
 * and system notifications. onNewToken subscribes the device to a topic named after the stored
 * user. onMessageReceived accepts a message only if its token matches the stored one and its
 * "identificator" has not been recorded before. It then stores the work state, tells open screens
 * through broadcasts and posts a notification. The two static builders share one channel and
 * cancel every notification of the app before posting, so at most one is shown at a time.
 */
package com.selranex.client;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class NotificationMessagingService extends FirebaseMessagingService {

    private UserDB db;

    @Override
    public void onNewToken(@NonNull String s) {
        super.onNewToken(s);
        db = new UserDB(getApplicationContext());
        if(db.exist()) {
            // Topic is "CLIENT_" plus the stored UID, e.g. "CLIENT_42" for UID "42"; nothing is
            // subscribed when no user is stored.
            FirebaseMessaging.getInstance().subscribeToTopic("CLIENT_" + db.get("UID"));
        }
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        super.onMessageReceived(message);
        Map <String,String> data = message.getData();
        UserDB db = new UserDB(getApplicationContext()); // BASE DE DATOS DESCRIPTOR
        StreamDB streamer = new StreamDB(getApplicationContext()); // BASE DE DATOS DESCRIPTOR
        WorkDB workDB = new WorkDB(getApplicationContext()); // BASE DE DATOS DESCRIPTOR
        Log.d("Logs","Firebase");
        Log.d("Logs","DATA: " + data.toString());
        // Three gates: the message has a type, its token matches the stored session token, and its
        // identificator is not yet in StreamDB. A redelivered message with the same identificator
        // is therefore dropped.
        if (data.get("type") != null && data.get("token").equals(db.get("TOKEN")) && !streamer.find(data.get("identificator"))) {
            // Recorded before handling, so a later copy with this identificator is skipped even if
            // handling below throws.
            streamer.insert(data.get("identificator"));
            switch (data.get("type")) {
                case "accepted":
                    workDB.state(data.get("code"),"2");
                    // Only this detail broadcast is limited to this app's package; the home and
                    // history refresh broadcasts that follow carry no package.
                    sendBroadcast(new Intent("HELP_HOUSE_CLIENT_DETAIL_STATE_CHANNEL").setPackage(getPackageName()).putExtra("code",data.get("code")).putExtra("state",2).putExtra("picture",data.get("picture")).putExtra("name",data.get("name")).putExtra("service",data.get("service")).putExtra("date",data.get("date")).putExtra("time",data.get("time")));
                    sendBroadcast(new Intent("HELP_HOUSE_CLIENT_HOME_UPDATE_CHANNEL"));
                    sendBroadcast(new Intent("HELP_HOUSE_CLIENT_HISTORY_UPDATE_CHANNEL"));
                    showNotificationState(getApplicationContext(),data.get("title"),data.get("message"));
                    break;
                case "rejected":
                    // The stored state is "1", while the detail broadcast below carries state 0.
                    workDB.state(data.get("code"),"1");
                    sendBroadcast(new Intent("HELP_HOUSE_CLIENT_DETAIL_STATE_CHANNEL").setPackage(getPackageName()).putExtra("code",data.get("code")).putExtra("state",0));
                    sendBroadcast(new Intent("HELP_HOUSE_CLIENT_HOME_UPDATE_CHANNEL"));
                    sendBroadcast(new Intent("HELP_HOUSE_CLIENT_HISTORY_UPDATE_CHANNEL"));
                    showNotificationState(getApplicationContext(),data.get("title"),data.get("message"));
                    break;
                case "state":
                    // Parsing and re-formatting normalises the value, e.g. "04" is stored as "4";
                    // a non-numeric state throws NumberFormatException here, before anything is
                    // broadcast.
                    workDB.state(data.get("code"),String.valueOf(Integer.parseInt(data.get("state"))));
                    // Only states 3, 4, 5 and 7 are announced; any other value updates the
                    // database and nothing more.
                    switch (Integer.parseInt(data.get("state"))) {
                        case 3:
                            // Only state 3 also passes the sender's picture and name to the detail
                            // screen.
                            sendBroadcast(new Intent("HELP_HOUSE_CLIENT_DETAIL_STATE_CHANNEL").setPackage(getPackageName()).putExtra("code",data.get("code")).putExtra("state",3).putExtra("picture",data.get("picture")).putExtra("name",data.get("name")));
                            sendBroadcast(new Intent("HELP_HOUSE_CLIENT_HOME_UPDATE_CHANNEL"));
                            sendBroadcast(new Intent("HELP_HOUSE_CLIENT_HISTORY_UPDATE_CHANNEL"));
                            showNotificationState(getApplicationContext(),data.get("title"),data.get("message"));
                            break;
                        case 4:
                            sendBroadcast(new Intent("HELP_HOUSE_CLIENT_DETAIL_STATE_CHANNEL").setPackage(getPackageName()).putExtra("code",data.get("code")).putExtra("state",4));
                            sendBroadcast(new Intent("HELP_HOUSE_CLIENT_HOME_UPDATE_CHANNEL"));
                            sendBroadcast(new Intent("HELP_HOUSE_CLIENT_HISTORY_UPDATE_CHANNEL"));
                            showNotificationState(getApplicationContext(),data.get("title"),data.get("message"));
                            break;
                        case 5:
                            sendBroadcast(new Intent("HELP_HOUSE_CLIENT_DETAIL_STATE_CHANNEL").setPackage(getPackageName()).putExtra("code",data.get("code")).putExtra("state",5));
                            sendBroadcast(new Intent("HELP_HOUSE_CLIENT_HOME_UPDATE_CHANNEL"));
                            sendBroadcast(new Intent("HELP_HOUSE_CLIENT_HISTORY_UPDATE_CHANNEL"));
                            showNotificationState(getApplicationContext(),data.get("title"),data.get("message"));
                            break;
                        case 7:
                            sendBroadcast(new Intent("HELP_HOUSE_CLIENT_DETAIL_STATE_CHANNEL").setPackage(getPackageName()).putExtra("code",data.get("code")).putExtra("state",7));
                            sendBroadcast(new Intent("HELP_HOUSE_CLIENT_HOME_UPDATE_CHANNEL"));
                            sendBroadcast(new Intent("HELP_HOUSE_CLIENT_HISTORY_UPDATE_CHANNEL"));
                            showNotificationState(getApplicationContext(),data.get("title"),data.get("message"));
                            break;
                    }
                    break;
                case "chat":
                    // The chat screen gets every message by broadcast; the notification below is a
                    // fallback.
                    sendBroadcast(new Intent("HELP_HOUSE_CLIENT_CHAT_CHANNEL").setPackage(getPackageName()).putExtra("code",data.get("code")).putExtra("message",data.get("message")).putExtra("date",data.get("date")).putExtra("time",data.get("time")));
                    // The notification is skipped only when Plane reports isExecute and
                    // Chat.active is true at the same time.
                    if(!Plane.getInstance(getApplicationContext()).isExecute() || !Chat.active) {
                        showNotificationChat(getApplicationContext(), "Mensaje de tu helper", data.get("message"), data.get("code"));
                    }
                    break;
            }
        }
    }

    /**
     * Posts a chat notification whose tap opens Chat for the given code.
     */
    public static void showNotificationChat(Context context, String title, String message, String code) {
        Intent intent = new Intent(context, Chat.class).putExtra("code",code);
        // Request code 0 is also used for the Home intent, but the target classes differ, so each
        // is its own PendingIntent. FLAG_UPDATE_CURRENT makes a reused one take the newest "code"
        // extra.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,"SELRANEX")
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_notification_message_small)
                .setAutoCancel(true)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setVibrate(new long[]{100,400,100})
                .setContentIntent(pIntent)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier("ic_notification_message_purple", "drawable", context.getPackageName())));
        NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        // From API 26 the "SELRANEX" channel must exist before notify. Creating it again does not
        // change the importance it already has. Older versions use priority instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("SELRANEX","Help House", NotificationManager.IMPORTANCE_HIGH);
            if(nm != null) {
                nm.createNotificationChannel(channel);
            }
        } else {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }
        if(nm != null) {
            // Clears this app's other notifications, state ones included, so only the newest
            // message is shown.
            nm.cancelAll();
            // Id 2 is for chat; state notifications use id 1.
            nm.notify(2, builder.build());
        }
    }

    /**
     * Posts a work state notification whose tap opens Home; it is built like the chat one, with
     * the bell icon and id 1.
     */
    public static void showNotificationState(Context context,String title,String message) {
        Intent intent = new Intent(context,Home.class);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,"SELRANEX")
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_notification_bell_small)
                .setAutoCancel(true)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setVibrate(new long[]{100,400,100})
                .setContentIntent(pIntent)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier("ic_notification_marker_purple", "drawable", context.getPackageName())));
        NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("SELRANEX","Help House", NotificationManager.IMPORTANCE_HIGH);
            if(nm != null) {
                nm.createNotificationChannel(channel);
            }
        } else {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }
        if(nm != null) {
            // Also clears any pending chat notification.
            nm.cancelAll();
            nm.notify(1, builder.build());
        }
    }
}
