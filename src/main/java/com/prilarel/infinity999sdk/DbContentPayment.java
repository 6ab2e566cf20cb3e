/*
 * Keeps Google Play purchase records in a local SQLite table behind one shared instance. A
 * purchase can be read back by status or by order id and then moved on in batches. initialDatabase
 * must run before any other call, because every query goes through the helper it creates; calling
 * anything earlier throws NullPointerException. Inserts write every field of a
 * DbGooglePlayPayment, the selects rebuild whole rows ordered by _id, and the clear-up trims old
 * finished rows.
 */
package com.prilarel.infinity999sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.Vector;

/**
 * Reads and writes the GooglePlayPayment rows of Payment.sqlite. A purchase moves through the
 * statuses Purchased, ConfirmPurchased, Consumed and ConfirmConsumed, the last one being finished.
 */
class DbContentPayment {

    private static final String TABLE_GOOGLE_PLAY_PAYMENT = "GooglePlayPayment";
    /**
     * The clear-up deletes only rows whose PaymentStatus equals this string exactly.
     */
    private static final String FINISHED_PAYMENT_STATUS = "PaymentStatusConfirmConsumed";

    /**
     * How many finished rows are kept; older ones are deleted by the clear-up.
     */
    private static final int FINISHED_ROW_LIMIT = 100;

    /**
     * Made on the first getInstance call and kept for the life of the process.
     */
    private static DbContentPayment myInstance = null;

    private DbHelperPayment dbHelper;

    static DbContentPayment getInstance() {
        if (myInstance == null) {
            myInstance = new DbContentPayment();
        }
        return (myInstance);
    }

    /**
     * Only the first call creates the helper, and later calls keep it even if they pass another
     * context. Holding the application context keeps the helper from pinning an activity in
     * memory.
     */
    void initialDatabase(Context context) {
        if (dbHelper == null) {
            dbHelper = new DbHelperPayment(context.getApplicationContext());
        }
    }

    long insertGooglePlayPayment(DbGooglePlayPayment item) {
        ContentValues values = new ContentValues();
        values.put("UserID", item.UserID);
        values.put("PayType", item.PayType);
        values.put("GameID", item.GameID);
        values.put("ServerID", item.ServerID);
        values.put("PlayerName", item.PlayerName);
        values.put("GUID", item.GUID);
        values.put("Amount", item.Amount);
        values.put("Currency", item.Currency);
        values.put("OrderID", item.OrderID);
        values.put("PackageName", item.PackageName);
        values.put("ProductID", item.ProductID);
        values.put("Payload", item.Payload);
        values.put("Token", item.Token);
        values.put("State", item.State);
        values.put("PaymentChannel", item.PaymentChannel);
        values.put("PaymentStatus", item.PaymentStatus);
        values.put("PurchaseTime", item.PurchaseTime);
        values.put("PurchaseState", item.PurchaseState);
        values.put("DataSignature", item.DataSignature);
        values.put("ReferenceOrderID", item.ReferenceOrderID);
        // insert returns the new row's _id, or -1 when the write fails, and that value is stored
        // in item.ID as well as returned.
        item.ID = dbHelper.getWritableDatabase().insert(TABLE_GOOGLE_PLAY_PAYMENT, null, values);
        return (item.ID);
    }

    /**
     * Rows come back oldest _id first, and a status that matches no row gives an empty Vector.
     */
    Vector<DbGooglePlayPayment> selectGooglePlayPaymentWithPaymentStatus(String payment_status) {
        return (select("PaymentStatus = ?", new String[]{payment_status}));
    }

    Vector<DbGooglePlayPayment> selectGooglePlayPaymentWithOrderID(String order_id) {
        return (select("OrderID = ?", new String[]{order_id}));
    }

    /**
     * Sets payment_status on every row whose _id is in primary_row_ids; returns the rows changed.
     */
    int updateGooglePlayPayment(String payment_status, Vector<String> primary_row_ids) {
        // The placeholder list below always starts with one ?, so with no ids that ? would be left
        // unbound; returning 0 here avoids that.
        if (primary_row_ids.isEmpty()) {
            return (0);
        }
        // There is one ? per id: three ids give _id IN (?,?,?), and the ids fill them in order.
        StringBuilder placeholders = new StringBuilder("?");
        for (int i = 1; i < primary_row_ids.size(); i++) {
            placeholders.append(",?");
        }
        ContentValues values = new ContentValues();
        values.put("PaymentStatus", payment_status);
        // Returns the count SQLite reports as changed, so ids that match no row are not counted.
        return (dbHelper.getWritableDatabase().update(TABLE_GOOGLE_PLAY_PAYMENT, values,
                "_id IN (" + placeholders + ")", primary_row_ids.toArray(new String[0])));
    }

    /**
     * Deletes the oldest finished rows beyond FINISHED_ROW_LIMIT and returns how many went.
     */
    int deleteGooglePlayPaymentIfExceedLimitForFinishedRowOnly() {
        // The subquery keeps the newest FINISHED_ROW_LIMIT finished _ids, taken highest first, and
        // every other finished row is deleted. With 130 finished rows numbered 1 to 130, rows 1 to
        // 30 go and 100 stay. Rows in any other status are untouched.
        return (dbHelper.getWritableDatabase().delete(TABLE_GOOGLE_PLAY_PAYMENT,
                "PaymentStatus = ? AND _id NOT IN (SELECT _id FROM " + TABLE_GOOGLE_PLAY_PAYMENT
                        + " WHERE PaymentStatus = ? ORDER BY _id DESC LIMIT ?)",
                new String[]{FINISHED_PAYMENT_STATUS, FINISHED_PAYMENT_STATUS, String.valueOf(FINISHED_ROW_LIMIT)}));
    }

    private Vector<DbGooglePlayPayment> select(String selection, String[] selection_args) {
        Vector<DbGooglePlayPayment> rows = new Vector<DbGooglePlayPayment>();
        // A null projection loads every column, and the rows are ordered by _id ascending.
        Cursor cursor = dbHelper.getReadableDatabase().query(TABLE_GOOGLE_PLAY_PAYMENT, null, selection,
                selection_args, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                DbGooglePlayPayment item = new DbGooglePlayPayment();
                // getColumnIndexOrThrow throws IllegalArgumentException for an absent column, so
                // the table must keep every name read here.
                item.ID = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                item.UserID = cursor.getString(cursor.getColumnIndexOrThrow("UserID"));
                item.PayType = cursor.getString(cursor.getColumnIndexOrThrow("PayType"));
                item.GameID = cursor.getString(cursor.getColumnIndexOrThrow("GameID"));
                item.ServerID = cursor.getString(cursor.getColumnIndexOrThrow("ServerID"));
                item.PlayerName = cursor.getString(cursor.getColumnIndexOrThrow("PlayerName"));
                item.GUID = cursor.getString(cursor.getColumnIndexOrThrow("GUID"));
                item.Amount = cursor.getString(cursor.getColumnIndexOrThrow("Amount"));
                item.Currency = cursor.getString(cursor.getColumnIndexOrThrow("Currency"));
                item.OrderID = cursor.getString(cursor.getColumnIndexOrThrow("OrderID"));
                item.PackageName = cursor.getString(cursor.getColumnIndexOrThrow("PackageName"));
                item.ProductID = cursor.getString(cursor.getColumnIndexOrThrow("ProductID"));
                item.Payload = cursor.getString(cursor.getColumnIndexOrThrow("Payload"));
                item.Token = cursor.getString(cursor.getColumnIndexOrThrow("Token"));
                item.State = cursor.getString(cursor.getColumnIndexOrThrow("State"));
                item.PaymentChannel = cursor.getString(cursor.getColumnIndexOrThrow("PaymentChannel"));
                item.PaymentStatus = cursor.getString(cursor.getColumnIndexOrThrow("PaymentStatus"));
                // Only PurchaseTime and PurchaseState are read as numbers; the string fields come
                // back null for NULL cells.
                item.PurchaseTime = cursor.getLong(cursor.getColumnIndexOrThrow("PurchaseTime"));
                item.PurchaseState = cursor.getInt(cursor.getColumnIndexOrThrow("PurchaseState"));
                item.DataSignature = cursor.getString(cursor.getColumnIndexOrThrow("DataSignature"));
                item.ReferenceOrderID = cursor.getString(cursor.getColumnIndexOrThrow("ReferenceOrderID"));
                rows.add(item);
            }
        } finally {
            // Closing in finally frees the cursor even when a column lookup throws partway through
            // a row.
            cursor.close();
        }
        return (rows);
    }
}
