/*
 * Robolectric tests for the Chat screen, run against the shared responder. They cover loading a
 * work's history, the failure paths of that load, sending a message, and receiving one by
 * broadcast. chat() stores the user, queues a three-message history, opens Chat for code W1, and
 * waits until its load overlay is hidden.
 */
package com.selranex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ChatTest extends AppTest {

    private Chat chat() {
        storeUser();
        // Senders 0 and 1 each give a row; the sender 9 entry is expected to give none.
        server.reply("chat.php", "{\"error\":false,\"list\":["
                + "{\"sender\":\"0\",\"message\":\"Hola\",\"date\":\"18/12/2026\",\"time\":\"10:00\"},"
                + "{\"sender\":\"1\",\"message\":\"Buen día\",\"date\":\"18/12/2026\",\"time\":\"10:01\"},"
                + "{\"sender\":\"9\",\"message\":\"?\",\"date\":\"18/12/2026\",\"time\":\"10:02\"}]}");
        Chat chat = Robolectric.buildActivity(Chat.class, new Intent(context, Chat.class).putExtra("code", "W1")).setup().get();
        until(() -> !shown(chat, R.id.load));
        return chat;
    }

    private static RecyclerView.Adapter<?> rows(Chat chat) {
        return ((RecyclerView) chat.findViewById(R.id.list)).getAdapter();
    }

    @Test
    public void historyShowsToMeAndFromMeRows() {
        Chat chat = chat();
        assertEquals("W1", server.received("chat.php").get(0).get("code"));
        // Three messages give two rows. The assertions fix sender 0 as view type 2 and sender 1 as
        // view type 1.
        assertEquals(2, rows(chat).getItemCount());
        assertEquals(2, rows(chat).getItemViewType(0));
        assertEquals(1, rows(chat).getItemViewType(1));
    }

    @Test
    public void historyFailuresHideTheLoadAndToast() {
        storeUser();
        // Each pass opens a fresh Chat with a different failure: an error flag, text that is not
        // JSON, and a network error. Every case must hide the overlay and show the same toast. The
        // reply doubles as the assertion message.
        for (String reply : new String[]{"{\"error\":true}", "not json", Responder.NETWORK_ERROR}) {
            server.reply("chat.php", reply);
            Chat chat = Robolectric.buildActivity(Chat.class, new Intent(context, Chat.class).putExtra("code", "W1")).setup().get();
            until(() -> !shown(chat, R.id.load));
            assertEquals(reply, "Ocurrió un error", toast());
        }
    }

    @Test
    public void sendAppendsARowAndPublishesTheMessage() throws Exception {
        Chat chat = chat();
        ((EditText) chat.findViewById(R.id.text)).setText("¿A qué hora llegás?");
        chat.findViewById(R.id.send).performClick();
        // The sent text appears at once as a third row of type 1, the same kind as sender 1, and
        // the input box is cleared.
        assertEquals(3, rows(chat).getItemCount());
        assertEquals(1, rows(chat).getItemViewType(2));
        assertEquals("", text(chat, R.id.text));

        // Publishing happens asynchronously, so the test waits until the responder records it. The
        // payload has type client_chat, with the code, the text and the uid under data.
        until(() -> !server.published().isEmpty());
        assertEquals("CLIENT_CHAT", server.published().get(0)[0]);
        JSONObject message = new JSONObject(server.published().get(0)[1]);
        assertEquals("client_chat", message.getString("type"));
        assertEquals("W1", message.getJSONObject("data").getString("request"));
        assertEquals("¿A qué hora llegás?", message.getJSONObject("data").getString("message"));
        assertEquals(UID, message.getJSONObject("data").getString("uid"));
    }

    @Test
    public void chatBroadcastForThisCodeAppendsARow() {
        Chat chat = chat();
        // The first broadcast carries another code and must be ignored. Only the W1 broadcast adds
        // a row, of type 2 like received history.
        context.sendBroadcast(new Intent(Chat.CHAT_CHANNEL).putExtra("code", "OTHER").putExtra("message", "x").putExtra("date", "d").putExtra("time", "t"));
        context.sendBroadcast(new Intent(Chat.CHAT_CHANNEL).putExtra("code", "W1").putExtra("message", "Ya llego").putExtra("date", "d").putExtra("time", "t"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, rows(chat).getItemCount());
        assertEquals(2, rows(chat).getItemViewType(2));
        // A Chat opened with no code extra finishes itself during setup.
        assertTrue(Robolectric.buildActivity(Chat.class).setup().get().isFinishing());
    }
}
