package standins;

import android.util.Base64;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prilarel.infinity999sdk.Utility.Encryption;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Infinity999 account and payment server (the SDK's HOST_API and
 * HOST_PAYMENT_API) and for the Parse server, on 127.0.0.1 at a free port. It keeps accounts,
 * prepaid cards, Google Play confirms and Parse installations in memory, checks each request's
 * sign with the keys it was given at start, and answers with the status codes the SDK expects.
 */
public class Infinity999Server extends JsonServer {

    private static final String RETURN_TYPE = "json";

    /** A user of the game; facebookId is null for guests and members. */
    public static class Account {
        public String userId;
        public String mobile;
        public String password;
        public String facebookId;
        public String token;
    }

    /** A prepaid card of a top-up channel; serial is null where the channel sends none. */
    public static class Card {
        final String payType, number, serial;
        final int baht;
        boolean used;

        public Card(String pay_type, String number, String serial, int baht) {
            this.payType = pay_type;
            this.number = number;
            this.serial = serial;
            this.baht = baht;
        }
    }

    private final String secretKey, paymentKey, dataKey, parseApplicationId;
    private final List<Map<String, Object>> services;
    private final List<Card> cards;
    private final SecureRandom random = new SecureRandom();
    private int nextUserId = 100001;

    public final List<Account> accounts = new ArrayList<Account>();
    /** Google Play confirms by order id: the states ("0" purchased, "1" consumed) in order. */
    public final Map<String, List<String>> googleConfirms = new HashMap<String, List<String>>();
    public final Map<String, JsonObject> installations = new LinkedHashMap<String, JsonObject>();
    /** While true the server is down for maintenance and answers every request with HTTP 503. */
    public volatile boolean down;

    /**
     * services: the payment services listed to every player, each {id, title, pay_type, type}.
     */
    public Infinity999Server(String secret_key, String payment_key, String data_key, String parse_application_id,
                             List<Map<String, Object>> services, List<Card> cards) throws IOException {
        this.secretKey = secret_key;
        this.paymentKey = payment_key;
        this.dataKey = data_key;
        this.parseApplicationId = parse_application_id;
        this.services = services;
        this.cards = cards;
    }

    /** Both APIs are at url(), and Parse under url()/parse/. */
    @Override
    void answer(HttpExchange exchange, String body) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Object reply;
        int http_status = 200;
        if (down) {
            http_status = 503;
            reply = status(0, "down for maintenance");
        } else if (path.startsWith("/parse/")) {
            if (!parseApplicationId.equals(exchange.getRequestHeaders().getFirst("X-Parse-Application-Id"))) {
                http_status = 401;
                reply = status(0, "unauthorized");
            } else {
                // Unlike Parse, which routes by HTTP method and class, this saves any request
                // under /parse/ as an installation: a path naming an object id counts as an update
                // and answers 200, and any other path answers 201 as a create.
                http_status = path.startsWith("/parse/classes/_Installation/") ? 200 : 201;
                reply = saveInstallation(path, new JsonParser().parse(body).getAsJsonObject());
            }
        } else {
            Map<String, String> f = form(body);
            reply = path.equals("/quickRegister") ? quickRegister(f)
                    : path.equals("/userRegister") ? userRegister(f)
                    : path.equals("/userLogin") ? userLogin(f)
                    : path.equals("/autoLoginByDevice") ? autoLogin(f)
                    : path.equals("/userLoginWithFacebook") ? facebookLogin(f)
                    : path.equals("/paymentServiceList") ? serviceList(f)
                    : path.equals("/thirdPartyPayment") ? payment(f)
                    : null;
            if (reply == null) {
                http_status = 404;
                reply = status(0, "no such path");
            }
        }
        reply(exchange, http_status, reply);
    }

    // ---------------------------------------------------------------- accounts

    private Object quickRegister(Map<String, String> f) {
        if (!signed(f, secretKey, f.get("udid"), f.get("game"), RETURN_TYPE)) return status(1, "WRONG_SIGN");
        String password = Long.toString(Math.abs(random.nextLong()) % 100000000L);
        Account account = newAccount(null, password, null);
        Map<String, Object> reply = success(500, account);
        reply.put("password", Encryption.aes256EncryptToBase64String(password, dataKey));
        return reply;
    }

    private Object userRegister(Map<String, String> f) {
        String password = Encryption.aes256Decrypt(f.get("password"), secretKey);
        if (!signed(f, secretKey, f.get("mobile"), password, f.get("game"), f.get("udid"), RETURN_TYPE)) return status(1, "WRONG_SIGN");
        if (findAccount(f.get("mobile"), null) != null) return status(502, "MOBILE_NUMBER_DUPLICATE");
        return success(300, newAccount(f.get("mobile"), password, null));
    }

    private Object userLogin(Map<String, String> f) {
        String password = Encryption.aes256Decrypt(f.get("password"), secretKey);
        if (!signed(f, secretKey, f.get("mobile"), password, f.get("udid"), f.get("game"), RETURN_TYPE)) return status(1, "WRONG_SIGN");
        Account account = findAccount(f.get("mobile"), null);
        if (account == null) return status(404, "MOBILE_NOT_EXIST");
        if (!account.password.equals(password)) return status(405, "WRONG_PASSWORD");
        return success(200, account);
    }

    private Object autoLogin(Map<String, String> f) {
        if (!signed(f, secretKey, f.get("autoid"), f.get("udid"), f.get("game"), RETURN_TYPE)) return status(1, "WRONG_SIGN");
        for (Account account : accounts) {
            String auto_id = Encryption.md5(account.userId + f.get("udid") + f.get("game") + RETURN_TYPE + secretKey);
            if (auto_id.equals(f.get("autoid"))) {
                return success(100, account);
            }
        }
        return status(102, "WRONG_AUTO_ID");
    }

    private Object facebookLogin(Map<String, String> f) {
        if (!signed(f, secretKey, f.get("facebookid"), f.get("udid"), f.get("game"), f.get("fname"), f.get("lname"), f.get("gender"), RETURN_TYPE)) return status(1, "WRONG_SIGN");
        Account account = findAccount(null, f.get("facebookid"));
        return success(600, account != null ? account : newAccount(null, null, f.get("facebookid")));
    }

    private Account newAccount(String mobile, String password, String facebook_id) {
        Account account = new Account();
        account.userId = Integer.toString(nextUserId++);
        account.mobile = mobile;
        account.password = password;
        account.facebookId = facebook_id;
        accounts.add(account);
        return account;
    }

    /** The account with this mobile number, or else with this Facebook id. */
    public Account findAccount(String mobile, String facebook_id) {
        for (Account account : accounts) {
            if ((mobile != null && mobile.equals(account.mobile)) || (facebook_id != null && facebook_id.equals(account.facebookId))) {
                return account;
            }
        }
        return null;
    }

    private Map<String, Object> success(int status_code, Account account) {
        account.token = UUID.randomUUID().toString();
        Map<String, Object> reply = status(status_code, "OK");
        reply.put("user_id", account.userId);
        reply.put("token", account.token);
        return reply;
    }

    // ---------------------------------------------------------------- payment

    private Object serviceList(Map<String, String> f) {
        if (!signed(f, paymentKey, f.get("user_id"), f.get("game"), f.get("channel"), f.get("server_id"), decode(f.get("character_name")), f.get("level"))) return status(1, "WRONG_SIGN");
        Map<String, Object> reply = status(200, "OK");
        reply.put("location", "TH");
        reply.put("service_list", services);
        return reply;
    }

    private Object payment(Map<String, String> f) {
        String pay_type = f.get("pay_type");
        if ("googleapps".equals(pay_type)) {
            if (!signed(f, paymentKey, f.get("user_id"), pay_type, f.get("game"), f.get("server_id"), f.get("name"), f.get("guid"),
                    f.get("amount"), f.get("excurrency"), f.get("order_id"), f.get("package_name"), f.get("pro_id"),
                    f.get("token"), f.get("payload"), f.get("state"), nonNull(f.get("opt1")), nonNull(f.get("opt2")))) return status(1, "WRONG_SIGN");
            List<String> states = googleConfirms.get(f.get("order_id"));
            if (states == null) {
                states = new ArrayList<String>();
                googleConfirms.put(f.get("order_id"), states);
            }
            states.add(f.get("state"));
            Map<String, Object> reply = status(200, "OK");
            reply.put("user_id", f.get("user_id"));
            return reply;
        }
        String number = "12call".equals(pay_type) ? f.get("cardno") : f.get("pin_no");
        if (!signed(f, paymentKey, f.get("user_id"), pay_type, f.get("game"), f.get("server_id"), decode(f.get("character_name")),
                number, nonNull(f.get("serial_no")))) return status(1, "WRONG_SIGN");
        if (findUser(f.get("user_id")) == null) return status(103, "USER_ID_NOT_EXIST");
        for (Card card : cards) {
            if (card.payType.equals(pay_type) && card.number.equals(number)) {
                if (card.serial != null && !card.serial.equals(f.get("serial_no"))) return status(601, "WRONG_SERIAL_NUMBER");
                if (card.used) return status(404, "CARD_WAS_USED");
                card.used = true;
                Map<String, Object> reply = status(200, "OK");
                reply.put("user_id", f.get("user_id"));
                reply.put("baht", Integer.toString(card.baht));
                return reply;
            }
        }
        return status(405, "CARD_NOT_EXIST");
    }

    private Account findUser(String user_id) {
        for (Account account : accounts) {
            if (account.userId.equals(user_id)) {
                return account;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- Parse

    private Object saveInstallation(String path, JsonObject fields) {
        String object_id = path.startsWith("/parse/classes/_Installation/")
                ? path.substring("/parse/classes/_Installation/".length()) : UUID.randomUUID().toString().substring(0, 10);
        JsonObject stored = installations.containsKey(object_id) ? installations.get(object_id) : new JsonObject();
        for (Map.Entry<String, com.google.gson.JsonElement> field : fields.entrySet()) {
            stored.add(field.getKey(), field.getValue());
        }
        installations.put(object_id, stored);
        Map<String, Object> reply = new HashMap<String, Object>();
        reply.put("objectId", object_id);
        // Both timestamps are sent for a create and for an update, unlike Parse, whose create
        // reply has createdAt and whose update reply has updatedAt only.
        reply.put("createdAt", "2026-01-01T00:00:00.000Z");
        reply.put("updatedAt", "2026-01-01T00:00:00.000Z");
        return reply;
    }

    // ---------------------------------------------------------------- helpers

    private static Map<String, Object> status(int status_code, String status_text) {
        Map<String, Object> reply = new HashMap<String, Object>();
        reply.put("status_code", status_code);
        reply.put("status_text", status_text);
        return reply;
    }

    /** Whether f's sign is the md5 of the given values followed by key. */
    private static boolean signed(Map<String, String> f, String key, String... values) {
        StringBuilder data = new StringBuilder();
        for (String value : values) {
            data.append(value);
        }
        return Encryption.md5(data.append(key).toString()).equals(f.get("sign"));
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    private static String decode(String base64) {
        return base64 == null ? null : new String(Base64.decode(base64, Base64.DEFAULT), UTF_8);
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }
}
