package com.prilarel.infinity999sdk;

import android.content.Context;

import com.parse.Parse;
import com.parse.ParseInstallation;

/**
 * Calls the game makes on the SDK at start-up.
 */
public class Command {

    private static final String PARSE_APPLICATION_ID = "YOUR_PARSE_APPLICATION_ID";
    private static final String PARSE_CLIENT_KEY = "YOUR_PARSE_CLIENT_KEY";
    /**
     * Parse server; the system property infinity999.parse_server points it elsewhere.
     */
    private static final String PARSE_SERVER = System.getProperty("infinity999.parse_server", "https://mobile.example/parse/");

    /**
     * Initialises Parse and registers this install with the Parse server in the background.
     */
    public static void startParse(Context context) {
        Parse.initialize(new Parse.Configuration.Builder(context)
                .applicationId(PARSE_APPLICATION_ID)
                .clientKey(PARSE_CLIENT_KEY)
                .server(PARSE_SERVER)
                .build());
        ParseInstallation.getCurrentInstallation().saveInBackground();
    }
}
