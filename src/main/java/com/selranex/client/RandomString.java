/*
 * Generates random strings of a fixed length from a symbol set. The defaults are 21 characters
 * from the 62 ASCII letters and digits, drawn with SecureRandom.
 */
package com.selranex.client;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

public class RandomString
{
    public static final String upper = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    public static final String digits = "0123456789";

    public static final String lower = upper.toLowerCase(Locale.ROOT);
    /**
     * 26 upper plus 26 lower plus 10 digits gives 62 symbols.
     */
    public static final String alphanum = upper + lower + digits;
    private final Random random;

    private final char[] symbols;

    /**
     * A single buffer reused by every nextString call; new String copies it, so strings already
     * returned do not change.
     */
    private final char[] buf;

    /**
     * Each position gets an independent uniform pick, because nextInt(n) returns 0..n-1. With 62
     * symbols and length 21 there are 62^21 possible results.
     */
    public String nextString() {
        for (int idx = 0; idx < buf.length; ++idx)
            buf[idx] = symbols[random.nextInt(symbols.length)];
        return new String(buf);
    }

    public RandomString(int length, Random random, String symbols) {
        // Requires a length of at least 1 and at least 2 symbols; a null random makes
        // requireNonNull throw NullPointerException.
        if (length < 1) throw new IllegalArgumentException();
        if (symbols.length() < 2) throw new IllegalArgumentException();
        this.random = Objects.requireNonNull(random);
        this.symbols = symbols.toCharArray();
        this.buf = new char[length];
    }

    public RandomString(int length, Random random) {
        this(length, random, alphanum);
    }

    public RandomString(int length) {
        this(length, new SecureRandom());
    }

    public RandomString() {
        this(21);
    }
}
