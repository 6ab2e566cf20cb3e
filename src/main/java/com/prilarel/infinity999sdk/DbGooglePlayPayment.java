/*
 * A plain holder that DbContentPayment fills from the table and writes back, with one public field
 * per column. insertGooglePlayPayment sets ID, and -1 there means the insert failed.
 */
package com.prilarel.infinity999sdk;

/**
 * One row of the GooglePlayPayment table; ID is its _id.
 */
class DbGooglePlayPayment {
    public long ID;
    public String UserID;
    public String PayType;
    public String GameID;
    public String ServerID;
    public String PlayerName;
    public String GUID;
    public String Amount;
    public String Currency;
    public String OrderID;
    public String PackageName;
    public String ProductID;
    public String Payload;
    public String Token;
    public String State;
    public String PaymentChannel;
    public String PaymentStatus;
    public long PurchaseTime;
    public int PurchaseState;
    public String DataSignature;
    public String ReferenceOrderID;
}
