/*
 * Exercises the three local stores on the test context. UserDB keeps a single user row, WorkDB
 * merges work by code and answers check() from the stored states, and StreamDB records codes for
 * find().
 */
package com.selranex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;

/** UserDB, WorkDB and StreamDB, the app's storage. */
public class StoreTest extends AppTest {

    @Test
    public void userIsOneRowThatUpdatesKeepAndTokenReplaces() {
        UserDB users = new UserDB(context);
        assertFalse(users.exist());
        users.insert("7", "Ana", "Paz", "ana@example.com", "t1");
        // Null arguments to update() leave fields as they are, so only the first name changes;
        // token() then replaces just the token.
        users.update(null, "Ana María", null, null, null);
        users.token("t2");
        assertTrue(users.exist());
        assertEquals("7", users.get("UID"));
        assertEquals("Ana María", users.get("FIRST_NAME"));
        assertEquals("Paz", users.get("LAST_NAME"));
        assertEquals("t2", users.get("TOKEN"));
        // insert() on an existing user overwrites that one row rather than adding another: the new
        // UID wins, while the null email keeps the old value.
        users.insert("8", null, null, null, "t3");
        assertEquals("8", users.get("UID"));
        assertEquals("ana@example.com", users.get("EMAIL"));
        users.delete();
        assertFalse(users.exist());
        assertNull(users.get("UID"));
        users.insert("7", "Ana", "Paz", "ana@example.com", "t1");
        // An upgrade from version 1 to 2 discards the stored user.
        users.onUpgrade(users.getWritableDatabase(), 1, 2);
        assertFalse(users.exist());
    }

    @Test
    public void workWithTheSameCodeIsUpdatedAndCheckFollowsTheActiveStates() {
        WorkDB works = new WorkDB(context);
        assertTrue(works.check());
        works.insert("W1", "7", null, "2", null, null, "2026-12-18", "10:00", "2", "1");
        assertTrue(works.check());
        // Same code W1, so the row is merged: null arguments keep candidate "2" and the date,
        // while user becomes "101" and state becomes "0".
        works.insert("W1", "7", "101", null, "p.png", "Lucía", null, null, null, "0");
        try (Cursor rows = works.getReadableDatabase().rawQuery("SELECT candidate, user, date, state FROM work", null)) {
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            assertEquals("2", rows.getString(0));
            assertEquals("101", rows.getString(1));
            assertEquals("2026-12-18", rows.getString(2));
            assertEquals("0", rows.getString(3));
        }
        // check() is false while the work is in state 0, 2, 3, 4 or 7 and true in 1, 5 or 6; an
        // empty table also gives true.
        for (String state : new String[]{"0", "2", "3", "4", "7"}) {
            works.state("W1", state);
            assertFalse(state, works.check());
        }
        for (String state : new String[]{"1", "5", "6"}) {
            works.state("W1", state);
            assertTrue(state, works.check());
        }
        works.state("W1", "3");
        works.delete();
        assertTrue(works.check());
    }

    @Test
    public void streamFindsOnlyStoredCodes() {
        StreamDB stream = new StreamDB(context);
        assertFalse(stream.find("m1"));
        stream.insert("m1");
        assertTrue(stream.find("m1"));
        assertFalse(stream.find("m2"));
    }
}
