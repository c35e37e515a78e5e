/*
 * Stand-in for the online services the app calls and cannot reach: the account service's sign-in
 * (mobile/auth/login) and account creation (mobile/user). Accounts live in memory while the server runs.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

final class Accounts {
    private static final Map<String, String> PASSWORDS = new ConcurrentHashMap<>();

    private Accounts() {
    }

    static void answer(HttpExchange exchange, String path) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            StandInServer.send(exchange, 405, null, new byte[0]);
            return;
        }
        byte[] body = read(exchange.getRequestBody());
        if (path.endsWith("/login")) {
            Map<String, String> form = StandInServer.form(new String(body, StandardCharsets.UTF_8));
            login(exchange, form.get("username"), form.get("password"));
        } else {
            Document document;
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                DocumentBuilder builder = factory.newDocumentBuilder();
                builder.setErrorHandler(new DefaultHandler()); // reports by exception only
                document = builder.parse(new ByteArrayInputStream(body));
            } catch (Exception e) {
                throw new IllegalArgumentException("Not an XML document: " + e.getMessage());
            }
            create(exchange, text(document, "email"), text(document, "password"));
        }
    }

    /** 201 with a session cookie for an account with that password, 403 for any other. */
    private static void login(HttpExchange exchange, String email, String password) throws IOException {
        if (isEmpty(email) || isEmpty(password)) {
            throw new IllegalArgumentException("username and password are needed");
        }
        if (!password.equals(PASSWORDS.get(email.toLowerCase(Locale.ROOT)))) {
            StandInServer.send(exchange, 403, null, new byte[0]);
            return;
        }
        exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + UUID.randomUUID() + "; Path=/; HttpOnly");
        StandInServer.send(exchange, 201, null, new byte[0]);
    }

    /** 201 for a new account, 409 when the e-mail address has one already. */
    private static void create(HttpExchange exchange, String email, String password) throws IOException {
        if (isEmpty(email) || isEmpty(password)) {
            throw new IllegalArgumentException("email and password are needed");
        }
        boolean created = PASSWORDS.putIfAbsent(email.toLowerCase(Locale.ROOT), password) == null;
        StandInServer.send(exchange, created ? 201 : 409, null, new byte[0]);
    }

    private static String text(Document document, String localName) {
        Node node = document.getElementsByTagNameNS("*", localName).item(0);
        return node == null ? null : node.getTextContent().trim();
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count; (count = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
