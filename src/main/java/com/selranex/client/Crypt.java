/*
 * Encrypts and decrypts strings with AES in CBC mode and PKCS5 padding, carrying the IV alongside
 * the ciphertext as Base64 "ciphertext:iv". Both methods fit the key to 16 characters and return
 * null on any exception.
 */
package com.selranex.client;

import android.util.Base64;
import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypt {

    private static String CIPHER_NAME =  "AES/CBC/PKCS5PADDING";
    private static int CIPHER_KEY_LEN = 16; //128 bits

    public static String encrypt(String key, String iv, String message) {

        try {
            // Example: key "abc" gets thirteen "0" appended; a 20-character key is cut to its
            // first 16.
            if (key.length() < CIPHER_KEY_LEN) {
                int numPad = CIPHER_KEY_LEN - key.length();

                for (int i = 0; i < numPad; i++) {
                    key += "0";
                }
            } else if (key.length() > CIPHER_KEY_LEN) {
                key = key.substring(0, CIPHER_KEY_LEN);
            }

            // The IV string's UTF-8 bytes are used as is; AES-CBC needs exactly 16, otherwise init
            // throws and null is returned.
            IvParameterSpec IV = new IvParameterSpec(iv.getBytes("UTF-8"));
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, IV);

            // The plaintext uses the platform default charset, matching new String(original) in
            // decrypt.
            byte[] encrypted = cipher.doFinal(message.getBytes());

            // Base64.DEFAULT appends a newline to each part; decrypt's Base64.decode ignores it.
            return Base64.encodeToString(encrypted, Base64.DEFAULT) + ":" + Base64.encodeToString(iv.getBytes("UTF-8"), Base64.DEFAULT);

        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Expects the "ciphertext:iv" form. The key is normalised to 16 characters as in encrypt. Any
     * failure returns null.
     */
    public static String decrypt(String key, String encrypted) {

        try {
            if (key.length() != CIPHER_KEY_LEN) key = (key + "0000000000000000").substring(0, CIPHER_KEY_LEN);
            // Input without a ":" leaves no pieces[1], which throws and yields null.
            String[] pieces = encrypted.split(":");

            IvParameterSpec iv = new IvParameterSpec(Base64.decode(pieces[1], Base64.DEFAULT));
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, iv);

            byte[] original = cipher.doFinal(Base64.decode(pieces[0], Base64.DEFAULT));

            return new String(original);

        } catch (Exception ex) {
            Log.e("Logs", ex.toString());
            return null;
        }
    }
}
