/*
 * Drives the History and Profile activities against canned server replies and checks what each
 * screen shows, which screen it opens, and how it closes after a failed reply. Each test queues a
 * reply for the endpoint before building the activity. It then waits for the request to arrive
 * before asserting.
 */
package com.selranex.client;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** History and Profile, the two read-only screens of the drawer. */
public class HistoryTest extends AppTest {

    /**
     * Builds one list.php entry in which only the id and the numeric state vary. Time and user are
     * fixed, so rows differ only by id and state.
     */
    private static String row(String id, int state) {
        return "{\"id\":\"" + id + "\",\"state\":" + state + ",\"time\":\"18/12 10:00\",\"user\":{\"picture\":\"\",\"name\":\"Lucía\"}}";
    }

    /**
     * Stores the user, queues the list.php reply and builds History through its lifecycle. It
     * returns only after one list.php request has been received.
     */
    private History history(String reply) {
        storeUser();
        server.reply("list.php", reply);
        History history = Robolectric.buildActivity(History.class).setup().get();
        untilReceived("list.php", 1);
        return history;
    }

    @Test
    public void rowsFollowTheStateAndDetailOpensTheWork() {
        History history = history("{\"error\":false,\"list\":[" + row("A", 1) + "," + row("B", 5) + "," + row("C", 6) + "," + row("D", 0) + "," + row("E", 3) + "]}");
        until(() -> !shown(history, R.id.preload));
        RecyclerView list = rows(history, R.id.list);
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        assertEquals(5, adapter.getItemCount());
        // These are the expected view types, traced from the states above. State 1 gives type 3,
        // states 5 and 6 give type 2, and states 0 and 3 give type 1.
        int[] types = {3, 2, 2, 1, 1};
        for (int i = 0; i < types.length; i++) assertEquals(types[i], adapter.getItemViewType(i));

        // Row 1 is B, with state 5. Its detail button must start Detail with B under the code
        // extra.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.detail).performClick();
        Intent detail = nextStarted(history);
        assertEquals(Detail.class.getName(), detail.getComponent().getClassName());
        assertEquals("B", detail.getStringExtra("code"));

        // The new reply is queued before the broadcast so that the reload caused by UPDATE_CHANNEL
        // reads a one-row list. The list.php count reaching 2 shows the broadcast caused a fresh
        // request.
        server.reply("list.php", "{\"error\":false,\"list\":[" + row("F", 0) + "]}");
        context.sendBroadcast(new Intent(History.UPDATE_CHANNEL));
        untilReceived("list.php", 2);
        until(() -> adapter.getItemCount() == 1);
    }

    @Test
    public void listFailuresToastAndClose() {
        // Each pair holds a reply and the code suffix its toast must carry. An error flag gives
        // 201, a reply without a list gives 202, and a network failure gives 203.
        String[][] failures = {{"{\"error\":true}", "(201)"}, {"{\"error\":false}", "(202)"}, {Responder.NETWORK_ERROR, "(203)"}};
        for (String[] failure : failures) {
            History history = history(failure[0]);
            until(history::isFinishing);
            assertEquals("Ocurrió un error " + failure[1], toast());
        }
    }

    @Test
    public void profileShowsTheUserAndAnyFailureCloses() {
        storeUser();
        server.reply("profile.php", "{\"error\":false,\"first_name\":\"Ana\",\"last_name\":\"Paz\",\"email\":\"ana@example.com\"}");
        Profile profile = Robolectric.buildActivity(Profile.class).setup().get();
        until(() -> !shown(profile, R.id.load));
        assertEquals("Ana", text(profile, R.id.first_name));
        assertEquals("Paz", text(profile, R.id.last_name));
        assertEquals("ana@example.com", text(profile, R.id.email));
        // The stored token must go out as the token parameter of the first profile.php request.
        assertEquals(TOKEN, server.received("profile.php").get(0).get("token"));

        // Profile's toast has no code suffix. The reply is passed as the assertion message, so a
        // failing case names itself.
        for (String reply : new String[]{"{\"error\":true}", "{\"error\":false}", Responder.NETWORK_ERROR}) {
            server.reply("profile.php", reply);
            Profile failed = Robolectric.buildActivity(Profile.class).setup().get();
            until(failed::isFinishing);
            assertEquals(reply, "Ocurrió un error", toast());
        }
    }
}
