/*
 * Stand-in for the two outside servers the app talks to, which can't be had here:
 * https://www.payapp.example/API/ (login.php, query.php) and https://www.billpay.example/API/
 * (tv_check.php, tv.php). One small HTTPS server on 127.0.0.1:443 serves both; its accounts,
 * catalogue and smart cards come from stubs/api-data.json and its key pair from the build
 * (target/tls/server.p12). The JVM's hosts file and trust store point the app's URLs at it.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiStandIn {
    private final JSONObject data;
    private final Map<String, String> tokens = new HashMap<>();
    private final HttpsServer server;

    /** Loads the data file afresh and starts serving. */
    public static ApiStandIn start() throws Exception {
        return new ApiStandIn();
    }

    private ApiStandIn() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/api-data.json")), StandardCharsets.UTF_8));
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/tls/server.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/API/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        Map<String, String> form = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), form);
        parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), form);
        String path = exchange.getRequestURI().getPath();
        int status = 500;
        byte[] body = new byte[0];
        try {
            JSONObject answer = answer(path.substring(path.lastIndexOf('/') + 1), form);
            status = answer == null ? 404 : 200;
            if (answer != null) body = (answer + "\n").getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static void parse(String encoded, Map<String, String> into) {
        if (encoded == null || encoded.isEmpty()) return;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private JSONObject answer(String page, Map<String, String> form) throws Exception {
        if (page.equals("login.php")) {
            JSONObject user = user(form.get("username"));
            if (user == null || !user.getString("password").equals(form.get("password"))) {
                return error("Invalid username or password");
            }
            String token = UUID.randomUUID().toString();
            tokens.put(user.getString("username"), token);
            JSONObject ok = new JSONObject().put("status", "success").put("token", token);
            for (String key : new String[]{"username", "fullname", "number", "email", "wallet", "commission"}) {
                ok.put(key, user.getString(key));
            }
            return ok;
        }
        if (!page.equals("query.php") && !page.equals("tv_check.php") && !page.equals("tv.php")) {
            return null;
        }
        JSONObject user = user(form.get("username"));
        if (user == null || form.get("token") == null || !form.get("token").equals(tokens.get(user.getString("username")))) {
            return error("Invalid session, please sign in again");
        }
        if (page.equals("query.php")) {
            JSONObject details = new JSONObject();
            for (String key : new String[]{"wallet", "commission", "bankname", "accountname", "accountnumber", "msg"}) {
                details.put(key, user.getString(key));
            }
            JSONObject all = new JSONObject().put("user_details", new JSONArray().put(details));
            for (String key : new String[]{"plan_details", "tv_details", "bill_details", "exam_details"}) {
                all.put(key, data.getJSONArray(key));
            }
            return all;
        }
        if (page.equals("tv_check.php")) {
            String holder = holder(form.get("service"), form.get("iuc"));
            return holder == null ? error("Invalid smart card number")
                    : new JSONObject().put("status", "success").put("fullname", holder);
        }
        JSONObject tvPackage = null;
        JSONArray packages = data.getJSONArray("tv_details");
        for (int i = 0; i < packages.length(); i++) {
            if (packages.getJSONObject(i).getString("gid").equals(form.get("plan"))) tvPackage = packages.getJSONObject(i);
        }
        if (tvPackage == null) return error("Invalid TV plan");
        if (holder(tvPackage.getString("name"), form.get("iuc")) == null) return error("Invalid smart card number");
        BigDecimal wallet = new BigDecimal(user.getString("wallet"));
        BigDecimal price = new BigDecimal(tvPackage.getString("amount"));
        if (wallet.compareTo(price) < 0) return error("Insufficient wallet balance");
        user.put("wallet", wallet.subtract(price).setScale(2).toPlainString());
        return new JSONObject().put("status", "success").put("wallet", user.getString("wallet"));
    }

    private JSONObject user(String username) throws Exception {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("username").equals(username)) return users.getJSONObject(i);
        }
        return null;
    }

    private String holder(String decoder, String card) throws Exception {
        JSONObject cards = data.getJSONObject("cards").optJSONObject(decoder == null ? "" : decoder);
        return cards == null || card == null ? null : cards.optString(card, null);
    }

    private static JSONObject error(String description) throws Exception {
        return new JSONObject().put("status", "error").put("description", description);
    }
}
