/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteException, raised where the plain
 * android.database.sqlite database behind the stand-in fails.
 */
package net.sqlcipher.database;

public class SQLiteException extends RuntimeException {
    public SQLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}
