package com.prilarel.infinity999sdk;

/**
 * Keys and ids given to each game by Infinity999. Replace the placeholders with the game's own.
 */
class ConnectionSecret {

    private static final String SECRET_KEY = "YOUR_SECRET_KEY";
    private static final String SECRET_PAYMENT_KEY = "YOUR_SECRET_PAYMENT_KEY";
    private static final String APPSFLYER_KEY = "YOUR_APPSFLYER_KEY";
    private static final String GAME_ID = "YOUR_GAME_ID";

    static String getSecretKey() {
        return SECRET_KEY;
    }

    static String getSecretPaymentKey() {
        return SECRET_PAYMENT_KEY;
    }

    static String getAppsFlyerKey() {
        return APPSFLYER_KEY;
    }

    static String getGameID() {
        return GAME_ID;
    }
}
