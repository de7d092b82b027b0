package dispatch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the dispatch server, which can't be had here: an HTTP server on 127.0.0.1 at a
 * free port. One endpoint takes every POST with a JSON body {"action": ...} and the header
 * "authorization: Bearer &lt;session&gt;"; an unknown session gets 401. The dispatcher's side is
 * the plain methods below, and {@link #posts} reads back what drivers sent.
 */
public class DispatchServer implements AutoCloseable {

    /** One signed-in driver: what it reported, and what the dispatcher gave it. */
    public static class Driver {
        public final List<JSONObject> posts = new ArrayList<>();
        public Boolean online;
        public Double lat, lng;
        public Long speed;
        public String pushToken;
        JSONObject active;
        JSONObject call;
    }

    private final HttpServer http;
    private final Map<String, Driver> drivers = new HashMap<>();
    private final Map<Long, JSONObject> open = new LinkedHashMap<>();

    public DispatchServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** The api URL the app posts to. */
    public String api() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api";
    }

    public synchronized void addSession(String session) {
        drivers.putIfAbsent(session, new Driver());
    }

    public synchronized void dropSession(String session) {
        drivers.remove(session);
    }

    /** A null price leaves "price" out of the order, as for a negotiated fare. */
    public synchronized void openOrder(long id, Long price, String priceText, String from, String to) {
        open.put(id, new JSONObject(Map.of("id", id, "priceText", priceText, "from", from, "to", to)));
        if (price != null) put(open.get(id), "price", price);
    }

    /** The driver takes an open order: it leaves the open list and becomes the driver's active one. */
    public synchronized void giveActive(String session, long orderId) {
        drivers.get(session).active = open.remove(orderId);
    }

    public synchronized void startCall(String session, long callId, String name) {
        JSONObject call = new JSONObject(Map.of("id", callId));
        put(call, "other", new JSONObject(Map.of("name", name)));
        drivers.get(session).call = call;
    }

    public synchronized void endCall(String session) {
        drivers.get(session).call = null;
    }

    /** What the driver with this session has reported; null for an unknown session. */
    public synchronized Driver driver(String session) {
        return drivers.get(session);
    }

    /** A copy of every body the driver posted, in order. */
    public synchronized List<JSONObject> posts(String session) {
        return new ArrayList<>(drivers.get(session).posts);
    }

    @Override
    public void close() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 401;
        String reply = "{}";
        String auth = ex.getRequestHeaders().getFirst("authorization");
        synchronized (this) {
            Driver d = auth == null ? null : drivers.get(auth.replaceFirst("^Bearer ", ""));
            if (d != null) {
                try {
                    JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    reply = answer(d, body);
                    d.posts.add(body);
                    code = 200;
                } catch (Exception e) {
                    code = 400;
                }
            }
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private String answer(Driver d, JSONObject body) throws Exception {
        switch (body.optString("action")) {
            case "location":
                d.online = body.getBoolean("online");
                d.lat = body.has("lat") ? body.getDouble("lat") : null;
                d.lng = body.has("lng") ? body.getDouble("lng") : null;
                d.speed = body.has("speed") ? body.getLong("speed") : null;
                return "{}";
            case "push-token":
                d.pushToken = body.getString("token");
                return "{}";
            case "orders":
                JSONObject reply = new JSONObject();
                reply.put("active", d.active == null ? JSONObject.NULL : d.active);
                reply.put("open", new JSONArray(open.values()));
                reply.put("incomingCall", d.call == null ? JSONObject.NULL : d.call);
                return reply.toString();
            default:
                throw new IllegalArgumentException("unknown action");
        }
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
