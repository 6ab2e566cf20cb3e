package com.velvato.game;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.Infinity999Server;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Base of the tests: the app as the manifest starts it (MyApplication), with the host set up as
 * a device without Play services would be.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** The Infinity999 and Parse server stand-in, one for the whole run. */
    public static Infinity999Server server;

    /**
     * Starts the server stand-in and points the SDK and Parse at it, before the first
     * Application is created.
     */
    @BeforeClass
    public static void startStandIns() throws Exception {
        if (server == null) {
            List<Map<String, Object>> services = new ArrayList<Map<String, Object>>();
            String[][] listed = {{"1", "12Call", "12call"}, {"2", "TrueMoney", "truemoney"}, {"3", "MOL Points", "molpoints"},
                    {"4", "Zest", "zest"}, {"5", "Bank transfer", "bank"}, {"-1", "Hidden", "12call"}};
            for (String[] item : listed) {
                Map<String, Object> service = new HashMap<String, Object>();
                service.put("id", Integer.parseInt(item[0]));
                service.put("title", item[1]);
                service.put("pay_type", item[2]);
                service.put("type", "card");
                services.add(service);
            }
            List<Infinity999Server.Card> cards = Arrays.asList(
                    new Infinity999Server.Card("12call", "1200000000000001", null, 50),
                    new Infinity999Server.Card("truemoney", "14000000000001", null, 90),
                    new Infinity999Server.Card("molpoints", "1111222233334444", "MOL0001", 100),
                    new Infinity999Server.Card("zest", "5555666677778888", "Z0001", 150));
            server = new Infinity999Server("YOUR_SECRET_KEY", "YOUR_SECRET_PAYMENT_KEY", "YOUR_SECRET_DATA_KEY",
                    "YOUR_PARSE_APPLICATION_ID", services, cards);
            System.setProperty("infinity999.host_api", server.url());
            System.setProperty("infinity999.host_payment_api", server.url());
            System.setProperty("infinity999.parse_server", server.url() + "/parse/");
        }
    }

    @Before
    public void setUpHost() {
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
    }

    /**
     * A device runs Application.onCreate once per process; Robolectric runs it again for each test
     * in the same process, so Parse is reset in between.
     */
    @After
    public void resetParse() throws Exception {
        Method destroy = Class.forName("com.parse.ParsePlugins").getDeclaredMethod("reset");
        destroy.setAccessible(true);
        destroy.invoke(null);
    }

    /**
     * Runs the main looper until condition holds, while the app's network and background work
     * goes on in other threads.
     */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
