/*
 * Drives the sign-in screen through its Google and Facebook buttons. Each click starts the
 * provider's activity for a result, answer() returns an account from it, and the screen posts that
 * account to sign.php. A good reply stores the user's token and works, opens Home and finishes. A
 * cancelled sign-in, a refused or incomplete reply, or a server error ends in a toast and keeps
 * the screen open, and an empty email is refused before anything is sent.
 */
package com.selranex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class SignTest extends AppTest {

    /**
     * Success reply with the user's fields and a one-item work list. Its token is what UserDB
     * later holds as TOKEN.
     */
    private static final String SIGNED = "{\"error\":false,\"data\":{\"uid\":\"7\",\"first_name\":\"Ana\",\"last_name\":\"Paz\",\"email\":\"ana@example.com\",\"token\":\"tok-7\"},"
            + "\"list\":[{\"code\":\"W1\",\"user\":\"\",\"candidate\":\"2\",\"picture\":\"\",\"name\":\"\",\"date\":\"2026-12-18\",\"time\":\"10:00\",\"duration\":\"2\",\"state\":\"0\"}]}";

    private Sign sign() {
        return Robolectric.buildActivity(Sign.class).setup().get();
    }

    /** The sign-in service's screen answers with the account. */
    private static void answer(Activity activity, String action, Intent result) {
        // Takes the latest activity started for a result, checks that it carries the provider's
        // action, and feeds RESULT_OK with the given intent back to the screen.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
    }

    /**
     * The extras a successful Google sign-in result carries: id, given name, family name and
     * email.
     */
    private static Intent account() {
        return new Intent().putExtra(GoogleSignIn.EXTRA_ID, "g-42").putExtra(GoogleSignIn.EXTRA_GIVEN_NAME, "Ana")
                .putExtra(GoogleSignIn.EXTRA_FAMILY_NAME, "Paz").putExtra(GoogleSignIn.EXTRA_EMAIL, "ana@example.com");
    }

    @Test
    public void googleSignInReachesHomeWithTheUsersWorks() {
        server.reply("sign.php", SIGNED);
        Sign sign = sign();
        sign.findViewById(R.id.google).performClick();
        answer(sign, GoogleSignInClient.ACTION_SIGN_IN, account());
        until(sign::isFinishing);

        // The posted form copies the account field by field under the GOOGLE type.
        Map<String, String> form = server.received("sign.php").get(0);
        assertEquals("GOOGLE", form.get("type"));
        assertEquals("g-42", form.get("id"));
        assertEquals("Ana", form.get("first_name"));
        assertEquals("Paz", form.get("last_name"));
        assertEquals("ana@example.com", form.get("email"));
        assertEquals(Home.class.getName(), nextStarted(sign).getComponent().getClassName());
        assertEquals("tok-7", new UserDB(context).get("TOKEN"));
        // The listed work must have been stored, which makes WorkDB.check() return false.
        assertFalse(new WorkDB(context).check());
    }

    @Test
    public void cancelledGoogleSignInAndServerFailuresShowAToast() {
        Sign sign = sign();
        sign.findViewById(R.id.google).performClick();
        // An empty result intent counts as a failed sign-in: it shows a toast and sends nothing to
        // sign.php.
        answer(sign, GoogleSignInClient.ACTION_SIGN_IN, new Intent());
        assertEquals("Ocurrió un error", toast());
        assertTrue(server.received("sign.php").isEmpty());

        // Each failure must leave the screen open with no UID stored. Counting the forms before
        // each click lets the wait target the new request.
        for (String reply : new String[]{"{\"error\":true}", "{\"error\":false}", Responder.NETWORK_ERROR}) {
            server.reply("sign.php", reply);
            int before = server.received("sign.php").size();
            sign.findViewById(R.id.google).performClick();
            answer(sign, GoogleSignInClient.ACTION_SIGN_IN, account());
            untilReceived("sign.php", before + 1);
            until(() -> !shown(sign, R.id.load));
            assertEquals(reply, "Ocurrió un error", toast());
            assertFalse(sign.isFinishing());
            assertNull(new UserDB(context).get("UID"));
        }
    }

    @Test
    public void facebookLoginAsksTheGraphAndSignsIn() {
        server.reply("sign.php", SIGNED);
        Sign sign = sign();
        sign.findViewById(R.id.facebook).performClick();
        // The login result carries the profile fields directly as extras.
        answer(sign, LoginManager.ACTION_LOGIN, new Intent().putExtra("id", "fb-9").putExtra("name", "Ana Paz")
                .putExtra("first_name", "Ana").putExtra("last_name", "Paz").putExtra("email", "ana@example.com"));
        until(sign::isFinishing);

        Map<String, String> form = server.received("sign.php").get(0);
        // Facebook sign-ins post the FACEBOOK type with the account's id and email.
        assertEquals("FACEBOOK", form.get("type"));
        assertEquals("fb-9", form.get("id"));
        assertEquals("ana@example.com", form.get("email"));
        assertEquals(Home.class.getName(), nextStarted(sign).getComponent().getClassName());
    }

    @Test
    public void facebookAccountWithAnEmptyEmailIsRefused() {
        Sign sign = sign();
        sign.findViewById(R.id.facebook).performClick();
        answer(sign, LoginManager.ACTION_LOGIN, new Intent().putExtra("id", "fb-9").putExtra("first_name", "Ana").putExtra("last_name", "Paz").putExtra("email", ""));
        // An empty email is refused before any form is sent to sign.php.
        until(() -> toast() != null);
        assertEquals("Correo electrónico inválido", toast());
        assertTrue(server.received("sign.php").isEmpty());
    }

    @Test
    public void termsLinkOpensTheTermsPageInABrowser() {
        Sign sign = sign();
        sign.findViewById(R.id.term).performClick();
        Intent browser = nextStarted(sign);
        // The terms link starts a VIEW intent whose data is the terms page on the app's server.
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://app-server.example/terms.php"), browser.getData());
    }
}
