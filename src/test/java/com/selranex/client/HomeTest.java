/*
 * Exercises the Home activity: the five service tiles with their Next button, the sliding panel of
 * current works from course.php, the update box driven by update.php, and the drawer menu with
 * logout. Each test stores a user and queues replies for both endpoints, and the helper returns
 * only after the first update.php request. The tests change what is stored in WorkDB and send
 * broadcasts on Home's channels. They then expect the screen to reload, collapse the panel or
 * clear the tiles.
 */
package com.selranex.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HomeTest extends AppTest {

    /**
     * Holds four works in states 0, 2, 5 and 7. The service field is a JSON array string of tile
     * numbers, so [1,3] marks tiles 1 and 3. The panel tests expect only three rows from this
     * reply.
     */
    private static final String COURSE = "{\"error\":false,\"list\":["
            + "{\"id\":\"P1\",\"state\":0,\"service\":\"[1,3]\",\"time\":\"18/12 10:00\"},"
            + "{\"id\":\"C2\",\"state\":2,\"service\":\"[2]\",\"time\":\"19/12 09:00\",\"user\":{\"picture\":\"\",\"name\":\"Lucía\"}},"
            + "{\"id\":\"F5\",\"state\":5,\"service\":\"[2]\",\"time\":\"19/12 09:00\",\"user\":{\"picture\":\"\",\"name\":\"Rosa\"}},"
            + "{\"id\":\"C7\",\"state\":7,\"service\":\"[4,5]\",\"time\":\"20/12 09:00\",\"user\":{\"picture\":\"\",\"name\":\"Marcos\"}}]}";

    /**
     * Queues course.php plus an update.php reply whose update flag is the given boolean, then
     * builds Home. It returns once the first update.php request has arrived.
     */
    private Home home(String course, boolean update) {
        storeUser();
        server.reply("course.php", course).reply("update.php", "{\"error\":false,\"update\":" + update + "}");
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        untilReceived("update.php", 1);
        return home;
    }

    private static RecyclerView courses(Home home) {
        return home.findViewById(R.id.scrollView);
    }

    private static SlidingUpPanelLayout panel(Home home) {
        return home.findViewById(R.id.main_panel);
    }

    @Test
    public void tilesToggleAndNextOpensRequestWithTheChosenServices() {
        Home home = home("{\"error\":false,\"list\":[]}", false);
        // With no tile chosen, Next is hidden, and choosing any tile shows it.
        assertFalse(shown(home, R.id.next));
        home.findViewById(R.id.service1).performClick();
        assertTrue(shown(home, R.id.next));
        // Tile 3 is switched on and tile 1 off again, so only tile 3 stays chosen and Next remains
        // visible.
        home.findViewById(R.id.service3).performClick();
        home.findViewById(R.id.service1).performClick();
        assertTrue(shown(home, R.id.next));

        home.findViewById(R.id.next).performClick();
        Intent request = nextStarted(home);
        assertEquals(Request.class.getName(), request.getComponent().getClassName());
        // The services extra is a five-slot array with tile 1 at slot 0, so tile 3 lands in slot
        // 2.
        assertArrayEquals(new boolean[]{false, false, true, false, false}, request.getBooleanArrayExtra("services"));

        // Turning off the last chosen tile hides Next again.
        home.findViewById(R.id.service3).performClick();
        assertFalse(shown(home, R.id.next));
    }

    @Test
    public void resetBroadcastClearsTheTiles() {
        Home home = home("{\"error\":false,\"list\":[]}", false);
        home.findViewById(R.id.service2).performClick();
        home.findViewById(R.id.service5).performClick();
        // RESET_CHANNEL clears tiles 2 and 5. Choosing tile 4 afterwards must give only slot 3,
        // which shows the earlier choices were dropped and not just hidden.
        context.sendBroadcast(new Intent(Home.RESET_CHANNEL));
        until(() -> !shown(home, R.id.next));
        home.findViewById(R.id.service4).performClick();
        home.findViewById(R.id.next).performClick();
        assertArrayEquals(new boolean[]{false, false, false, true, false}, nextStarted(home).getBooleanArrayExtra("services"));
    }

    @Test
    public void currentWorksFillThePanelAndARowOpensDetail() {
        // Work C2 is stored before Home is built, and it matches one of the course.php entries.
        new WorkDB(context).insert("C2", UID, "101", "1", "", "Lucía", "2026-12-19", "09:00", "1", "2");
        Home home = home(COURSE, false);
        RecyclerView list = courses(home);
        until(() -> list.getVisibility() == View.VISIBLE);
        // Only three of the four course.php entries become rows. The first has view type 1 and the
        // next two have type 2.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(1, list.getAdapter().getItemViewType(0));
        assertEquals(2, list.getAdapter().getItemViewType(1));
        assertEquals(2, list.getAdapter().getItemViewType(2));
        assertTrue(panel(home).getPanelHeight() > 0);

        View pending = rows(home, R.id.scrollView).findViewHolderForAdapterPosition(0).itemView;
        // Row 0 carries services [1,3], so icons 1 and 3 are visible and the rest are not.
        int[] icons = {R.id.service1Icon, R.id.service2Icon, R.id.service3Icon, R.id.service4Icon, R.id.service5Icon};
        boolean[] services = {true, false, true, false, false};
        for (int i = 0; i < icons.length; i++) assertEquals(services[i], pending.findViewById(icons[i]).getVisibility() == View.VISIBLE);
        View course = rows(home, R.id.scrollView).findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Lucía", ((android.widget.TextView) course.findViewById(R.id.name)).getText().toString());
        course.performClick();
        Intent detail = nextStarted(home);
        assertEquals(Detail.class.getName(), detail.getComponent().getClassName());
        assertEquals("C2", detail.getStringExtra("code"));
    }

    @Test
    public void panelShowsOnlyWhileAWorkIsActiveAndFollowsTheBroadcasts() {
        Home home = home("{\"error\":false,\"list\":[]}", false);
        // With nothing stored and an empty list, the panel has zero height.
        assertEquals(0, panel(home).getPanelHeight());

        // After a work is stored, the UPDATE_CHANNEL broadcast must trigger a second course.php
        // request. The panel then gains height.
        new WorkDB(context).insert("P1", UID, null, "2", null, null, "2026-12-18", "10:00", "1", "0");
        server.reply("course.php", COURSE);
        context.sendBroadcast(new Intent(Home.UPDATE_CHANNEL));
        untilReceived("course.php", 2);
        until(() -> courses(home).getAdapter().getItemCount() == 3);
        assertTrue(panel(home).getPanelHeight() > 0);

        panel(home).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        // HIDE_CHANNEL collapses a panel that was expanded.
        context.sendBroadcast(new Intent(Home.HIDE_CHANNEL));
        until(() -> panel(home).getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED);

        // Moving P1 to state 1 and broadcasting again shrinks the panel back to zero height.
        new WorkDB(context).state("P1", "1");
        context.sendBroadcast(new Intent(Home.UPDATE_CHANNEL));
        until(() -> panel(home).getPanelHeight() == 0);
    }

    @Test
    public void courseNetworkErrorHidesTheLoaderAndStillChecksForUpdates() {
        // A course.php network failure still shows the list and hides its loader, with the plain
        // toast. The home helper already waited for update.php, so the update check is still made.
        Home home = home(Responder.NETWORK_ERROR, false);
        until(() -> courses(home).getVisibility() == View.VISIBLE);
        assertFalse(shown(home, R.id.courseLoad));
        assertEquals("Ocurrió un error", toast());
    }

    @Test
    public void updateBoxAsksWithTheVersionAndItsButtonsWork() {
        Home home = home("{\"error\":false,\"list\":[]}", true);
        until(() -> shown(home, R.id.update));
        // The version parameter carries 8 and the token parameter carries the stored token.
        assertEquals("8", server.received("update.php").get(0).get("version"));
        assertEquals(TOKEN, server.received("update.php").get(0).get("token"));
        // Later only hides the box.
        home.findViewById(R.id.later).performClick();
        assertFalse(shown(home, R.id.update));

        Home again = home("{\"error\":false,\"list\":[]}", true);
        until(() -> shown(again, R.id.update));
        // Download starts ACTION_VIEW on the market page for the app package and also hides the
        // box.
        again.findViewById(R.id.download).performClick();
        Intent store = nextStarted(again);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.selranex.client"), store.getData());
        assertFalse(shown(again, R.id.update));
    }

    @Test
    public void drawerOpensItsScreensAndLogoutWipesTheUser() {
        Home home = home("{\"error\":false,\"list\":[]}", false);
        NavigationView navigation = home.findViewById(R.id.navigation);
        // Menu items and the activities they must start are paired by index.
        int[] items = {R.id.navHistory, R.id.navProfile, R.id.navPay, R.id.navAbout};
        Class<?>[] screens = {History.class, Profile.class, Pay.class, About.class};
        for (int i = 0; i < items.length; i++) {
            navigation.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), nextStarted(home).getComponent().getClassName());
        }

        // A work is stored before logout so that wiping WorkDB can be checked. The check() call is
        // expected to return true afterwards.
        new WorkDB(context).insert("P1", UID, null, "2", null, null, "2026-12-18", "10:00", "1", "0");
        navigation.getMenu().performIdentifierAction(R.id.navLogout, 0);
        assertEquals(Sign.class.getName(), nextStarted(home).getComponent().getClassName());
        assertTrue(home.isFinishing());
        assertNull(new UserDB(context).get("UID"));
        assertTrue(new WorkDB(context).check());
        // Logout must also leave channel CLIENT_<UID>, seen as a request whose path holds that
        // channel. It must also queue a U! entry for the same topic in Firebase's topic queue.
        untilReceived("leave", 1);
        assertTrue(server.received("leave").get(0).get("path").contains("/channel/CLIENT_" + UID + "/"));
        until(() -> context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).getString("topic_operation_queue", "").contains("U!CLIENT_" + UID));
    }
}
