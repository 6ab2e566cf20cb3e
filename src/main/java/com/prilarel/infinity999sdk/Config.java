package com.prilarel.infinity999sdk;

/**
 * Switches the game sets before it opens the SDK's screens.
 */
public class Config {

    /**
     * When true the game logs its players in itself: MainTransActivity closes at once and
     * PaymentMainActivity takes the user id from its USER_ID extra.
     */
    public static boolean IS_LOCK_LOGIN_FEATURE = false;
}
