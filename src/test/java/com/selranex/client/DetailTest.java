/*
 * Robolectric tests for the Detail screen of work W1, driven by canned get.php replies.
 * work(state) builds a reply for any state. detail(reply) stores the user and an active W1 row,
 * opens Detail, and waits for its first get.php post. The tests cover which panel each state
 * shows, load failures, the live helper map, state broadcasts, changing a rejected payment through
 * Pay, cancelling, and rating.
 */
package com.selranex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class DetailTest extends AppTest {

    /**
     * location and detail are JSON objects carried as strings, and service is a string holding an
     * array, so the escapes nest twice. Only state changes between calls.
     */
    private static String work(int state) {
        return "{\"error\":false,\"state\":" + state + ",\"candidate\":3,\"user\":{\"picture\":\"\",\"name\":\"Lucía\"},"
                + "\"service\":\"[1,3]\",\"location\":\"{\\\"lat\\\":-24.78,\\\"lng\\\":-65.41}\",\"map\":\"\",\"date\":\"2026-12-18\","
                + "\"time\":\"10:00\",\"duration\":\"2 horas\",\"detail\":\"{\\\"service\\\":\\\"300,00\\\",\\\"travel\\\":\\\"100,00\\\",\\\"fee\\\":\\\"30,00\\\",\\\"total\\\":\\\"430,00\\\"}\"}";
    }

    private Detail detail(String reply) {
        storeUser();
        // W1 is stored with state 0, which counts as active. A later check() that returns true
        // therefore shows that cancelling or rating changed or removed that row.
        new WorkDB(context).insert("W1", UID, null, "3", null, null, "2026-12-18", "10:00", "2", "0");
        server.reply("get.php", reply);
        Detail detail = Robolectric.buildActivity(Detail.class, new Intent(context, Detail.class).putExtra("code", "W1")).setup().get();
        untilReceived("get.php", 1);
        return detail;
    }

    @Test
    public void getDecidesThePanel() {
        // State 0 is still waiting on helpers, so step1 shows the reply's candidate count of 3.
        Detail waiting = detail(work(0));
        until(() -> shown(waiting, R.id.step1));
        assertEquals("Esperando respuesta de 3 helpers", text(waiting, R.id.step1Text));
        assertEquals("W1", server.received("get.php").get(0).get("code"));

        // State 2 shows the summary. Service "[1,3]" turns on service1 and service3 only, the date
        // and time are joined, and the total 430,00 gets a dollar sign.
        Detail summary = detail(work(2));
        until(() -> shown(summary, R.id.general));
        assertEquals("Lucía", text(summary, R.id.name));
        assertTrue(shown(summary, R.id.service1));
        assertFalse(shown(summary, R.id.service2));
        assertTrue(shown(summary, R.id.service3));
        assertEquals("2026-12-18 a las 10:00", text(summary, R.id.date));
        assertEquals("$430,00", text(summary, R.id.amount_4));
        assertTrue(shown(summary, R.id.option));
        // The map button opens MapViwer with the reply's lat and lng as double extras, compared
        // within 1e-9.
        summary.findViewById(R.id.maper).performClick();
        Intent map = nextStarted(summary);
        assertEquals(MapViwer.class.getName(), map.getComponent().getClassName());
        assertEquals(-24.78, map.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(-65.41, map.getDoubleExtra("lng", 0), 1e-9);

        // States 1 and 6 are closed: the summary shows their state label and hides the options
        // block.
        String[][] closed = {{"1", "Cancelado"}, {"6", "Trabajo finalizado"}};
        for (String[] state : closed) {
            Detail done = detail(work(Integer.parseInt(state[0])));
            until(() -> shown(done, R.id.general));
            assertFalse(shown(done, R.id.option));
            assertEquals(state[1], text(done, R.id.state));
        }
        // States 4, 5 and 7 each have their own step panel, and the preload view must be hidden
        // once that panel appears.
        int[][] steps = {{4, R.id.step4}, {5, R.id.step5}, {7, R.id.step7}};
        for (int[] step : steps) {
            Detail panel = detail(work(step[0]));
            until(() -> shown(panel, step[1]));
            assertFalse(shown(panel, R.id.preload));
        }
    }

    @Test
    public void getFailuresCloseTheScreen() {
        // Each pair is a reply and the code its toast must end with. An error flag gives 201, a
        // bare state 0 reply gives 202, and a network error gives 203. Every case finishes the
        // screen.
        String[][] failures = {{"{\"error\":true,\"cause\":\"code\"}", "(201)"}, {"{\"error\":false,\"state\":0}", "(202)"}, {Responder.NETWORK_ERROR, "(203)"}};
        for (String[] failure : failures) {
            Detail detail = detail(failure[0]);
            until(detail::isFinishing);
            assertEquals("Ocurrió un error " + failure[1], toast());
        }
    }

    @Test
    public void liveMapAddsMovesAndRemovesHelperMarkers() {
        // The gps reply is queued before the screen opens. The first poll in state 3 then places
        // one marker for helper 101 at its position, rotated by its bearing.
        server.reply("gps.php", "{\"error\":false,\"list\":[{\"uid\":\"101\",\"lat\":-24.70,\"lng\":-65.40,\"bearing\":90}]}");
        Detail detail = detail(work(3));
        until(() -> shown(detail, R.id.step3));
        assertEquals("Lucía", text(detail, R.id.step3Name));
        GoogleMap map = MapTest.map(detail, R.id.map);
        until(() -> map.getMarkers().size() == 1);
        Marker first = map.getMarkers().get(0);
        assertEquals(new LatLng(-24.70, -65.40), first.getPosition());
        assertEquals(90f, first.getRotation(), 0f);

        server.reply("gps.php", "{\"error\":false,\"list\":[{\"uid\":\"101\",\"lat\":-24.72,\"lng\":-65.42,\"bearing\":90},{\"uid\":\"102\",\"lat\":-24.75,\"lng\":-65.45,\"bearing\":0}]}");
        // After the clock moves two seconds, the test waits for a second gps post that returns
        // both helpers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        untilReceived("gps.php", 2);
        until(() -> map.getMarkers().size() == 2);
        // Another 600 ms lets the moved marker finish its move. Helper 101 is then checked within
        // 1e-3 of its new position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(-24.72, first.getPosition().latitude, 1e-3);
        assertEquals(-65.42, first.getPosition().longitude, 1e-3);

        // A list without 101 must remove its marker, leaving only 102. The third post still
        // carries code W1.
        server.reply("gps.php", "{\"error\":false,\"list\":[{\"uid\":\"102\",\"lat\":-24.75,\"lng\":-65.45,\"bearing\":0}]}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        untilReceived("gps.php", 3);
        until(() -> map.getMarkers().size() == 1);
        assertEquals(new LatLng(-24.75, -65.45), map.getMarkers().get(0).getPosition());
        assertEquals("W1", server.received("gps.php").get(2).get("code"));
    }

    @Test
    public void stateBroadcastsSwitchPanelsForThisWorkOnly() {
        Detail detail = detail(work(0));
        until(() -> shown(detail, R.id.step1));
        // A broadcast for another code must leave step1 showing.
        context.sendBroadcast(new Intent(Detail.STATE_CHANNEL).putExtra("code", "OTHER").putExtra("state", 4));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(detail, R.id.step1));
        context.sendBroadcast(new Intent(Detail.STATE_CHANNEL).putExtra("code", "W1").putExtra("state", 4));
        until(() -> shown(detail, R.id.step4));
        assertFalse(shown(detail, R.id.step1));
        context.sendBroadcast(new Intent(Detail.STATE_CHANNEL).putExtra("code", "W1").putExtra("state", 7));
        until(() -> shown(detail, R.id.step7));
        // The test queues a state 2 reply before broadcasting state 2, since the summary is
        // expected to load from get.php again.
        server.reply("get.php", work(2));
        context.sendBroadcast(new Intent(Detail.STATE_CHANNEL).putExtra("code", "W1").putExtra("state", 2));
        until(() -> shown(detail, R.id.general));
        assertFalse(shown(detail, R.id.step7));
    }

    @Test
    public void changingARejectedPaymentPublishesTheChangeAndShowsPanelFour() throws Exception {
        Detail detail = detail(work(7));
        until(() -> shown(detail, R.id.step7));
        // In state 7 the change button opens Pay with callback set to true. The test then drives
        // that Pay itself.
        detail.findViewById(R.id.step7Change).performClick();
        Intent payIntent = nextStarted(detail);
        assertTrue(payIntent.getBooleanExtra("callback", false));

        server.reply("list.php", "{\"error\":false,\"list\":[{\"id\":\"5\",\"icon\":\"ic_card_visa\",\"number\":\"**** 4242\"}]}");
        Pay pay = Robolectric.buildActivity(Pay.class, payIntent).setup().get();
        until(() -> !shown(pay, R.id.load));
        // Choosing card 5 brings Detail to step4 and publishes a change on PAY with the code, the
        // card id and the stored token.
        PayTest.click(pay, 0);
        until(() -> shown(detail, R.id.step4));
        until(() -> !server.published().isEmpty());
        String[] change = server.published().get(0);
        assertEquals("PAY", change[0]);
        JSONObject message = new JSONObject(change[1]);
        assertEquals("change", message.getString("type"));
        assertEquals("W1", message.getJSONObject("data").getString("code"));
        assertEquals("5", message.getJSONObject("data").getString("pay"));
        assertEquals(TOKEN, message.getJSONObject("data").getString("token"));
    }

    @Test
    public void cancelAsksThenCancelsTheWork() {
        Detail detail = detail(work(2));
        until(() -> shown(detail, R.id.general));
        // The cancel.php reply is queued before the tap, and the confirm dialog's positive button
        // sends the request.
        server.reply("cancel.php", "{\"error\":false}");
        detail.findViewById(R.id.cancel).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // On success Detail finishes, no active work remains, and the Home and History update
        // channels and Home's hide channel have all been broadcast.
        until(detail::isFinishing);
        assertEquals("W1", server.received("cancel.php").get(0).get("code"));
        assertTrue(new WorkDB(context).check());
        List<Intent> sent = shadowOf(detail.getApplication()).getBroadcastIntents();
        for (String channel : new String[]{Home.UPDATE_CHANNEL, History.UPDATE_CHANNEL, Home.HIDE_CHANNEL}) {
            assertTrue(channel, sent.stream().anyMatch(i -> channel.equals(i.getAction())));
        }

        Detail again = detail(work(2));
        until(() -> shown(again, R.id.general));
        // With a network error the screen stays open, the overlay is hidden and a toast is shown.
        server.reply("cancel.php", Responder.NETWORK_ERROR);
        again.findViewById(R.id.cancel).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> !shown(again, R.id.load));
        assertEquals("Ocurrió un error", toast());
        assertFalse(again.isFinishing());
    }

    @Test
    public void ratingSendsTheThumbAndShowsTheSummary() {
        // Each pair is a thumb button id, kept as text, and the value score.php must receive: 2
        // for up, 1 for down.
        String[][] thumbs = {{"" + R.id.thumbUp, "2"}, {"" + R.id.thumbDown, "1"}};
        for (String[] thumb : thumbs) {
            // Resetting clears replies and records, so each pass counts exactly one score post.
            server.reset();
            Detail detail = detail(work(5));
            until(() -> shown(detail, R.id.step5));
            // The save button starts hidden. The tap on it before any thumb is chosen must send
            // nothing, as the single score post checked later shows.
            assertFalse(shown(detail, R.id.saveRate));
            detail.findViewById(R.id.saveRate).performClick();
            detail.findViewById(Integer.parseInt(thumb[0])).performClick();
            assertTrue(shown(detail, R.id.saveRate));
            // reply returns the responder, so both replies are queued in one chain. After scoring,
            // the refetch gets state 6 and shows the finished summary.
            server.reply("score.php", "{\"error\":false}").reply("get.php", work(6));
            detail.findViewById(R.id.saveRate).performClick();
            until(() -> shown(detail, R.id.general));
            assertEquals(1, server.received("score.php").size());
            assertEquals(thumb[1], server.received("score.php").get(0).get("value"));
            assertEquals("Trabajo finalizado", text(detail, R.id.state));
            assertTrue(new WorkDB(context).check());
        }
    }
}
