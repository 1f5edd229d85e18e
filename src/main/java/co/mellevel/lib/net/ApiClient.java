/*
 * Makes blocking HTTP requests and returns the response body as text. postJson sends a JSON body
 * with POST, and request appends URL-encoded parameters for a GET. Both go through send, which
 * sets timeouts, throws on any status other than 200 and disconnects in every case. One shared
 * instance is created lazily; its debug flag makes send log each request and reply.
 */
package co.mellevel.lib.net;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

/**
 * Blocking HTTP calls; any status other than 200 throws.
 */
public class ApiClient {
    private static ApiClient instance;
    private boolean debug;

    public static synchronized ApiClient getInstance() {
        // Created under the class lock, so first calls from several threads still share one
        // instance.
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public String postJson(String url, JSONObject body) throws IOException {
        return send(url, "POST", body.toString());
    }

    /**
     * GET with the params, if any, as the query string.
     */
    public String request(String url, Map<String, String> params) throws IOException {
        StringBuilder query = new StringBuilder(url);
        if (params != null) {
            // Uses & when the URL already has a query. For example, "h/p?a=1" with {b: "x y"}
            // becomes "h/p?a=1&b=x+y".
            String separator = url.contains("?") ? "&" : "?";
            for (Map.Entry<String, String> param : params.entrySet()) {
                query.append(separator).append(URLEncoder.encode(param.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
                separator = "&";
            }
        }
        return send(query.toString(), "GET", null);
    }

    private String send(String url, String method, String body) throws IOException {
        if (debug) {
            Log.w("ApiClient", method + " " + url + (body == null ? "" : " " + body));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Allows 10 s to connect and 15 s for each read; a timeout surfaces as an IOException
            // from the calls below.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            // getResponseCode completes the request and waits for the status line.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            String response = readText(connection.getInputStream());
            if (debug) {
                Log.w("ApiClient", "Reply " + response);
            }
            return response;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads the stream to its end as UTF-8 text and closes it.
     */
    public static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // read returns -1 at the end of the stream, which ends the loop.
        while ((n = in.read(buf)) > 0) {
            result.write(buf, 0, n);
        }
        in.close();
        // The text is decoded only after every byte has arrived, so a UTF-8 character split across
        // two reads still decodes whole.
        return result.toString("UTF-8");
    }
}
