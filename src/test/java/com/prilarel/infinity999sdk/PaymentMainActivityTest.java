/*
 * Drives PaymentMainActivity through Robolectric in its service-list and clear-up modes: card
 * top-up forms answered by the server object, Google Play purchases through a PlayStoreBilling
 * object bound to the billing intent, and the clean-up of GooglePlayPayment rows in
 * DbContentPayment. setUpPayer gives each test a fresh database, a new logged-in account and a
 * listener that turns PaymentMainModel callbacks into strings, and start builds the intent with
 * the extras the activity reads. Tests then click list rows, submit forms, answer alerts and
 * deliver purchase results, and check the alerts, events, server confirms and stored rows that
 * follow.
 */
package com.prilarel.infinity999sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prilarel.infinity999sdk.Model.InAppPurchasedData;
import com.velvato.game.AppTest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import standins.Infinity999Server;
import standins.PlayStoreBilling;

/**
 * PaymentMainActivity as the game opens it, against the server stand-in and a Play
 * Store billing stand-in that has sold nothing until a test adds products and purchases.
 */
public class PaymentMainActivityTest extends AppTest {

    /**
     * The activity reads its mode as the enum's ordinal, so the intent carries these ints.
     */
    private static final int LIST_MODE = PaymentMainActivity.PaymentMode.PAYMENT_SERVICE_LIST_MODE.ordinal();
    private static final int CLEAR_UP_MODE = PaymentMainActivity.PaymentMode.PAYMENT_CLEAR_UP_MODE.ordinal();
    /**
     * Static, so it keeps counting across tests in the run and each payer gets a user id no
     * earlier test used, e.g. 900001, then 900002.
     */
    private static int nextUserId = 900001;

    private Application app;
    private ActivityController<PaymentMainActivity> controller;
    /**
     * Answers the billing bind; it has products and purchases only after a test adds them.
     */
    private PlayStoreBilling billing;
    private String userId;
    /** What the game's PaymentMainModel listener was told, in order. */
    private final List<String> events = new Vector<String>();

    @Before
    public void setUpPayer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        billing = new PlayStoreBilling(app);
        // A bind to the billing intent for package com.android.vending connects to billing, so the
        // activity works with it as it would with Play.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "com.google.android.finsky.billing.iab.InAppBillingService"), billing);

        // A device opens the SDK's payment database once per process; here each test is a new app.
        Field instance = DbContentPayment.class.getDeclaredField("myInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // With the static instance cleared, getInstance creates a new one, which initialDatabase
        // opens on this test's app.
        DbContentPayment.getInstance().initialDatabase(app);

        // the payer: an account at the server, logged in on this device
        Infinity999Server.Account account = new Infinity999Server.Account();
        account.userId = Integer.toString(nextUserId++);
        server.accounts.add(account);
        userId = account.userId;
        // Outside lock mode start sends no user id, so this stored id is the payer the activity
        // uses.
        GlobalLogic.saveInfinity999_UserID(app, userId);

        // Each callback records its kind and the order id or error, so tests compare exact
        // sequences; confirm events carry the mode, 0 after a purchase and 1 after the consume.
        PaymentMainModel.getInstance().setListener(new PaymentMainModel.OnInfinity999InAppPurchaseListener() {
            public void onIapPurchaseSuccess(int code, InAppPurchasedData data, String signature) {
                events.add("purchase " + data.orderId);
            }
            public void onIapPurchaseFailure(int code, InAppPurchasedData data, String signature, String error) {
                events.add("purchase failure " + error);
            }
            public void onIapPurchaseCancel() {
                events.add("purchase cancel");
            }
            public void onIapConsumeSuccess(InAppPurchasedData data, String signature) {
                events.add("consume " + data.orderId);
            }
            public void onIapConsumeFailure(InAppPurchasedData data, String signature, String error) {
                events.add("consume failure " + error);
            }
            public void onIapConsumeCancel() {
                events.add("consume cancel");
            }
            public void onIapConfirmSuccess(String mode, InAppPurchasedData data, String signature) {
                events.add("confirm " + mode + " " + data.orderId);
            }
            public void onIapConfirmFailure(String mode, InAppPurchasedData data, String signature, String error) {
                events.add("confirm failure " + mode + " " + data.orderId);
            }
        });
    }

    /**
     * server.down and the lock flag outlive a test, so both go back to normal after each one.
     */
    @After
    public void serverUp() {
        server.down = false;
        Config.IS_LOCK_LOGIN_FEATURE = false;
    }

    // --------------------------------------------------------------------------- Service list

    @Test
    public void serviceListPutsGooglePlayFirstOnlyWithAssetsThenServicesAboveZero() throws Exception {
        // With an asset map Google Play heads the list; without one it is left out and the other
        // five keep their order.
        List<String> rows = titles(list(start(LIST_MODE, assets()), R.id.paymentListView));
        assertEquals(Arrays.asList("Google Play", "12Call", "TrueMoney", "MOL Points", "Zest", "Bank transfer"), rows);

        rows = titles(list(start(LIST_MODE, null), R.id.paymentListView));
        assertEquals(Arrays.asList("12Call", "TrueMoney", "MOL Points", "Zest", "Bank transfer"), rows);
    }

    @Test
    public void serviceListSurvivesARecreation() throws Exception {
        list(start(LIST_MODE, assets()), R.id.paymentListView);

        // The recreated activity must rebuild its adapter with the same six rows.
        List<String> rows = titles(list(controller.recreate().get(), R.id.paymentListView));
        assertEquals(Arrays.asList("Google Play", "12Call", "TrueMoney", "MOL Points", "Zest", "Bank transfer"), rows);
    }

    @Test
    public void serverFailureAlertsAndOkFinishes() throws Exception {
        // With the server refusing, the service list cannot load; the alert keeps the activity
        // open until OK.
        server.down = true;
        PaymentMainActivity activity = start(LIST_MODE, null);
        AlertDialog alert = alert("Payment services unavailable");
        assertFalse(activity.isFinishing());
        answer(alert, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    // ---------------------------------------------------------------------------- Card top-up

    @Test
    public void cardTopUpShowsBahtTracksPurchaseAndOkFinishes() throws Exception {
        PaymentMainActivity activity = openTopUp("12Call");
        // An accepted card number: the alert gives the top-up amount and a purchase event is
        // logged.
        submit(activity, R.id.oneTwoCallCardNumberEditText, "1200000000000001");

        AlertDialog alert = alert("Top-up complete");
        assertEquals("You topped up 50 baht", shadowOf(alert).getMessage().toString());
        String event = lastAppsFlyerEvent();
        // The revenue asserted is the amount divided by 32.5, here 50 / 32.5f, with currency USD
        // and the lower-case channel id as content id.
        assertTrue(event, event.startsWith("af_purchase {") && event.contains("af_revenue=" + (50 / 32.5f))
                && event.contains("af_currency=USD") && event.contains("af_content_id=12call"));
        answer(alert, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void topUpAnswerReachesTheRecreatedForm() throws Exception {
        // The serial is filled first so the submit passes both field checks and reaches the
        // server.
        PaymentMainActivity activity = openTopUp("MOL Points");
        ((EditText) activity.findViewById(R.id.molSerialNumberEditText)).setText("MOL0001");
        // the stand-in answers under its own lock, so nothing comes back until the form is recreated
        synchronized (server) {
            submit(activity, R.id.molPinNumberEditText, "1111222233334444");
            activity = controller.recreate().get();
        }

        // The reply to the form destroyed by recreation must still show on the new one, 100 baht
        // for this card, and OK closes it.
        AlertDialog alert = alert("Top-up complete");
        assertEquals("You topped up 100 baht", shadowOf(alert).getMessage().toString());
        answer(alert, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachChannelShowsItsBlockAndAlertsOnEmptyFields() throws Exception {
        // The arrays line up by index: the first four channels each have a form block, required
        // fields in check order and a pin box; the fifth has no block.
        int[] blocks = {R.id.oneTwoCallLayout, R.id.trueMoneyLayout, R.id.molLayout, R.id.zestLayout};
        String[] channels = {"12Call", "TrueMoney", "MOL Points", "Zest", "Bank transfer"};
        String[][] alerts = {{"12Call card number"}, {"TrueMoney PIN"}, {"MOL PIN", "MOL serial number"},
                {"Zest PIN", "Zest serial number"}};
        int[] pins = {R.id.oneTwoCallCardNumberEditText, R.id.trueMoneyPinNumberEditText, R.id.molPinNumberEditText,
                R.id.zestPinNumberEditText};
        PaymentMainActivity activity = start(LIST_MODE, null);
        for (int c = 0; c < channels.length; c++) {
            if (c > 0) {
                // Back from a form returns to the service list, ready for the next channel.
                activity.onBackPressed();
            }
            ListView services = list(activity, R.id.paymentListView);
            // Rows are found by title, so the loop does not depend on list order.
            click(services, titles(services).indexOf(channels[c]));
            for (int b = 0; b < blocks.length; b++) {
                // Only the chosen channel's block is visible; for the fifth channel none is.
                assertEquals(channels[c], b == c, activity.findViewById(blocks[b]).getVisibility() == View.VISIBLE);
            }
            boolean known = c < blocks.length;
            // A channel without a form shows the error text and hides submit; one with a form does
            // the opposite.
            assertEquals(!known, activity.findViewById(R.id.errorTextView).getVisibility() == View.VISIBLE);
            assertEquals(known, activity.findViewById(R.id.submitButton).getVisibility() == View.VISIBLE);
            for (int a = 0; known && a < alerts[c].length; a++) {
                // The first submit leaves the pin empty and must name the pin; the second fills it
                // with 1234 and must name the serial, so the pin is checked first.
                submit(activity, pins[c], a == 0 ? "" : "1234");
                AlertDialog alert = alert("Wrong data");
                assertEquals("Please enter the " + alerts[c][a], shadowOf(alert).getMessage().toString());
                answer(alert, DialogInterface.BUTTON_POSITIVE);
            }
        }
    }

    @Test
    public void refusedCardShowsFailureAndFormStays() throws Exception {
        // A first top-up with this pin succeeds, so the server now holds it as used.
        submit(openTopUp("TrueMoney"), R.id.trueMoneyPinNumberEditText, "14000000000001");
        answer(alert("Top-up complete"), DialogInterface.BUTTON_POSITIVE);

        PaymentMainActivity activity = openTopUp("TrueMoney");
        // The same pin again is refused as used, then an unknown pin as not existing; the server's
        // code is shown as the message.
        submit(activity, R.id.trueMoneyPinNumberEditText, "14000000000001");
        assertEquals("CARD_WAS_USED", shadowOf(alert("Top-up failed")).getMessage().toString());
        answer(alert("Top-up failed"), DialogInterface.BUTTON_POSITIVE);
        submit(activity, R.id.trueMoneyPinNumberEditText, "14000000000999");
        assertEquals("CARD_NOT_EXIST", shadowOf(alert("Top-up failed")).getMessage().toString());
        answer(alert("Top-up failed"), DialogInterface.BUTTON_POSITIVE);
        assertFalse(activity.isFinishing());
        // After a refusal the form stays open and keeps the typed pin.
        assertEquals("14000000000999", ((EditText) activity.findViewById(R.id.trueMoneyPinNumberEditText)).getText().toString());

        activity = openTopUp("Zest");
        ((EditText) activity.findViewById(R.id.zestSerialNumberEditText)).setText("Z0002");
        // With this serial the server refuses the card for a wrong serial number, and the form
        // stays.
        submit(activity, R.id.zestPinNumberEditText, "5555666677778888");
        assertEquals("WRONG_SERIAL_NUMBER", shadowOf(alert("Top-up failed")).getMessage().toString());
        assertFalse(activity.isFinishing());
    }

    // ------------------------------------------------------------------- Google Play purchase

    @Test
    public void googlePlayPurchaseIsRecordedConfirmedConsumedAndFinishes() throws Exception {
        // Prices are in micros, a million per unit, so 65000000 is 65 and is stored as the row
        // amount 65.0.
        billing.addProduct("gem_small", "Small gems", "THB65.00", 65000000, "THB");
        billing.addProduct("gem_big", "Big gems", "THB650.00", 650000000, "THB");
        PaymentMainActivity activity = openGooglePlay();
        ListView products = list(activity, R.id.productListView);
        List<String> rows = new ArrayList<String>();
        // Each row yields title, price text and the drawable resource of its icon: gem_small takes
        // its asset icon, while gem_big has null in the asset map and shows the Google Play logo.
        for (int i = 0; i < products.getAdapter().getCount(); i++) {
            View row = products.getAdapter().getView(i, null, products);
            rows.add(((TextView) row.findViewById(R.id.titleTextView)).getText() + " " + ((TextView) row.findViewById(R.id.descriptionTextView)).getText()
                    + " " + shadowOf(((ImageView) row.findViewById(R.id.iconImageView)).getDrawable()).getCreatedFromResId());
        }
        // Sorting both lists compares the rows without fixing their order.
        assertEquals(sorted(Arrays.asList("Small gems THB65.00 " + R.drawable.logo_zest, "Big gems THB650.00 " + R.drawable.logo_google_play)), sorted(rows));

        int small = titles(products).indexOf("Small gems");
        // buy returns the purchase data JSON at index 0 and its signature at index 1.
        String[] purchase = buy(activity, products, small, "gem_small");
        // A good result: RESULT_OK, response 0, data and signature.
        deliver(activity, Activity.RESULT_OK, 0, purchase[0], purchase[1]);
        waitUntil(activity::isFinishing);

        String order = new JSONObject(purchase[0]).getString("orderId");
        // The server saw confirm mode 0 then mode 1 for this order.
        assertEquals(Arrays.asList("0", "1"), server.googleConfirms.get(order));
        DbGooglePlayPayment row = DbContentPayment.getInstance().selectGooglePlayPaymentWithOrderID(order).get(0);
        // The row holds the payer, the price as 65.0 THB, the server and reference order ids from
        // the intent extras, and ends ConfirmConsumed.
        assertEquals(Arrays.asList(userId, "65.0", "THB", "1", "ref-7", "PaymentStatusConfirmConsumed"),
                Arrays.asList(row.UserID, row.Amount, row.Currency, row.ServerID, row.ReferenceOrderID, row.PaymentStatus));
        // Callback order: purchase, first confirm, consume, second confirm.
        assertEquals(Arrays.asList("purchase " + order, "confirm 0 " + order, "consume " + order, "confirm 1 " + order), events);
        String event = lastAppsFlyerEvent();
        // 2.0 is 65 / 32.5, the same divisor the card test asserts.
        assertTrue(event, event.contains("af_revenue=2.0") && event.contains("af_currency=USD") && event.contains("af_content_id=gem_small"));
    }

    @Test
    public void purchaseEndingAfterARecreationIsRecorded() throws Exception {
        billing.addProduct("gem_small", "Small gems", "THB65.00", 65000000, "THB");
        PaymentMainActivity activity = openGooglePlay();
        String[] purchase = buy(activity, list(activity, R.id.productListView), 0, "gem_small");
        // Recreation comes after the purchase screen opened and before its result; the product
        // list must come back.
        activity = controller.recreate().get();
        assertEquals(Arrays.asList("Small gems"), titles(list(activity, R.id.productListView)));

        // The result goes to the new activity, which must still record, confirm and consume it.
        deliver(activity, Activity.RESULT_OK, 0, purchase[0], purchase[1]);
        waitUntil(activity::isFinishing);
        String order = new JSONObject(purchase[0]).getString("orderId");
        assertEquals("65.0", DbContentPayment.getInstance().selectGooglePlayPaymentWithOrderID(order).get(0).Amount);
        assertEquals(Arrays.asList("purchase " + order, "confirm 0 " + order, "consume " + order, "confirm 1 " + order), events);
    }

    @Test
    public void noProductAlertsAndOkFinishes() throws Exception {
        // The billing object has no products here, so the alert comes up and its OK closes the
        // activity.
        PaymentMainActivity activity = openGooglePlay();
        AlertDialog alert = alert("No products");
        answer(alert, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void purchaseResultsThatAreNotAGoodPurchaseAreRefused() throws Exception {
        billing.addProduct("gem_small", "Small gems", "THB65.00", 65000000, "THB");
        PaymentMainActivity activity = openGooglePlay();
        String[] purchase = buy(activity, list(activity, R.id.productListView), 0, "gem_small");
        // Two altered copies of a real purchase: one carries a developer payload the activity did
        // not send, one has purchaseState 1.
        JSONObject other_payload = new JSONObject(purchase[0]).put("developerPayload", "someone else's");
        JSONObject canceled = new JSONObject(purchase[0]).put("purchaseState", 1);

        // Each delivery is refused with its own reason, in this order: response 1 is a cancel, 7
        // is already owned, then missing data, missing signature, foreign payload, canceled state
        // and RESULT_CANCELED.
        deliver(activity, Activity.RESULT_OK, 1, null, null);
        deliver(activity, Activity.RESULT_OK, 7, null, null);
        deliver(activity, Activity.RESULT_OK, 0, null, purchase[1]);
        deliver(activity, Activity.RESULT_OK, 0, purchase[0], null);
        deliver(activity, Activity.RESULT_OK, 0, other_payload.toString(), purchase[1]);
        deliver(activity, Activity.RESULT_OK, 0, canceled.toString(), purchase[1]);
        deliver(activity, Activity.RESULT_CANCELED, 0, purchase[0], purchase[1]);
        // A canceled result with no intent at all also counts as a result-code error.
        shadowOf(activity).internalCallDispatchActivityResult(null, PaymentMainActivity.REQUEST_CODE_FROM_IAP_LIST_FOR_BUY_PRODUCT, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("purchase cancel",
                "purchase failure BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED : Failure to purchase since item is already owned",
                "purchase failure PURCHASE_DATA_ERROR", "purchase failure DATA_SIGNATURE_ERROR",
                "purchase failure DEVELOPER_PAYLOAD_NOT_MATCH", "purchase failure purchase state = 1 (canceled)",
                "purchase failure RESULT_CODE_ERROR", "purchase failure RESULT_CODE_ERROR"), events);
        // None of these results closes the activity.
        assertFalse(activity.isFinishing());
    }

    // ------------------------------------------------------------------------------- Clear-up

    @Test
    public void clearUpTakesRowsInEachStatusOnAndFinishes() throws Exception {
        billing.addProduct("gem_small", "Small gems", "THB65.00", 65000000, "THB");
        // 101 old rows already ConfirmConsumed; with the three rows below that end the same way,
        // the table reaches 104 such rows, which clear-up trims.
        for (int i = 0; i < 101; i++) {
            row("old-" + i, "token-old-" + i, "PaymentStatusConfirmConsumed");
        }
        // On both sides: the row says Purchased and Play still holds the purchase.
        String purchased = row(new JSONObject(billing.addPurchase("gem_small", "p1")[0]), "PaymentStatusPurchased");
        // Only in the database, in ConfirmPurchased, with no matching Play purchase.
        String db_only = row("GPA.db-only", "token-db-only", "PaymentStatusConfirmPurchased");
        // Only in the database, consumed but not yet finally confirmed.
        String consumed = row("GPA.consumed", "token-consumed", "PaymentStatusConsumed");
        // Only at Play: bought but never stored.
        String google_only = new JSONObject(billing.addPurchase("gem_small", "p2")[0]).getString("orderId");

        PaymentMainActivity activity = start(CLEAR_UP_MODE, assets());
        waitUntil(activity::isFinishing);

        // The Purchased row gets both confirms, the Consumed row and the Play-only purchase get
        // only mode 1, and the database-only row gets none.
        assertEquals(Arrays.asList("0", "1"), server.googleConfirms.get(purchased));
        assertEquals(null, server.googleConfirms.get(db_only));
        assertEquals(Arrays.asList("1"), server.googleConfirms.get(consumed));
        assertEquals(Arrays.asList("1"), server.googleConfirms.get(google_only));
        // A row with no matching Play purchase is marked PaymentStatusError01.
        assertEquals("PaymentStatusError01", status(db_only));
        for (String order : Arrays.asList(purchased, consumed, google_only)) {
            assertEquals(order, "PaymentStatusConfirmConsumed", status(order));
        }
        // A purchase found only at Play is stored with UserID Unknown.
        assertEquals("Unknown", DbContentPayment.getInstance().selectGooglePlayPaymentWithOrderID(google_only).get(0).UserID);
        // An empty purchase list from the billing object shows every purchase was consumed.
        assertTrue(billing.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
        // Of 104 ConfirmConsumed rows 100 are kept; old-3 gone and old-4 kept put the cut after
        // the four oldest, old-0 to old-3.
        assertEquals(100, DbContentPayment.getInstance().selectGooglePlayPaymentWithPaymentStatus("PaymentStatusConfirmConsumed").size());
        assertTrue(DbContentPayment.getInstance().selectGooglePlayPaymentWithOrderID("old-3").isEmpty());
        assertEquals(1, DbContentPayment.getInstance().selectGooglePlayPaymentWithOrderID("old-4").size());
        // Sorted, since the order across rows is not fixed here; the Consumed row gets no consume
        // event and the database-only row no event at all.
        assertEquals(sorted(Arrays.asList("confirm 0 " + purchased, "consume " + purchased, "consume " + google_only,
                "confirm 1 " + purchased, "confirm 1 " + google_only, "confirm 1 " + consumed)), sorted(events));
    }

    @Test
    public void unfinishedRowsAskYesRetriesNoGoesOn() throws Exception {
        billing.addProduct("gem_small", "Small gems", "THB65.00", 65000000, "THB");
        // A Purchased row with its purchase still at Play, left unfinished while the server
        // refuses.
        String order = row(new JSONObject(billing.addPurchase("gem_small", "p1")[0]), "PaymentStatusPurchased");
        server.down = true;
        PaymentMainActivity activity = start(CLEAR_UP_MODE, null);
        AlertDialog ask = alert("Unfinished purchases");
        // The first confirm has already failed when the question is asked.
        assertEquals(Arrays.asList("confirm failure 0 " + order), events);
        answer(ask, DialogInterface.BUTTON_POSITIVE);
        // Yes retries: a second confirm failure arrives and a new dialog asks again.
        waitUntil(() -> events.size() == 2);
        AlertDialog again = alert("Unfinished purchases");
        assertTrue(again != ask);
        server.down = false;
        // With the server back, Yes finishes the row and the activity closes.
        answer(again, DialogInterface.BUTTON_POSITIVE);
        waitUntil(activity::isFinishing);
        assertEquals("PaymentStatusConfirmConsumed", status(order));

        order = row(new JSONObject(billing.addPurchase("gem_small", "p2")[0]), "PaymentStatusPurchased");
        server.down = true;
        // In list mode the same question comes first; No skips the retry, leaving the row
        // Purchased, and shows the five services other than Play since no assets were given.
        activity = start(LIST_MODE, null);
        ask = alert("Unfinished purchases");
        server.down = false;
        answer(ask, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(5, titles(list(activity, R.id.paymentListView)).size());
        assertEquals("PaymentStatusPurchased", status(order));
    }

    // ------------------------------------------------------------------------------ Lock mode

    @Test
    public void lockModeTakesTheUserFromTheExtrasAndBackIsSwallowedOnBothClearUps() throws Exception {
        Config.IS_LOCK_LOGIN_FEATURE = true;
        // Lock mode with no stored user: the user id must come from the intent extra, which start
        // sets only in lock mode.
        GlobalLogic.deleteInfinity999_UserID(app);
        billing.addProduct("gem_small", "Small gems", "THB65.00", 65000000, "THB");
        billing.addProduct("gem_big", "Big gems", "THB650.00", 650000000, "THB");
        row(new JSONObject(billing.addPurchase("gem_small", "p1")[0]), "PaymentStatusPurchased");
        server.down = true;
        PaymentMainActivity activity = start(LIST_MODE, assets());
        // The activity stores the extra's user id as the logged-in user.
        assertEquals(userId, GlobalLogic.loadInfinity999_UserID(app));
        AlertDialog ask = alert("Unfinished purchases");
        // Back while the question is open is swallowed; the activity stays.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        answer(ask, DialogInterface.BUTTON_NEGATIVE);

        click(list(activity, R.id.paymentListView), 0);
        ListView products = list(activity, R.id.productListView);
        String[] purchase = buy(activity, products, titles(products).indexOf("Big gems"), "gem_big");
        deliver(activity, Activity.RESULT_OK, 0, purchase[0], purchase[1]);
        // The new purchase raises the same question while the server is down.
        ask = alert("Unfinished purchases");
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        answer(ask, DialogInterface.BUTTON_NEGATIVE);
        // No on this second question closes the activity, and the stored row carries the extra's
        // user id.
        assertTrue(activity.isFinishing());
        assertEquals(userId, DbContentPayment.getInstance().selectGooglePlayPaymentWithOrderID(new JSONObject(purchase[0]).getString("orderId")).get(0).UserID);
    }

    // -------------------------------------------------------------------------------- helpers

    private static HashMap<String, Integer> assets() {
        HashMap<String, Integer> assets = new HashMap<String, Integer>();
        // gem_small maps to a drawable and gem_big to null, which the product list shows as the
        // Google Play logo.
        assets.put("gem_small", R.drawable.logo_zest);
        assets.put("gem_big", null);
        return assets;
    }

    /** PaymentMainActivity as the game starts it. */
    private PaymentMainActivity start(int mode, HashMap<String, Integer> assets) {
        // Fixed server, player, GUID and reference values let stored rows be checked against them;
        // KEY_USER_ID is sent only in lock mode.
        Intent intent = new Intent(app, PaymentMainActivity.class)
                .putExtra(PaymentMainActivity.KEY_PAYMENT_MODE, mode)
                .putExtra(PaymentMainActivity.KEY_IN_APP_PRODUCT_ASSET_LIST, assets)
                .putExtra(PaymentMainActivity.KEY_SERVER_ID, "1")
                .putExtra(PaymentMainActivity.KEY_PLAYER_NAME, "Somchai")
                .putExtra(PaymentMainActivity.KEY_PLAYER_LEVEL, "12")
                .putExtra(PaymentMainActivity.KEY_GUID, "guid-7")
                .putExtra(PaymentMainActivity.KEY_REFERENCE_ORDER_ID, "ref-7")
                .putExtra(PaymentMainActivity.KEY_USER_ID, Config.IS_LOCK_LOGIN_FEATURE ? userId : null);
        controller = Robolectric.buildActivity(PaymentMainActivity.class, intent).setup();
        return controller.get();
    }

    private PaymentMainActivity openTopUp(String service) throws Exception {
        PaymentMainActivity activity = start(LIST_MODE, null);
        ListView services = list(activity, R.id.paymentListView);
        click(services, titles(services).indexOf(service));
        return activity;
    }

    private PaymentMainActivity openGooglePlay() throws Exception {
        PaymentMainActivity activity = start(LIST_MODE, assets());
        // Position 0 is Google Play because assets are passed.
        click(list(activity, R.id.paymentListView), 0);
        return activity;
    }

    /** Taps a product; Play's purchase screen opens, and the player buys. */
    private String[] buy(PaymentMainActivity activity, ListView products, int position, String sku) {
        click(products, position);
        // The purchase screen opens through an IntentSender with this request code; the started
        // intent carries the sku and the developer payload the activity chose.
        assertEquals(PaymentMainActivity.REQUEST_CODE_FROM_IAP_LIST_FOR_BUY_PRODUCT, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(sku, screen.getStringExtra("sku"));
        // The purchase is added with the activity's own payload, so it passes the payload check.
        return billing.addPurchase(sku, screen.getStringExtra("developerPayload"));
    }

    /** Play's purchase screen answers, as the system delivers an activity result. */
    private static void deliver(Activity activity, int result_code, int response_code, String data, String signature) {
        // The extras use the billing v3 result keys, nulls included, so tests can send missing
        // data or signatures.
        Intent answer = new Intent().putExtra("RESPONSE_CODE", response_code)
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
        // Dispatched straight to the activity with the buy request code; the caller idles or waits
        // as it needs.
        shadowOf(activity).internalCallDispatchActivityResult(null, PaymentMainActivity.REQUEST_CODE_FROM_IAP_LIST_FOR_BUY_PRODUCT, result_code, answer);
    }

    private static String lastAppsFlyerEvent() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AppsFlyer");
        // The most recent message logged under that tag; fails if there is none.
        return logs.get(logs.size() - 1).msg;
    }

    private static void submit(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
        // No idle here: callers wait for the resulting alert instead.
        activity.findViewById(R.id.submitButton).performClick();
    }

    private static ListView list(Activity activity, int id) throws Exception {
        // The list view may exist before its adapter is set, so both are awaited.
        waitUntil(() -> activity.findViewById(id) != null && ((ListView) activity.findViewById(id)).getAdapter() != null);
        return activity.findViewById(id);
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built through the adapter to read its title, with no layout pass needed.
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.titleTextView)).getText().toString());
        }
        return titles;
    }

    private static void click(ListView list, int position) {
        // The position doubles as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog alert(String title) throws Exception {
        // Only a showing dialog with exactly this title counts; String.valueOf turns a null title
        // into text that matches none of the titles used here.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void answer(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> sorted(List<String> list) {
        // A copy, so the caller's list keeps its order.
        List<String> copy = new ArrayList<String>(list);
        Collections.sort(copy);
        return copy;
    }

    private String row(JSONObject purchase, String status) throws Exception {
        // orderId and purchaseToken come from the Play purchase JSON.
        return row(purchase.getString("orderId"), purchase.getString("purchaseToken"), status);
    }

    /** A GooglePlayPayment row as an earlier purchase of gem_small left it. */
    private String row(String order, String token, String status) {
        DbGooglePlayPayment item = new DbGooglePlayPayment();
        item.UserID = userId;
        item.PayType = "googleapps";
        item.GameID = "YOUR_GAME_ID";
        item.ServerID = "1";
        item.PlayerName = "Somchai";
        item.GUID = "guid-7";
        item.Amount = "65.0";
        item.Currency = "THB";
        item.OrderID = order;
        item.PackageName = app.getPackageName();
        item.ProductID = "gem_small";
        item.Payload = "p1";
        item.Token = token;
        item.State = "Unknown";
        item.PaymentChannel = "GooglePlay";
        item.PaymentStatus = status;
        item.DataSignature = "signature";
        // Empty reference, unlike rows stored by a purchase made through start, which carry ref-7.
        item.ReferenceOrderID = "";
        DbContentPayment.getInstance().insertGooglePlayPayment(item);
        return order;
    }

    private static String status(String order) {
        // The first row with that order id; throws if there is none.
        return DbContentPayment.getInstance().selectGooglePlayPaymentWithOrderID(order).get(0).PaymentStatus;
    }
}
