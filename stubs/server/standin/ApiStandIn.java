// Stand-in for the app's backend API server. Keeps accounts (keyed by uid, with their quotas),
// connection reports, used purchase orders and diagnosis reports in memory, and answers from them
// and from the data file: /api/activate/ and /api/connect_report/ (the VPN library's calls),
// /service/bonus/, /service/buy/, /query/support_apps/, /firebase/<path>.json (remote config),
// /diagnose_record/ and /download/testfile. GET /standin/state shows the state to tests.
// setServingTestFile(false) takes the test file away (its path answers 404), as a download that
// fails, until it is turned back on.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiStandIn {
    public static final int PORT = 18080;
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private static JSONObject data;
    private static final Map<String, JSONObject> accounts = new LinkedHashMap<>();
    private static final JSONArray connectReports = new JSONArray();
    private static final JSONArray diagnoseRecords = new JSONArray();
    private static final Set<String> orders = new HashSet<>();
    private static int lastId;
    private static volatile boolean servingTestFile = true;

    private ApiStandIn() {
    }

    static void start(JSONObject serverData) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        data = serverData;
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "api-stand-in");
                thread.setDaemon(true);
                return thread;
            }
        }));
        server.start();
    }

    public static void setServingTestFile(boolean on) {
        servingTestFile = on;
    }

    /**
     * The stand-in's state as JSON: accounts, connect_reports, diagnose_records and the endpoint's
     * logins. Read over HTTP, so it works from any class loader.
     */
    public static JSONObject state() throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/standin/state").openConnection();
        try {
            return new JSONObject(new String(readAll(connection.getInputStream()), "UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int code = 200;
        String reply;
        try {
            if (path.equals("/download/testfile") && servingTestFile) {
                sendTestFile(exchange);
                return;
            }
            String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
            synchronized (ApiStandIn.class) {
                reply = answer(exchange.getRequestMethod(), path, body);
            }
        } catch (Refused e) {
            code = e.code;
            reply = "{\"error\":" + JSONObject.quote(e.getMessage()) + "}";
        } catch (JSONException e) {
            code = 400;
            reply = "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] bytes = reply.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String answer(String method, String path, String body) throws Refused, JSONException {
        if (method.equals("POST")) {
            JSONObject request = new JSONObject(body);
            switch (path) {
                case "/api/activate/":
                    return activate(request).toString();
                case "/api/connect_report/":
                    connectReports.put(request);
                    return "{\"result\":\"ok\"}";
                case "/service/bonus/":
                    return bonus(request).toString();
                case "/service/buy/":
                    return buy(request).toString();
                case "/diagnose_record/":
                    diagnoseRecords.put(request);
                    return "{\"result\":\"ok\"}";
            }
        }
        if (path.equals("/query/support_apps/")) {
            return new JSONObject().put("apps", data.getJSONArray("support_apps")).toString();
        }
        if (path.startsWith("/firebase/") && path.endsWith(".json")) {
            // a missing node reads as the literal null, as a Firebase database answers it
            Object node = data.getJSONObject("firebase");
            for (String name : path.substring(10, path.length() - 5).split("/")) {
                node = node instanceof JSONObject ? ((JSONObject) node).opt(name) : null;
            }
            return node == null ? "null" : node.toString();
        }
        if (path.equals("/standin/state")) {
            JSONObject state = new JSONObject();
            state.put("accounts", new JSONArray(accounts.values()));
            state.put("connect_reports", connectReports);
            state.put("diagnose_records", diagnoseRecords);
            state.put("logins", VpnEndpointStandIn.logins());
            return state.toString();
        }
        throw new Refused(404, "No such path: " + method + " " + path);
    }

    /**
     * A known uid with its token gets its account back; anyone else gets a new account.
     */
    private static JSONObject activate(JSONObject request) throws JSONException {
        JSONObject account = accounts.get(request.optString("uid"));
        if (account == null || !account.getString("token").equals(request.optString("token"))) {
            JSONObject quota = data.getJSONObject("new_account");
            account = new JSONObject();
            account.put("id", ++lastId);
            account.put("uid", UUID.randomUUID().toString());
            account.put("token", UUID.randomUUID().toString());
            account.put("user_id", 10000 + lastId);
            account.put("remain_bytes", quota.getLong("remain_bytes"));
            account.put("vip_expire", quota.getLong("vip_days") > 0 ? System.currentTimeMillis() + quota.getLong("vip_days") * DAY : 0);
            account.put("trial_expire", 0);
            account.put("vpn_account", "vpn" + (10000 + lastId));
            account.put("vpn_password", UUID.randomUUID().toString().substring(0, 8));
            accounts.put(account.getString("uid"), account);
        }
        JSONObject reply = quotaReply(account, account.getLong("vip_expire"));
        for (String key : new String[]{"id", "uid", "token", "user_id", "vpn_account", "vpn_password"}) {
            reply.put(key, account.get(key));
        }
        reply.put("trial_time", secondsLeft(account.getLong("trial_expire")));
        reply.put("countries", data.getJSONArray("countries"));
        JSONArray servers = new JSONArray();
        for (int i = 0; i < data.getJSONArray("servers").length(); i++) {
            JSONObject server = new JSONObject(data.getJSONArray("servers").getJSONObject(i).toString());
            server.put("key", data.getString("server_key"));
            servers.put(server);
        }
        reply.put("servers", servers);
        return reply;
    }

    /**
     * The action's bytes and time from the data file, times "amount" when given. With an amount
     * the time is trial VIP time and remain_time answers the trial; otherwise it is VIP time.
     */
    private static JSONObject bonus(JSONObject request) throws Refused, JSONException {
        JSONObject account = account(request);
        JSONObject rule = data.getJSONObject("bonus").optJSONObject(request.optString("action"));
        if (rule == null) {
            throw new Refused(400, "No bonus for action " + request.optString("action"));
        }
        boolean trial = request.has("amount");
        int amount = trial ? request.getInt("amount") : 1;
        long bytes = rule.getLong("bytes") * amount;
        long time = rule.getLong("time") * amount;
        String expireKey = trial ? "trial_expire" : "vip_expire";
        account.put("remain_bytes", account.getLong("remain_bytes") + bytes);
        if (time > 0) {
            account.put(expireKey, Math.max(System.currentTimeMillis(), account.getLong(expireKey)) + time * 1000);
        }
        JSONObject reply = quotaReply(account, account.getLong(expireKey));
        reply.put("bonus_bytes", bytes);
        reply.put("bonus_time", time);
        return reply;
    }

    /**
     * Adds the service type's days of VIP for a purchased order (purchaseState 0 with a token);
     * each order counts once.
     */
    private static JSONObject buy(JSONObject request) throws Refused, JSONException {
        JSONObject account = account(request);
        long days = data.getJSONObject("service_days").optLong(request.optString("service_type"));
        if (days <= 0 || request.optInt("purchaseState", -1) != 0 || request.optString("purchaseToken").isEmpty()) {
            throw new Refused(402, "Purchase not valid");
        }
        if (!orders.add(request.optString("orderId"))) {
            throw new Refused(409, "Order already used");
        }
        account.put("vip_expire", Math.max(System.currentTimeMillis(), account.getLong("vip_expire")) + days * DAY);
        return quotaReply(account, account.getLong("vip_expire"));
    }

    private static JSONObject account(JSONObject request) throws Refused, JSONException {
        JSONObject account = accounts.get(request.optString("uid"));
        if (account == null || !account.getString("token").equals(request.optString("token"))) {
            throw new Refused(403, "Unknown account");
        }
        return account;
    }

    private static JSONObject quotaReply(JSONObject account, long expire) throws JSONException {
        JSONObject reply = new JSONObject();
        reply.put("remain_bytes", account.getLong("remain_bytes"));
        reply.put("remain_time", secondsLeft(expire));
        return reply;
    }

    private static long secondsLeft(long expire) {
        return Math.max(0, (expire - System.currentTimeMillis() + 999) / 1000);
    }

    /**
     * The endpoint's login check: the VPN account and password, with VIP time or bytes left.
     */
    static synchronized boolean checkLogin(String vpnAccount, String password) {
        JSONObject account = findVpnAccount(vpnAccount);
        return account != null && account.optString("vpn_password").equals(password) && hasQuota(account);
    }

    /**
     * Takes bytes moved by a session off a non-VIP account; false once nothing is left.
     */
    static synchronized boolean charge(String vpnAccount, long bytes) {
        JSONObject account = findVpnAccount(vpnAccount);
        if (account == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (account.optLong("vip_expire") <= now && account.optLong("trial_expire") <= now) {
            try {
                account.put("remain_bytes", account.optLong("remain_bytes") - bytes);
            } catch (JSONException e) {
                return false;
            }
        }
        return hasQuota(account);
    }

    private static boolean hasQuota(JSONObject account) {
        long now = System.currentTimeMillis();
        return account.optLong("vip_expire") > now || account.optLong("trial_expire") > now || account.optLong("remain_bytes") > 0;
    }

    private static JSONObject findVpnAccount(String vpnAccount) {
        for (JSONObject account : accounts.values()) {
            if (account.optString("vpn_account").equals(vpnAccount)) {
                return account;
            }
        }
        return null;
    }

    private static void sendTestFile(HttpExchange exchange) throws IOException {
        long size = data.optLong("testfile_bytes");
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, size);
        OutputStream out = exchange.getResponseBody();
        byte[] chunk = new byte[8192];
        for (int i = 0; i < chunk.length; i++) {
            chunk[i] = (byte) i;
        }
        try {
            for (long sent = 0; sent < size; sent += chunk.length) {
                out.write(chunk, 0, (int) Math.min(chunk.length, size - sent));
            }
        } finally {
            out.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static class Refused extends Exception {
        private int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
