/*
 * Stand-in for the online services the app calls and cannot reach: map and traffic tiles, search,
 * reverse geocoding, routing and the account service. One small server on this machine, plain HTTP
 * on port 18080 and HTTPS on port 18443 (system properties standin.http.port / standin.https.port),
 * answering every request from the request itself and the data file places.json beside this source.
 */
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    /** Where the data file and the key store lie, relative to the project's root (the working folder). */
    static final String DIR = "stubs/standin/server/";
    /** The password of the test key store server.p12, made for this machine only. */
    private static final char[] KEY_STORE_PASSWORD = "standin-localhost".toCharArray();
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "standin-server");
        thread.setDaemon(true);
        return thread;
    });
    private static boolean sRunning;
    /** Whether this class loader's start bound the ports, rather than found them taken. */
    private static boolean sBound;

    private StandInServer() {
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        if (!sBound) {
            System.out.println("The ports are taken: a stand-in server runs already.");
            return;
        }
        System.out.println("Stand-in server on http://localhost:" + port("standin.http.port", 18080)
                + "/ and https://localhost:" + port("standin.https.port", 18443) + "/");
        Thread.currentThread().join();
    }

    /**
     * Starts both servers unless they run already, in this class loader, another one or another
     * process: a port that is taken counts as a running stand-in.
     */
    public static synchronized void start() {
        if (sRunning) {
            return;
        }
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // The servers' dispatcher threads inherit the daemon flag of the thread that starts them,
        // so a test JVM that runs the stand-in in-process can still exit.
        Thread starter = new Thread(() -> {
            try {
                sBound = bind();
            } catch (Exception | Error e) {
                failure.set(e);
            }
        }, "standin-server-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (failure.get() != null) {
            throw new IllegalStateException("The stand-in server did not start", failure.get());
        }
        sRunning = true;
    }

    private static boolean bind() throws Exception {
        Places.all();
        SSLContext ssl = sslContext();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress(loopback, port("standin.http.port", 18080)), 0);
        } catch (BindException taken) {
            return false;
        }
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, port("standin.https.port", 18443)), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", StandInServer::handle);
            server.setExecutor(EXECUTOR);
            server.start();
        }
        return true;
    }

    private static int port(String property, int standard) {
        return Integer.parseInt(System.getProperty(property, String.valueOf(standard)));
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(DIR + "server.p12")) {
            keyStore.load(in, KEY_STORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(keyStore, KEY_STORE_PASSWORD);
        // The first provider's TLS: under Robolectric that is Conscrypt, put first, which the JDK's
        // own TLS engine cannot run beside.
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        try {
            if (path.endsWith(".png")) {
                send(exchange, 200, "image/png", Tiles.tile(path));
            } else if (path.startsWith("/search/2/")) {
                json(exchange, 200, Places.answer(path, query));
            } else if (path.startsWith("/routing/1/calculateRoute/")) {
                json(exchange, 200, Routing.route(path, query.get("travelMode")));
            } else if (path.equals("/mobile/auth/login") || path.equals("/mobile/user")) {
                Accounts.answer(exchange, path);
            } else {
                json(exchange, 404, error("Not found: " + path));
            }
        } catch (IllegalArgumentException e) {
            json(exchange, 400, error(e.getMessage()));
        } catch (RuntimeException e) {
            json(exchange, 500, error(String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    /** The pairs of a query string or form body; names and values URL-decoded. */
    static Map<String, String> form(String raw) {
        Map<String, String> pairs = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    pairs.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
                }
            }
        }
        return pairs;
    }

    static String decode(String raw) {
        try {
            return URLDecoder.decode(raw, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** "lat,lon" as two numbers in range; anything else is a bad request. */
    static double[] latLon(String text) {
        String[] parts = text.split(",");
        double[] point;
        try {
            point = new double[] {Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
        } catch (RuntimeException e) {
            point = null;
        }
        if (parts.length != 2 || point == null || Math.abs(point[0]) > 90 || Math.abs(point[1]) > 180) {
            throw new IllegalArgumentException("Invalid coordinates: " + text);
        }
        return point;
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    static JsonObject error(String description) {
        JsonObject error = new JsonObject();
        error.addProperty("description", description);
        JsonObject reply = new JsonObject();
        reply.add("error", error);
        return reply;
    }

    private static void json(HttpExchange exchange, int status, JsonElement body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
