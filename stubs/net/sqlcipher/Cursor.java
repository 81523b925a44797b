/*
 * Stand-in for SQLCipher's net.sqlcipher.Cursor. SQLCipher's native library cannot load on the
 * JVM, so this wraps a plain android.database.Cursor from android.database.sqlite: nothing is
 * encrypted.
 */
package net.sqlcipher;

public class Cursor extends android.database.CursorWrapper {
    public Cursor(android.database.Cursor cursor) {
        super(cursor);
    }
}
