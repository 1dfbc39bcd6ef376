/*
 * Exercises the card screens. Pay lists saved cards followed by an add row, PayGet shows and
 * deletes one card, and PayAdd saves a new card. The test keeps its own card list, and the
 * list.php responder rebuilds its reply from that list on every request. Responders for delete.php
 * and add.php edit the list, so Pay's next reload shows the change. The tests check that reload
 * through the row count of a Pay activity that stays open while PayGet or PayAdd runs.
 */
package com.selranex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class PayTest extends AppTest {

    /**
     * Holds the cards the fake list.php returns. The delete.php and add.php responders add and
     * remove entries here.
     */
    private final List<String> cards = new ArrayList<>();

    /** Lists the cards the test holds, as card/list.php does. */
    private String list() {
        // An empty card list yields an empty JSON array, not an error.
        return "{\"error\":false,\"list\":[" + String.join(",", cards) + "]}";
    }

    private static String card(String id, String icon, String number) {
        return "{\"id\":\"" + id + "\",\"icon\":\"" + icon + "\",\"number\":\"" + number + "\"}";
    }

    /**
     * Clicks the row at the given adapter position, so that row must already be laid out.
     */
    static void click(Activity pay, int position) {
        rows(pay, R.id.recyclerView).findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * The reply is a function and not a fixed string, so each list.php request sees the current
     * cards. The callback flag goes in as an extra that puts Pay into choosing mode.
     */
    private Pay pay(boolean callback) {
        storeUser();
        server.reply("list.php", params -> list());
        Pay pay = Robolectric.buildActivity(Pay.class, new Intent(context, Pay.class).putExtra("callback", callback)).setup().get();
        until(() -> !shown(pay, R.id.load));
        return pay;
    }

    @Test
    public void cardsAndTheAddRowOpenTheirScreens() {
        cards.add(card("1", "ic_card_visa", "**** 1111"));
        cards.add(card("2", "ic_card_unknown", "**** 2222"));
        Pay pay = pay(false);
        // Two cards give three rows, and the last one is the add row.
        assertEquals(3, rows(pay, R.id.recyclerView).getAdapter().getItemCount());
        // A known icon name shows its own drawable, while the unknown ic_card_unknown falls back
        // to the grey card.
        int[] icons = {R.drawable.ic_card_visa, R.drawable.ic_card_grey};
        for (int i = 0; i < icons.length; i++) {
            ImageView icon = rows(pay, R.id.recyclerView).findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.icon);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        // Row 1 opens PayGet with its id as cid. Row 2, the add row, opens PayAdd.
        click(pay, 1);
        Intent get = nextStarted(pay);
        assertEquals(PayGet.class.getName(), get.getComponent().getClassName());
        assertEquals("2", get.getStringExtra("cid"));
        click(pay, 2);
        assertEquals(PayAdd.class.getName(), nextStarted(pay).getComponent().getClassName());

        // Building and destroying a second Pay must leave exactly one UPDATE_CHANNEL receiver, the
        // first Pay's. This shows destroy unregisters its own receiver.
        Robolectric.buildActivity(Pay.class).setup().destroy();
        assertEquals(1, shadowOf(pay.getApplication()).getRegisteredReceivers().stream().filter(r -> r.getIntentFilter().hasAction(Pay.UPDATE_CHANNEL)).count());
    }

    @Test
    public void inCallbackModeACardIsChosenSentAndTheScreenCloses() {
        cards.add(card("1", "ic_card_visa", "**** 1111"));
        Pay pay = pay(true);
        click(pay, 0);
        // In callback mode a click stores id, icon and text in the PAY preferences and sends the
        // card on Request.PAY_CHANNEL and on Detail.PAY_REJECTED_CHANNEL. It then finishes the
        // screen.
        assertTrue(pay.isFinishing());
        SharedPreferences chosen = context.getSharedPreferences("PAY", Context.MODE_PRIVATE);
        assertEquals("1", chosen.getString("id", null));
        assertEquals("ic_card_visa", chosen.getString("icon", null));
        assertEquals("**** 1111", chosen.getString("text", null));
        List<Intent> sent = shadowOf(pay.getApplication()).getBroadcastIntents();
        assertTrue(sent.stream().anyMatch(i -> Request.PAY_CHANNEL.equals(i.getAction()) && "1".equals(i.getStringExtra("id")) && "**** 1111".equals(i.getStringExtra("number"))));
        assertTrue(sent.stream().anyMatch(i -> Detail.PAY_REJECTED_CHANNEL.equals(i.getAction()) && "1".equals(i.getStringExtra("pay"))));
    }

    @Test
    public void listFailuresShowTheirToast() {
        // Each pair holds a reply and its toast suffix. An error flag gives 203, unparsable text
        // gives 202, and a network failure gives 201.
        String[][] failures = {{"{\"error\":true}", "(203)"}, {"oops", "(202)"}, {Responder.NETWORK_ERROR, "(201)"}};
        for (String[] failure : failures) {
            storeUser();
            server.reply("list.php", failure[0]);
            Pay pay = Robolectric.buildActivity(Pay.class).setup().get();
            until(() -> !shown(pay, R.id.load));
            assertEquals("Ocurrió un error " + failure[1], toast());
        }
    }

    @Test
    public void removingACardFallsBackToCashAndLeavesPaysList() {
        cards.add(card("1", "ic_card_visa", "**** 1111"));
        cards.add(card("2", "ic_card_master", "**** 5555"));
        Pay pay = pay(false);
        // Card 2 is marked as the chosen card before it is deleted.
        context.getSharedPreferences("PAY", Context.MODE_PRIVATE).edit().putString("id", "2").apply();
        // PayGet shows the holder's name as the action bar title and the number and expiration in
        // the body.
        server.reply("get.php", "{\"error\":false,\"card\":{\"name\":\"Ana Paz\",\"number\":\"**** 5555\",\"expiration\":\"12/29\"}}");
        PayGet get = Robolectric.buildActivity(PayGet.class, new Intent(context, PayGet.class).putExtra("cid", "2")).setup().get();
        until(() -> !shown(get, R.id.load));
        assertEquals("Ana Paz", get.getSupportActionBar().getTitle().toString());
        assertEquals("**** 5555", text(get, R.id.number));
        assertEquals("12/29", text(get, R.id.expiration));

        // Removing index 1 drops card 2 from the test list, so the next list.php reply has one
        // card.
        server.reply("delete.php", params -> {
            cards.remove(1);
            return "{\"error\":false}";
        });
        get.findViewById(R.id.remove).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog sends delete.php with cid 2 and closes PayGet. Because the chosen
        // card was deleted, the PAY id becomes cash.
        until(get::isFinishing);
        assertEquals("2", server.received("delete.php").get(0).get("cid"));
        assertEquals("cash", context.getSharedPreferences("PAY", Context.MODE_PRIVATE).getString("id", null));
        // The open Pay reloads to one card plus the add row.
        until(() -> rows(pay, R.id.recyclerView).getAdapter().getItemCount() == 2);
    }

    @Test
    public void payGetFailuresCloseTheScreen() {
        for (String reply : new String[]{"{\"error\":true}", "{\"error\":false}", Responder.NETWORK_ERROR}) {
            storeUser();
            server.reply("get.php", reply);
            PayGet get = Robolectric.buildActivity(PayGet.class, new Intent(context, PayGet.class).putExtra("cid", "2")).setup().get();
            until(get::isFinishing);
            assertEquals(reply, "Ocurrió un error", toast());
        }
        // Without a cid extra, PayGet finishes at once.
        assertTrue(Robolectric.buildActivity(PayGet.class).setup().get().isFinishing());
    }

    @Test
    public void addingACardSavesItAndPaysListShowsIt() {
        Pay pay = pay(false);
        assertEquals(1, rows(pay, R.id.recyclerView).getAdapter().getItemCount());
        PayAdd add = Robolectric.buildActivity(PayAdd.class).setup().get();
        ((EditText) add.findViewById(R.id.name)).setText("Ana Paz");
        ((EditText) add.findViewById(R.id.number)).setText("4111111111111111");
        ((EditText) add.findViewById(R.id.expiration)).setText("12/29");

        // A failed save keeps PayAdd open and shows the plain toast.
        server.reply("add.php", Responder.NETWORK_ERROR);
        add.findViewById(R.id.save).performClick();
        until(() -> !shown(add, R.id.load));
        assertEquals("Ocurrió un error", toast());
        assertFalse(add.isFinishing());

        server.reply("add.php", params -> {
            // Records the new card with its last four digits: substring(12) of 4111111111111111 is
            // 1111.
            cards.add(card("9", "ic_card_visa", "**** " + params.get("number").substring(12)));
            return "{\"error\":false,\"id\":\"9\"}";
        });
        add.findViewById(R.id.save).performClick();
        until(add::isFinishing);
        // Index 1 is the second add.php request, the one that succeeded.
        assertEquals("Ana Paz", server.received("add.php").get(1).get("name"));
        assertEquals("12/29", server.received("add.php").get(1).get("expiration"));
        assertEquals(TOKEN, server.received("add.php").get(1).get("token"));
        // The still-open Pay reloads and shows the new card plus the add row.
        until(() -> rows(pay, R.id.recyclerView).getAdapter().getItemCount() == 2);
    }
}
