/*
 * Checks the simple screens and two helpers on their own. About shows its title and version, and
 * Setting and Terms display. RequestResult explains a "candidate" reply and closes on accept.
 * Crypt decrypts only with a matching key, and Start.getKeyHash hashes the signing certificate.
 */
package com.selranex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.util.Base64;

import java.security.MessageDigest;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The plain screens, and Crypt and getKeyHash, which stand apart from the screens. */
public class ScreensTest extends AppTest {

    @Test
    public void aboutSettingAndTermsOpen() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        assertEquals("Acerca de", about.getSupportActionBar().getTitle().toString());
        assertEquals("Versión 1.0", text(about, R.id.version));
        assertTrue(Robolectric.buildActivity(Setting.class).setup().get().getWindow().getDecorView().isShown());
        assertTrue(Robolectric.buildActivity(Terms.class).setup().get().getWindow().getDecorView().isShown());
    }

    @Test
    public void requestResultExplainsANoCandidateReplyAndCloses() {
        RequestResult result = Robolectric.buildActivity(RequestResult.class, new Intent(context, RequestResult.class).putExtra("type", "candidate")).setup().get();
        assertTrue(text(result, R.id.message).startsWith("No hay helpers disponibles"));
        result.findViewById(R.id.accept).performClick();
        assertTrue(result.isFinishing());
    }

    @Test
    public void cryptRoundTripsWithTheSameKey() {
        // The encrypted output has two colon-separated parts, and the second is the Base64 of
        // encrypt's second argument.
        String encrypted = Crypt.encrypt("0123456789abcdef", "fedcba9876543210", "tarjeta 4111");
        String[] parts = encrypted.split(":");
        assertEquals(2, parts.length);
        assertEquals("fedcba9876543210", new String(Base64.decode(parts[1], Base64.DEFAULT)));
        assertEquals("tarjeta 4111", Crypt.decrypt("0123456789abcdef", encrypted));
        // A key that differs only in its last character must fail and return null.
        assertEquals(null, Crypt.decrypt("0123456789abcdeX", encrypted));
        // A short key acts as if it were padded with '0' to 16 characters, so "abc" and
        // "abc0000000000000" decrypt each other's output.
        assertEquals("corto", Crypt.decrypt("abc0000000000000", Crypt.encrypt("abc", "fedcba9876543210", "corto")));
        assertEquals("corto", Crypt.decrypt("abc", Crypt.encrypt("abc", "fedcba9876543210", "corto")));
    }

    @Test
    public void keyHashIsTheBase64Sha1OfTheSigningCertificate() throws Exception {
        byte[] certificate = {1, 2, 3, 4, 5, 6, 7, 8};
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        // The shadowed package info is given a single known certificate, so the expected hash can
        // be computed here as the SHA-1 of those 8 bytes, Base64-encoded with NO_WRAP.
        info.signatures = new Signature[]{new Signature(certificate)};
        String expected = Base64.encodeToString(MessageDigest.getInstance("SHA-1").digest(certificate), Base64.NO_WRAP);
        assertEquals(expected, Start.getKeyHash(context));
    }
}
