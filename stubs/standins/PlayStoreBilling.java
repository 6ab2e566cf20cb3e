package standins;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Play Store's in-app billing service (com.android.vending, IInAppBillingService
 * API version 3) as a device answers for an app that has sold nothing: no product and no purchase
 * exists until a test adds them with addProduct and addPurchase. Products and owned purchases are
 * kept in memory; purchases are signed with a key of its own, as Play signs them with the app's
 * licence key. It answers with Play's billing response codes.
 */
public class PlayStoreBilling extends IInAppBillingService.Stub {

    private static final int RESULT_OK = 0;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private static KeyPair licenceKey;

    private final Context context;
    /** Product details JSON by sku. */
    private final Map<String, String> products = new LinkedHashMap<String, String>();
    /** Owned purchases by token: sku, purchase data JSON, signature. */
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    private static int nextOrder = 1;

    public PlayStoreBilling(Context context) {
        this.context = context;
    }

    /** Puts an in-app product on sale. */
    public synchronized void addProduct(String sku, String title, String price, long price_amount_micros, String currency) {
        try {
            JSONObject details = new JSONObject();
            details.put("productId", sku);
            details.put("type", "inapp");
            details.put("price", price);
            details.put("price_amount_micros", price_amount_micros);
            details.put("price_currency_code", currency);
            details.put("title", title);
            details.put("description", title);
            products.put(sku, details.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The player buys sku (with the developer payload the app sent): the purchase is owned from
     * now on. Returns what Play hands back: {purchase data JSON, signature}.
     */
    public synchronized String[] addPurchase(String sku, String developer_payload) {
        try {
            JSONObject purchase = new JSONObject();
            purchase.put("orderId", String.format("GPA.1234-5678-9012-%05d", nextOrder++));
            purchase.put("packageName", context.getPackageName());
            purchase.put("productId", sku);
            purchase.put("purchaseTime", System.currentTimeMillis());
            purchase.put("purchaseState", 0);
            purchase.put("developerPayload", developer_payload);
            purchase.put("purchaseToken", UUID.randomUUID().toString());
            String data = purchase.toString();
            String[] item = {sku, data, sign(data)};
            owned.put(purchase.getString("purchaseToken"), item);
            return new String[]{data, item[2]};
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (products.containsKey(sku)) {
                details.add(products.get(sku));
            }
        }
        Bundle reply = response(RESULT_OK);
        reply.putStringArrayList("DETAILS_LIST", details);
        return reply;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!products.containsKey(sku)) {
            return response(RESULT_ITEM_UNAVAILABLE);
        }
        for (String[] item : owned.values()) {
            if (item[0].equals(sku)) {
                return response(RESULT_ITEM_ALREADY_OWNED);
            }
        }
        Intent purchase_screen = new Intent("com.android.vending.billing.PURCHASE")
                .setPackage("com.android.vending")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("packageName", packageName)
                .putExtra("sku", sku)
                .putExtra("developerPayload", developerPayload);
        Bundle reply = response(RESULT_OK);
        reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchase_screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return reply;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] item : owned.values()) {
            skus.add(item[0]);
            data.add(item[1]);
            signatures.add(item[2]);
        }
        Bundle reply = response(RESULT_OK);
        reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return reply;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }

    private static Bundle response(int code) {
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", code);
        return reply;
    }

    private static String sign(String data) {
        try {
            if (licenceKey == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                licenceKey = generator.generateKeyPair();
            }
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(licenceKey.getPrivate());
            signature.update(data.getBytes(Charset.forName("UTF-8")));
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
