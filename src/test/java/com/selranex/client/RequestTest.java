/*
 * Drives the service-request screen under Robolectric against server replies set per endpoint.
 * request() queues a rate.php reply and opens the screen, and filled() then sets date, time,
 * address and payment. Each test checks what the screen shows, the form it posts to request.php
 * and the screen it opens next. The rate reply built from TODAY sets both the bounds the date
 * picker must show and the prices the detail rows compute. Date and time go through the real
 * picker fragments, while address and payment arrive as broadcasts, so the main looper is idled
 * after each step.
 */
package com.selranex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class RequestTest extends AppTest {

    /**
     * Read once when the class loads, so DATE, MIN, MAX and every date the tests pick refer to the
     * same instant.
     */
    private static final Calendar TODAY = Calendar.getInstance();
    /**
     * MONTH is zero-based, so a zero-based month 2 becomes "03" after the +1 and the two-digit
     * format; the day is written without padding.
     */
    private static final String DATE = TODAY.get(Calendar.YEAR) + "-" + String.format("%02d", TODAY.get(Calendar.MONTH) + 1) + "-" + TODAY.get(Calendar.DAY_OF_MONTH);
    /**
     * MIN is one minute before TODAY and MAX is thirty days after MIN. The 30L keeps the product
     * in long arithmetic, since 30*24*3600*1000 = 2,592,000,000 is beyond the int range.
     */
    private static final long MIN = TODAY.getTimeInMillis() - 60_000, MAX = MIN + 30L * 24 * 3600 * 1000;
    /**
     * Rate reply the screen loads first: general 100, express 150, travel 50 and fee 10 feed the
     * price rows, and min_date and max_date become the date picker's bounds, which pickDate
     * checks.
     */
    private static final String RATE = "{\"error\":false,\"general\":100,\"express\":150,\"travel\":50,\"fee\":10,\"date\":\"" + DATE
            + "\",\"time\":\"10:00\",\"min_date\":" + MIN + ",\"max_date\":" + MAX + "}";

    /**
     * Stores a signed-in user, queues the given rate reply, starts the screen and waits until one
     * rate.php form has arrived. Callers still wait for the preload view to hide before using the
     * screen.
     */
    private Request request(String rate) {
        storeUser();
        server.reply("rate.php", rate);
        // The flags are zero-based. The chosen indices 0 and 2 are posted as the one-based list
        // "[1,3]", and on screen service2 is hidden while service3 is shown.
        Intent intent = new Intent(context, Request.class).putExtra("services", new boolean[]{true, false, true, false, false});
        Request request = Robolectric.buildActivity(Request.class, intent).setup().get();
        untilReceived("rate.php", 1);
        return request;
    }

    /**
     * Month is zero-based, as DatePickerDialog expects. Every call also asserts that the open
     * dialog carries the rate's MIN and MAX as its bounds.
     */
    private static void pickDate(Request request, int year, int month, int day) {
        request.findViewById(R.id.dateBox).performClick();
        // Idling lets the click's fragment transaction run, so the DATE_PICKER tag can be found.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DatePickerFragment fragment = (DatePickerFragment) request.getSupportFragmentManager().findFragmentByTag("DATE_PICKER");
        DatePickerDialog dialog = fragment.getDatePickerDialog();
        assertEquals(MIN, dialog.getDatePicker().getMinDate());
        assertEquals(MAX, dialog.getDatePicker().getMaxDate());
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles again so the screen handles the chosen date before the caller reads the date or
        // price rows.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void pickTime(Request request, int hour, int minute) {
        request.findViewById(R.id.timeBox).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog dialog = ((TimePickerFragment) request.getSupportFragmentManager().findFragmentByTag("TIME_PICKER")).getDialog();
        // The dialog must be the range-limited subclass, not just any TimePickerDialog.
        assertTrue(dialog instanceof RangeTimePickerDialog);
        ((TimePickerDialog) dialog).updateTime(hour, minute);
        ((TimePickerDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Joins the four price rows with spaces so one assertion covers them all, e.g. "$300,00
     * $100,00 $30,00 $430,00".
     */
    private static String amounts(Request request) {
        return text(request, R.id.amount_1) + " " + text(request, R.id.amount_2) + " " + text(request, R.id.amount_3) + " " + text(request, R.id.amount_4);
    }

    /**
     * Gives a screen with every field set: today's date, which selects express pricing, 09:05, an
     * address and a card payment. The address and payment are delivered as broadcasts on the
     * screen's channels rather than through their own screens.
     */
    private Request filled() {
        Request request = request(RATE);
        until(() -> !shown(request, R.id.preload));
        pickDate(request, TODAY.get(Calendar.YEAR), TODAY.get(Calendar.MONTH), TODAY.get(Calendar.DAY_OF_MONTH));
        pickTime(request, 9, 5);
        context.sendBroadcast(new Intent(Request.ADDRESS_CHANNEL).putExtra("title", "Caseros 1").putExtra("description", "Piso 2").putExtra("position", new LatLng(-24.789, -65.41)));
        context.sendBroadcast(new Intent(Request.PAY_CHANNEL).putExtra("icon", "ic_card_visa").putExtra("number", "**** 1111").putExtra("id", "3"));
        // The broadcast receivers run on the main looper, so the looper is idled before the fields
        // are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return request;
    }

    @Test
    public void sendPostsTheRequestStoresTheWorkAndOpensDetail() throws Exception {
        Request request = filled();
        assertFalse(shown(request, R.id.service2));
        assertTrue(shown(request, R.id.service3));
        assertEquals("Caseros 1", text(request, R.id.addressTitle));
        assertEquals("**** 1111", text(request, R.id.payText));
        assertTrue(shown(request, R.id.payCardIcon));
        assertEquals("09:05", text(request, R.id.timeText));
        // The date row reads the day number, "de" and the month name from Constants.MONTHS,
        // indexed by the zero-based month.
        assertEquals(TODAY.get(Calendar.DAY_OF_MONTH) + " de " + Constants.MONTHS[TODAY.get(Calendar.MONTH)], text(request, R.id.dateText));

        server.reply("request.php", "{\"error\":false,\"work_id\":\"W9\",\"count\":\"2\",\"work_date\":\"" + DATE + "\",\"work_time\":\"09:05\",\"duration\":\"1\",\"state\":\"0\"}");
        request.findViewById(R.id.send).performClick();
        // Finishing is the sign that the request.php reply was handled.
        until(request::isFinishing);

        Map<String, String> form = server.received("request.php").get(0);
        assertEquals("[1,3]", form.get("service"));
        assertEquals(DATE, form.get("date_work"));
        assertEquals("09:05", form.get("time_work"));
        assertEquals("3", form.get("pay"));
        // Duration was never changed, so its starting value of 1 hour is posted.
        assertEquals("1", form.get("duration"));
        JSONObject location = new JSONObject(form.get("location"));
        assertEquals("Caseros 1", location.getString("address"));
        assertEquals(-24.789, location.getDouble("lat"), 1e-9);
        // Today is express and duration is 1, so the service price is 150 × 1, written with a
        // decimal comma.
        assertEquals("150,00", new JSONObject(form.get("detail")).getString("service"));
        // The posted code is checked only for its length of 10 characters.
        assertEquals(10, form.get("code").length());

        assertFalse(new WorkDB(context).check());
        // Detail is opened with the server's work_id as its code, not with the posted code.
        Intent detail = nextStarted(request);
        assertEquals(Detail.class.getName(), detail.getComponent().getClassName());
        assertEquals("W9", detail.getStringExtra("code"));
        // Home and History are both told to refresh through broadcasts on their update channels.
        List<Intent> broadcasts = shadowOf(request.getApplication()).getBroadcastIntents();
        assertTrue(broadcasts.stream().anyMatch(i -> Home.UPDATE_CHANNEL.equals(i.getAction())));
        assertTrue(broadcasts.stream().anyMatch(i -> History.UPDATE_CHANNEL.equals(i.getAction())));
    }

    @Test
    public void refusedRequestsShowTheirCause() {
        Request request = filled();
        // Each server cause maps to a toast text. The loop counts the forms sent before each click
        // so it can wait for the new one, then waits for the load view to hide before reading the
        // toast.
        String[][] causes = {{"empty", "Faltan algunos detalles"}, {"find_client", "Ocurrió un error"}, {"insert", "Ocurrió un error"}};
        for (String[] cause : causes) {
            server.reply("request.php", "{\"error\":true,\"cause\":\"" + cause[0] + "\"}");
            int sent = server.received("request.php").size();
            request.findViewById(R.id.send).performClick();
            untilReceived("request.php", sent + 1);
            until(() -> !shown(request, R.id.load));
            assertEquals(cause[0], cause[1], toast());
        }
        // A "candidate" cause shows no toast. It opens RequestResult with that type, and this
        // screen stays open with its filled fields intact.
        server.reply("request.php", "{\"error\":true,\"cause\":\"candidate\"}");
        request.findViewById(R.id.send).performClick();
        until(() -> !shown(request, R.id.load));
        Intent result = nextStarted(request);
        assertEquals(RequestResult.class.getName(), result.getComponent().getClassName());
        assertEquals("candidate", result.getStringExtra("type"));
        assertFalse(request.isFinishing());
        assertEquals("Caseros 1", text(request, R.id.addressTitle));
    }

    @Test
    public void pricesFollowTheRateDateAndDuration() {
        Request request = request(RATE);
        until(() -> !shown(request, R.id.preload));
        // No price detail row is shown until a date is picked.
        assertFalse(shown(request, R.id.detail_1_type));
        // Duration starts at 1 and cannot go below it. From 1, nine presses stop at 8, so 8 is the
        // upper limit, and five presses down then give 3.
        request.findViewById(R.id.durationSubtract).performClick();
        assertEquals("1 hora", text(request, R.id.durationText));
        for (int i = 0; i < 9; i++) request.findViewById(R.id.durationAdd).performClick();
        assertEquals("8 horas", text(request, R.id.durationText));
        for (int i = 0; i < 5; i++) request.findViewById(R.id.durationSubtract).performClick();
        assertEquals("3 horas", text(request, R.id.durationText));

        // Picking today selects express: 3 hours × 150 = 450, the second row stays at 100, the fee
        // is 10% of 450 = 45, and the total is 450 + 100 + 45 = 595.
        pickDate(request, TODAY.get(Calendar.YEAR), TODAY.get(Calendar.MONTH), TODAY.get(Calendar.DAY_OF_MONTH));
        assertEquals("Express", text(request, R.id.detail_1_type_text));
        assertEquals("$450,00 $100,00 $45,00 $595,00", amounts(request));

        Calendar later = (Calendar) TODAY.clone();
        later.add(Calendar.DAY_OF_MONTH, 2);
        // Two days ahead is general: 3 × 100 = 300, fee 30, total 430. One more hour gives 4 × 100
        // = 400, fee 40, total 540.
        pickDate(request, later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
        assertEquals("General", text(request, R.id.detail_1_type_text));
        assertEquals("$300,00 $100,00 $30,00 $430,00", amounts(request));
        request.findViewById(R.id.durationAdd).performClick();
        assertEquals("$400,00 $100,00 $40,00 $540,00", amounts(request));
    }

    /**
     * Opens the date dialog and recreates the activity as a rotation would. The DATE_PICKER
     * fragment that the fragment manager restores must still carry the rate's MIN and MAX.
     */
    @Test
    public void openDatePickerKeepsItsBoundsWhenTheScreenTurns() {
        storeUser();
        server.reply("rate.php", RATE);
        ActivityController<Request> screen = Robolectric.buildActivity(Request.class, new Intent(context, Request.class).putExtra("services", new boolean[]{true, false, false, false, false})).setup();
        until(() -> !shown(screen.get(), R.id.preload));
        screen.get().findViewById(R.id.dateBox).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        screen.recreate();
        DatePickerFragment fragment = (DatePickerFragment) screen.get().getSupportFragmentManager().findFragmentByTag("DATE_PICKER");
        assertEquals(MIN, fragment.getDatePickerDialog().getDatePicker().getMinDate());
        assertEquals(MAX, fragment.getDatePickerDialog().getDatePicker().getMaxDate());
    }

    @Test
    public void rateFailuresCloseTheScreen() {
        // Each failing rate reply must finish the screen with the generic error toast: an error
        // flag, a success with no rate fields, or an HTTP 500.
        for (String reply : new String[]{"{\"error\":true}", "{\"error\":false}", Responder.NETWORK_ERROR}) {
            // Clears the replies and the received forms, so request() again waits for its one
            // rate.php form counted from zero.
            server.reset();
            Request request = request(reply);
            until(request::isFinishing);
            assertEquals(reply, "Ocurrió un error", toast());
        }
    }

    @Test
    public void addressAndPayRowsOpenTheirScreens() {
        Request request = request(RATE);
        request.findViewById(R.id.addressBox).performClick();
        // The address row opens Address, and the pay row opens Pay with the callback extra set to
        // true.
        assertEquals(Address.class.getName(), nextStarted(request).getComponent().getClassName());
        request.findViewById(R.id.payBox).performClick();
        Intent pay = nextStarted(request);
        assertEquals(Pay.class.getName(), pay.getComponent().getClassName());
        assertTrue(pay.getBooleanExtra("callback", false));
        // With no address chosen yet, the description line stays GONE.
        assertEquals(View.GONE, request.findViewById(R.id.addressDescription).getVisibility());
    }
}
