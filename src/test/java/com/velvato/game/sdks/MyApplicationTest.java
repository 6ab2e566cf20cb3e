/*
 * Checks the application's start-up work: the installation is registered with the Parse server
 * that AppTest runs, a crash handler is installed that logs under "Unity" and passes the error on
 * to the handler that was there before, and an invite result sent through the SDK manager reaches
 * the engine's log.
 */
package com.velvato.game.sdks;

import static org.junit.Assert.assertEquals;

import com.parse.ParseInstallation;
import com.velvato.game.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MyApplicationTest extends AppTest {

    @Test
    public void startRegistersThisInstallWithParseAndInstallsTheCrashLogger() throws Exception {
        assertEquals(MyApplication.class, RuntimeEnvironment.getApplication().getClass());
        String installation_id = ParseInstallation.getCurrentInstallation().getInstallationId();
        // Registration completes in the background, so the test waits until the server's
        // installations contain this device's id.
        waitUntil(() -> server.installations.toString().contains(installation_id));

        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        // The crash message is expected as the third "Unity" log line, at index 2.
        assertEquals("boom", ShadowLog.getLogsForTag("Unity").get(2).msg);
    }

    @Test
    public void crashLoggerHandsTheErrorOnToThePlatformsHandler() throws Exception {
        List<Throwable> handed = new ArrayList<Throwable>();
        // The recording handler is installed before onCreate runs again, so the crash logger wraps
        // it as the platform's handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handed.add(ex));
        resetParse();
        RuntimeEnvironment.getApplication().onCreate();

        NullPointerException crash = new NullPointerException();
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        // The same exception object must arrive, exactly once.
        assertEquals(Collections.singletonList(crash), handed);
    }

    @Test
    public void inviteResultReachesTheEngine() {
        ((GameSDKInfinity999) GameSDKManager.initInstance()).sendInviteResult(Arrays.asList("1001", "1002"));

        assertEquals("GameSDKManager.OnInviteResult(1001,1002)", ShadowLog.getLogsForTag("UnityPlayer").get(0).msg);
    }
}
