/*
 * Sends one connection report to the API on its own thread. The report holds the account
 * identifiers when a connection is known, the server host, the chosen entry's port and protocol,
 * and the time the connect took. A failure is printed and dropped, with no retry.
 */
package co.mellevel.lib.net;

import android.content.Context;

import co.mellevel.lib.server.ServerEntry;
import co.mellevel.lib.server.ServerInfo;
import co.mellevel.lib.utils.ApiHostManager;
import co.mellevel.lib.utils.VpnConnection;
import co.mellevel.lib.utils.VpnState;

import org.json.JSONObject;

/**
 * Reports a made connection: server, entry and the time it took (-1 when the start was not seen).
 */
public class ConnectReportThread extends Thread {
    private Context context;
    private long startTime;
    private ServerInfo profile;
    private int entryIndex;

    public ConnectReportThread(Context context, long startTime, ServerInfo profile, int entryIndex) {
        this.context = context;
        this.startTime = startTime;
        this.profile = profile;
        this.entryIndex = entryIndex;
    }

    @Override
    public void run() {
        try {
            JSONObject body = new JSONObject();
            // Read once, so uid, token and user_id all come from the same object.
            VpnConnection connection = VpnState.connection;
            if (connection != null) {
                body.put("uid", connection.uid);
                body.put("token", connection.token);
                body.put("user_id", connection.userId);
            }
            body.put("package_name", context.getPackageName());
            if (profile != null) {
                body.put("host", profile.host);
                // An index past the end of the list leaves out port and protocol instead of
                // throwing.
                if (entryIndex < profile.getEntries().size()) {
                    ServerEntry entry = profile.getEntries().get(entryIndex);
                    body.put("port", entry.port);
                    body.put("protocol", entry.protocol);
                }
            }
            // For example, a startTime of 10,000 and a current time of 12,500 report 2,500 ms; a
            // startTime of 0 or less reports -1.
            body.put("connect_time", startTime > 0 ? System.currentTimeMillis() - startTime : -1);
            // Goes only to the current API host; unlike activation, it does not switch hosts on
            // failure.
            ApiClient.getInstance().postJson(ApiHostManager.getCurrentHost() + "/api/connect_report/", body);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
