/*
 * Robolectric tests drive the provider through the application's ContentResolver on the password
 * directory URI and its row URIs, covering insert, query, update, delete, MIME types and refused
 * input. The @Before step empties the table, so each test sees only its own rows. The insert
 * helper returns the row URI, and the read helper takes the row id from that URI's last path
 * segment. Two tests fetch the provider instance itself to inspect the database it holds.
 */
package com.sec.android.providers.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecurityPoliciesProviderTest {

    private static final Uri PASSWORDS = Uri.parse("content://com.android.security/password");

    private ContentResolver resolver;

    /**
     * Runs before every test, so counts such as the two rows matched below depend only on that
     * test's inserts.
     */
    @Before
    public void clearPasswords() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        resolver.delete(PASSWORDS, null, null);
    }

    private Uri insert(String password) {
        ContentValues values = new ContentValues();
        values.put("password", password);
        return resolver.insert(PASSWORDS, values);
    }

    /**
     * Reads through the directory URI with an _id selection and fails the test when no row
     * matches.
     */
    private String passwordOf(Uri uri) {
        try (Cursor cursor = resolver.query(PASSWORDS, new String[] {"password"},
                "_id=?", new String[] {uri.getLastPathSegment()}, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(0);
        }
    }

    @Test
    public void insertsQueriesUpdatesAndDeletesPasswords() {
        Uri first = insert("alpha");
        Uri second = insert("beta");
        assertTrue(first.toString().startsWith(PASSWORDS + "/"));
        assertEquals("alpha", passwordOf(first));

        // The pattern "%a" matches both alpha and beta, and descending order puts beta first, so
        // the first row must carry the second insert's id.
        try (Cursor cursor = resolver.query(PASSWORDS, new String[] {"_id", "password"},
                "password LIKE ?", new String[] {"%a"}, "password DESC")) {
            assertEquals(2, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(ContentUris.parseId(second), cursor.getLong(0));
            assertEquals("beta", cursor.getString(1));
        }

        ContentValues values = new ContentValues();
        values.put("password", "gamma");
        assertEquals(1, resolver.update(first, values, null, null));
        assertEquals("gamma", passwordOf(first));
        assertEquals("beta", passwordOf(second));
        values.put("password", "delta");
        // An item URI combined with a selection must satisfy both: the first row now holds gamma,
        // so "password=beta" matches nothing and 0 rows change.
        assertEquals(0, resolver.update(first, values, "password=?", new String[] {"beta"}));
        // Both rows differ from "x", so both become delta.
        assertEquals(2, resolver.update(PASSWORDS, values, "password<>?", new String[] {"x"}));
        assertEquals("delta", passwordOf(second));

        // An _id selection on the directory URI removes only the first row, which leaves one.
        assertEquals(1, resolver.delete(PASSWORDS, "_id=?",
                new String[] {first.getLastPathSegment()}));
        try (Cursor cursor = resolver.query(PASSWORDS, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
        }
    }

    @Test
    public void queriesOnePasswordAndTypesTheUris() {
        insert("alpha");
        Uri second = insert("beta");
        insert("gamma");
        try (Cursor cursor = resolver.query(second, new String[] {"password"}, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("beta", cursor.getString(0));
        }

        assertEquals("vnd.android.cursor.dir/vnd.sec.password", resolver.getType(PASSWORDS));
        assertEquals("vnd.android.cursor.item/vnd.sec.password", resolver.getType(second));
        // Any path other than the password directory or a password row is refused.
        assertThrows(IllegalArgumentException.class,
                () -> resolver.getType(Uri.parse("content://com.android.security/other")));
    }

    /**
     * Reaches the provider object behind the authority so tests can call getDatabase directly.
     */
    private SecurityPoliciesProvider provider() {
        return (SecurityPoliciesProvider) resolver
                .acquireContentProviderClient("com.android.security").getLocalContentProvider();
    }

    @Test
    public void refusesWhatTheTableCannotTake() {
        Uri row = insert("alpha");
        // Delete on a row URI throws, so rows are removed only through the directory URI.
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(row, null, null));
        // An insert without a password value returns null instead of a row URI.
        assertNull(resolver.insert(PASSWORDS, new ContentValues()));

        SQLiteDatabase database = provider().getDatabase(RuntimeEnvironment.getApplication());
        ContentValues values = new ContentValues();
        values.put("password", "beta");
        // "password=" is incomplete SQL, so SQLite fails the update; the inTransaction check shows
        // no transaction is left open, for the directory URI here and the row URI below.
        assertThrows(SQLiteException.class, () -> resolver.update(PASSWORDS, values, "password=", null));
        assertFalse(database.inTransaction());
        assertThrows(SQLiteException.class, () -> resolver.update(row, values, "password=", null));
        assertFalse(database.inTransaction());
    }

    @Test
    public void getDatabaseAnswersTheOpenWritableDatabase() {
        SecurityPoliciesProvider provider = provider();
        SQLiteDatabase database = provider.getDatabase(RuntimeEnvironment.getApplication());
        assertTrue(database.isOpen());
        assertFalse(database.isReadOnly());
        // A repeated call returns the same instance rather than opening another.
        assertSame(database, provider.getDatabase(RuntimeEnvironment.getApplication()));
    }
}
