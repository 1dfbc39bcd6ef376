/*
 * Checks how incoming messages update stored works, send in-app broadcasts and post notifications.
 * Messages arrive once through PubNub on channel CLIENT_<UID> and once as Firebase push data. Each
 * message carries an action or type, a token and an identificator. A message with a foreign token
 * leaves no trace, and a repeated identificator is not applied again, as shown by the work state
 * in WorkDB, StreamDB records and broadcasts. The final tests cover topic subscription on token
 * refresh and where each notification leads.
 */
package com.selranex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

/** PubNub and push messages, and the notifications they post. */
public class RealtimeTest extends AppTest {

    /**
     * Reads the state column for the work straight from the database. It returns null when no row
     * has that code.
     */
    private String state(String code) {
        try (Cursor cursor = new WorkDB(context).getReadableDatabase().rawQuery("SELECT state FROM work WHERE code = ?", new String[]{code})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * Returns the notification posted under the given id, or null. The tests expect id 1 for state
     * news and id 2 for chat.
     */
    private Notification notification(int id) {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /**
     * Builds a PubNub payload with the action at top level and data holding the token,
     * identificator, work code W1, title and message. The extra text is spliced in as raw JSON
     * fields, so it must start with a comma or be empty.
     */
    private static String message(String action, String token, String identificator, String extra) {
        return "{\"action\":\"" + action + "\",\"data\":{\"token\":\"" + token + "\",\"identificator\":\"" + identificator
                + "\",\"code\":\"W1\",\"title\":\"Selranex\",\"message\":\"Novedades\"" + extra + "}}";
    }

    @Test
    public void pubNubMessagesOnTheUsersChannelAreHandledOnce() {
        storeUser();
        // W1 must exist in WorkDB before any message can change it.
        new WorkDB(context).insert("W1", UID, null, "2", null, null, "2026-12-18", "10:00", "2", "0");
        // getPub starts the PubNub client, and pushes wait until the server sees the user's
        // channel being polled.
        PubnubSingleton.getInstance(context).getPub();
        until(() -> server.polling("CLIENT_" + UID));

        // The accepted message sets W1 to 2 and broadcasts STATE_CHANNEL inside the package with
        // state 2 and the helper's name. It also sends UPDATE_CHANNEL to Home and History.
        server.push("CLIENT_" + UID, message("accepted", TOKEN, "m1", ",\"picture\":\"p\",\"name\":\"Lucía\",\"service\":\"[1]\",\"date\":\"d\",\"time\":\"t\""));
        until(() -> notification(1) != null);
        assertEquals("2", state("W1"));
        assertEquals(2, lastBroadcast(Detail.STATE_CHANNEL).getIntExtra("state", -1));
        assertEquals("Lucía", lastBroadcast(Detail.STATE_CHANNEL).getStringExtra("name"));
        assertEquals(context.getPackageName(), lastBroadcast(Detail.STATE_CHANNEL).getPackage());
        assertNotNull(lastBroadcast(Home.UPDATE_CHANNEL));
        assertNotNull(lastBroadcast(History.UPDATE_CHANNEL));

        server.push("CLIENT_" + UID, message("state", TOKEN, "m2", ",\"state\":4"));
        until(() -> "4".equals(state("W1")));
        // The foreign-token m3 is never recorded in StreamDB, while m4 is. The rejection leaves W1
        // stored as 1 and broadcasts state 0.
        server.push("CLIENT_" + UID, message("state", "someone-else", "m3", ",\"state\":5"));
        server.push("CLIENT_" + UID, message("accepted", TOKEN, "m1", ",\"picture\":\"p\",\"name\":\"Lucía\",\"service\":\"[1]\",\"date\":\"d\",\"time\":\"t\""));
        server.push("CLIENT_" + UID, message("rejected", TOKEN, "m4", ""));
        until(() -> "1".equals(state("W1")));
        until(() -> lastBroadcast(Detail.STATE_CHANNEL).getIntExtra("state", -1) == 0);
        assertTrue(new StreamDB(context).find("m4"));
        assertFalse(new StreamDB(context).find("m3"));

        // A chat message forwards its text on CHAT_CHANNEL within the package and posts
        // notification 2.
        server.push("CLIENT_" + UID, message("chat", TOKEN, "m5", ",\"date\":\"18/12/2026\",\"time\":\"10:00\""));
        until(() -> lastBroadcast(Chat.CHAT_CHANNEL) != null);
        assertEquals("Novedades", lastBroadcast(Chat.CHAT_CHANNEL).getStringExtra("message"));
        assertEquals(context.getPackageName(), lastBroadcast(Chat.CHAT_CHANNEL).getPackage());
        until(() -> notification(2) != null);
    }

    /**
     * Delivers the data to a fresh service as a Firebase message. It then idles the main looper so
     * posted work finishes before the assertions.
     */
    private void push(Map<String, String> data) {
        NotificationMessagingService service = Robolectric.setupService(NotificationMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("selranex@fcm.googleapis.com").setData(data).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Push data uses type where PubNub uses action, with the same token, identificator and W1
     * code.
     */
    private static Map<String, String> data(String type, String token, String identificator) {
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        data.put("token", token);
        data.put("identificator", identificator);
        data.put("code", "W1");
        data.put("title", "Selranex");
        data.put("message", "Novedades");
        data.put("date", "18/12/2026");
        data.put("time", "10:00");
        return data;
    }

    @Test
    public void pushMessagesAreHandledOnceLikeTheRealtimeOnes() {
        storeUser();
        new WorkDB(context).insert("W1", UID, null, "2", null, null, "2026-12-18", "10:00", "2", "0");
        Map<String, String> accepted = data("accepted", TOKEN, "f1");
        accepted.put("picture", "p");
        accepted.put("name", "Lucía");
        accepted.put("service", "[1]");
        push(accepted);
        assertEquals("2", state("W1"));
        assertEquals(2, lastBroadcast(Detail.STATE_CHANNEL).getIntExtra("state", -1));

        Map<String, String> moving = data("state", TOKEN, "f2");
        // The state arrives as the string 03 and must be stored as 3 and broadcast as int 3, so it
        // is read as a number.
        moving.put("state", "03");
        moving.put("picture", "p");
        moving.put("name", "Lucía");
        push(moving);
        assertEquals("3", state("W1"));
        assertEquals(3, lastBroadcast(Detail.STATE_CHANNEL).getIntExtra("state", -1));

        Map<String, String> stranger = data("state", "someone-else", "f3");
        stranger.put("state", "5");
        push(stranger);
        // f2 was already used by the state message, so this rejection is skipped and W1 stays 3.
        // Only the new f4 rejection moves W1 to 1.
        push(data("rejected", TOKEN, "f2"));
        assertEquals("3", state("W1"));
        push(data("rejected", TOKEN, "f4"));
        assertEquals("1", state("W1"));

        push(data("chat", TOKEN, "f5"));
        assertEquals("Novedades", lastBroadcast(Chat.CHAT_CHANNEL).getStringExtra("message"));
        assertNotNull(notification(2));
    }

    @Test
    public void newTokenSubscribesTheUsersTopicOnlyWithAStoredUser() {
        // Registering FirebaseInitProvider sets up Firebase so the service can queue topic
        // operations.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.selranex.client.firebaseinitprovider");
        NotificationMessagingService service = Robolectric.setupService(NotificationMessagingService.class);
        // The first token arrives with no stored user and must not subscribe, while the second
        // one, after storeUser, must.
        service.onNewToken("token-1");
        storeUser();
        service.onNewToken("token-2");
        until(() -> context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).getString("topic_operation_queue", "").contains("S!CLIENT_" + UID));
        // Splitting with limit -1 gives one more piece than there are S! markers, so the count is
        // exactly one subscribe entry.
        assertEquals(1, context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).getString("topic_operation_queue", "").split("S!", -1).length - 1);
    }

    @Test
    public void chatNotificationOpensChatAndStateNotificationOpensHome() {
        // Chat uses notification id 2, and its intent opens Chat with the work code.
        NotificationMessagingService.showNotificationChat(context, "Mensaje de tu helper", "Hola", "W1");
        Intent chat = shadowOf(notification(2).contentIntent).getSavedIntent();
        assertEquals(Chat.class.getName(), chat.getComponent().getClassName());
        assertEquals("W1", chat.getStringExtra("code"));

        NotificationMessagingService.showNotificationState(context, "Selranex", "Tu helper está en camino");
        // Posting the state notification removes notification 2, and notification 1 opens Home.
        assertNull(notification(2));
        Intent home = shadowOf(notification(1).contentIntent).getSavedIntent();
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
    }
}
