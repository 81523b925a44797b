/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteStatement. It hands every call on to an
 * android.database.sqlite.SQLiteStatement, and reports a constraint violation as
 * net.sqlcipher.database.SQLiteConstraintException. Nothing is encrypted.
 */
package net.sqlcipher.database;

/**
 * Hands each call on to a platform statement and translates only constraint violations, so other
 * failures surface as android.database.sqlite exceptions, unlike SQLCipher, which throws its own.
 */
public class SQLiteStatement {
    private final android.database.sqlite.SQLiteStatement statement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        this.statement = statement;
    }

    public void bindString(int index, String value) {
        statement.bindString(index, value);
    }

    public void bindLong(int index, long value) {
        statement.bindLong(index, value);
    }

    public void bindDouble(int index, double value) {
        statement.bindDouble(index, value);
    }

    public void bindNull(int index) {
        statement.bindNull(index);
    }

    public void execute() {
        try {
            statement.execute();
        } catch (android.database.sqlite.SQLiteConstraintException e) {
            throw new SQLiteConstraintException(e.getMessage(), e);
        }
    }

    public long executeInsert() {
        try {
            return statement.executeInsert();
        } catch (android.database.sqlite.SQLiteConstraintException e) {
            throw new SQLiteConstraintException(e.getMessage(), e);
        }
    }

    public void close() {
        statement.close();
    }
}
