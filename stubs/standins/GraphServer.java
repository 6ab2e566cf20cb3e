package standins;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Facebook's Graph API server (https://graph.facebook.com), on 127.0.0.1 at a free
 * port. It answers from the profile and friends given to it at start: "me", the invitable friends
 * and the my-friends list page by page (an absolute paging.next as Graph sends it), and a photo
 * upload to me/photos, which it keeps. A request for "me..." without an access token gets Graph's
 * OAuth error; any other path (the SDK's own app settings call, the friends' pictures the invite
 * list loads) gets an empty object.
 */
public class GraphServer extends JsonServer {

    private final Map<String, Object> me;
    private final Map<String, List<Map<String, Object>>> lists = new HashMap<String, List<Map<String, Object>>>();
    private final int pageSize;

    /** The bodies of the photo uploads received, in order. */
    public final List<String> photos = new ArrayList<String>();

    /**
     * me: the user's fields as Graph gives them (id, name, ..., picture {data {url}}); invitable
     * and friends: the items of the two lists, served page_size at a time.
     */
    public GraphServer(Map<String, Object> me, List<Map<String, Object>> invitable, List<Map<String, Object>> friends,
                       int page_size) throws IOException {
        this.me = me;
        this.lists.put("/me/invitable_friends", invitable);
        this.lists.put("/me/friends", friends);
        this.pageSize = page_size;
    }

    /** https://graph.facebook.com is sent to url(). */
    @Override
    void answer(HttpExchange exchange, String body) throws IOException {
        // the version and doubled slashes go ("/v2.6//me/invitable_friends" for a path given as "/me/...")
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/").replaceFirst("^/v\\d+\\.\\d+", "");
        String query = exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery();
        Object reply;
        int http_status = 200;
        if (!query.contains("access_token=") && !body.contains("name=\"access_token\"") && path.startsWith("/me")) {
            http_status = 400;
            reply = error("An active access token must be used to query information about the current user.", 2500);
        } else if (path.equals("/me")) {
            reply = me;
        } else if (lists.containsKey(path)) {
            reply = page(path, query);
        } else if (path.equals("/me/photos") && body.contains("Content-Type: image/png")) {
            photos.add(body);
            Map<String, Object> id = new HashMap<String, Object>();
            id.put("id", "9100000000" + photos.size());
            reply = id;
        } else {
            reply = new HashMap<String, Object>();
        }
        reply(exchange, http_status, reply);
    }

    /** The page after the "after" cursor (an item offset here), with paging.next while more are left. */
    private Map<String, Object> page(String path, String query) {
        List<Map<String, Object>> items = lists.get(path);
        int from = 0;
        StringBuilder rest = new StringBuilder();
        for (String pair : query.split("&")) {
            if (pair.startsWith("after=")) {
                from = Integer.parseInt(pair.substring("after=".length()));
            } else if (pair.length() > 0) {
                rest.append(pair).append('&');
            }
        }
        int to = Math.min(from + pageSize, items.size());
        Map<String, Object> cursors = new HashMap<String, Object>();
        cursors.put("before", Integer.toString(from));
        cursors.put("after", Integer.toString(to));
        Map<String, Object> paging = new HashMap<String, Object>();
        paging.put("cursors", cursors);
        if (to < items.size()) {
            paging.put("next", "https://graph.facebook.com/v2.6" + path + "?" + rest + "after=" + to);
        }
        Map<String, Object> reply = new HashMap<String, Object>();
        reply.put("data", items.subList(from, to));
        reply.put("paging", paging);
        return reply;
    }

    private static Map<String, Object> error(String message, int code) {
        Map<String, Object> error = new HashMap<String, Object>();
        error.put("message", message);
        error.put("type", "OAuthException");
        error.put("code", code);
        Map<String, Object> reply = new HashMap<String, Object>();
        reply.put("error", error);
        return reply;
    }
}
