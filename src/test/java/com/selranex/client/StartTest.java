/*
 * Drives the Start activity against canned replies to return.php and checks which screen it opens
 * next and what it leaves in UserDB and WorkDB. A stored user's uid and token go to the server. A
 * good reply refreshes the user and stores the work list before Home opens. An error, unreadable
 * or failed reply wipes both stores and opens Sign, while an offline reply keeps them and opens
 * Home.
 */
package com.selranex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppTest {

    private static final String WORK = "{\"code\":\"W1\",\"user\":\"101\",\"candidate\":\"2\",\"picture\":\"p.png\",\"name\":\"Lucía\",\"date\":\"2026-12-18\",\"time\":\"10:00\",\"duration\":\"2\",\"state\":\"2\"}";

    /**
     * Sets the reply before the activity is built, because Start sends its request during setup.
     * Waiting for Start to finish ensures the reply was handled before the next started intent is
     * read.
     */
    private Intent launch(String reply) {
        server.reply("return.php", reply);
        ActivityController<Start> start = Robolectric.buildActivity(Start.class).setup();
        until(() -> start.get().isFinishing());
        return nextStarted(start.get());
    }

    @Test
    public void withoutStoredUserSignOpensAtOnce() {
        // No wait is needed here: with no stored user, Sign is started during setup itself and the
        // server receives no request.
        ActivityController<Start> start = Robolectric.buildActivity(Start.class).setup();
        assertEquals(Sign.class.getName(), nextStarted(start.get()).getComponent().getClassName());
        assertTrue(server.received("return.php").isEmpty());
    }

    @Test
    public void storedUserIsRefreshedAndHomeOpens() {
        storeUser();
        Intent next = launch("{\"error\":false,\"first_name\":\"Ana María\",\"last_name\":\"Paz\",\"email\":\"am@example.com\",\"list\":[" + WORK + "]}");
        assertEquals(Home.class.getName(), next.getComponent().getClassName());
        assertEquals(UID, server.received("return.php").get(0).get("uid"));
        assertEquals(TOKEN, server.received("return.php").get(0).get("token"));
        UserDB userDB = new UserDB(context);
        assertEquals("Ana María", userDB.get("FIRST_NAME"));
        assertEquals("am@example.com", userDB.get("EMAIL"));
        // The reply's work has state "2", which makes check() false, so this shows the list was
        // saved.
        assertFalse(new WorkDB(context).check());
    }

    @Test
    public void errorReplyBadJsonAndNetworkErrorWipeTheStoreAndOpenSign() {
        // The reply doubles as the assertion message so a failure names its case. check() true
        // afterwards shows that the inserted state-"0" row, which would make it false, is gone.
        for (String reply : new String[]{"{\"error\":true}", "not json", Responder.NETWORK_ERROR}) {
            storeUser();
            new WorkDB(context).insert("W1", UID, null, "1", null, null, "2026-12-18", "10:00", "1", "0");
            Intent next = launch(reply);
            assertEquals(reply, Sign.class.getName(), next.getComponent().getClassName());
            assertNull(new UserDB(context).get("UID"));
            assertTrue(new WorkDB(context).check());
        }
    }

    @Test
    public void offlineKeepsTheStoreAndOpensHome() {
        storeUser();
        new WorkDB(context).insert("W1", UID, null, "1", null, null, "2026-12-18", "10:00", "1", "0");
        Intent next = launch(Responder.OFFLINE);
        assertEquals(Home.class.getName(), next.getComponent().getClassName());
        assertEquals(TOKEN, new UserDB(context).get("TOKEN"));
        assertFalse(new WorkDB(context).check());
    }
}
