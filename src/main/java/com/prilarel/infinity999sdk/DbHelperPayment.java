/*
 * Keeps a local SQLite database with one table of purchase records: text fields for user, game,
 * order, token and signature data, and integer purchase time and state. The helper builds the full
 * current schema on a fresh install and adds the version 2 column when opening a version 1
 * database.
 */
package com.prilarel.infinity999sdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DbHelperPayment extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "Payment.sqlite";
    /**
     * Raising this makes the framework call onUpgrade with the stored and new numbers; onCreate
     * runs only when no database file exists yet.
     */
    public static final int DATABASE_VERSION = 2;

    public DbHelperPayment(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE GooglePlayPayment (_id integer NOT NULL  PRIMARY KEY AUTOINCREMENT," +
                "UserID text NOT NULL," +
                "PayType text NOT NULL," +
                "GameID text NOT NULL," +
                "ServerID text NOT NULL," +
                "PlayerName text NOT NULL," +
                "GUID text NOT NULL," +
                "Amount text NOT NULL," +
                "Currency text NOT NULL," +
                "OrderID text NOT NULL," +
                "PackageName text NOT NULL," +
                "ProductID text NOT NULL," +
                "Payload text NOT NULL," +
                "Token text NOT NULL," +
                "State text NOT NULL," +
                "PaymentChannel text NOT NULL," +
                "PaymentStatus text NOT NULL," +
                "PurchaseTime integer NOT NULL," +
                "PurchaseState integer NOT NULL," +
                "DataSignature text NOT NULL," +
                "ReferenceOrderID text NOT NULL DEFAULT '')");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Only the 1-to-2 step is handled; any other version pair leaves the schema as it was. The
        // empty-string default lets existing rows meet NOT NULL, matching the column onCreate
        // declares.
        if (oldVersion == 1 && newVersion == 2) {
            db.execSQL("ALTER TABLE GooglePlayPayment ADD COLUMN ReferenceOrderID TEXT NOT NULL DEFAULT ''");
        }
    }

}
