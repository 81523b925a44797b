/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteConstraintException: a constraint
 * violation of the plain android.database.sqlite database behind the stand-in.
 */
package net.sqlcipher.database;

public class SQLiteConstraintException extends SQLiteException {
    public SQLiteConstraintException(String message, Throwable cause) {
        super(message, cause);
    }
}
