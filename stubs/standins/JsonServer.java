package standins;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;

/**
 * Base of the server stand-ins: an HTTP server on 127.0.0.1 at a free port that takes one request
 * at a time and answers it with JSON.
 */
abstract class JsonServer {

    static final Charset UTF_8 = Charset.forName("UTF-8");

    private final HttpServer server;
    private final Gson gson = new Gson();

    JsonServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                synchronized (JsonServer.this) {
                    answer(exchange, new String(read(exchange.getRequestBody()), UTF_8));
                }
            }
        });
        server.start();
    }

    /** http://127.0.0.1:port */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Answers the request, whose body has been read, with reply. */
    abstract void answer(HttpExchange exchange, String body) throws IOException;

    void reply(HttpExchange exchange, int http_status, Object reply) throws IOException {
        byte[] out = gson.toJson(reply).getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(http_status, out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
