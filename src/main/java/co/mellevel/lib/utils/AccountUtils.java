/*
 * Keeps the library's saved state and turns it into the forms other code needs. Lists and the
 * connection go through private helpers that serialize the object to bytes, Base64-encode them and
 * store the string in the shared preferences, then come back the same way; any failure is logged
 * and read back as null. The keep-alive record and the country list are stored as JSON text
 * instead. Conversion methods map between ServerInfo and VpnServer, looking servers up in the
 * lists held in VpnState. writeConfig renders one server entry, with the account and password from
 * VpnState, into the config file the service reads.
 */
package co.mellevel.lib.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Base64;

import co.mellevel.lib.VpnServer;
import co.mellevel.lib.server.ServerEntry;
import co.mellevel.lib.server.ServerInfo;
import co.mellevel.lib.server.ServerPortEntry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's saved state lives in the preferences file "vpn_lib": strings and longs under their
 * own keys, lists and the connection as serialized objects, the keep-alive record as JSON. The
 * VPN config for the service is the file CONFIG_FILE in the files dir.
 */
public class AccountUtils {
    /**
     * Name of the config file inside the app's files dir; writeConfig overwrites it on each
     * successful call.
     */
    public static final String CONFIG_FILE = "vpn.conf";

    /**
     * Every key of this class lives in this one private preferences file.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("vpn_lib", Context.MODE_PRIVATE);
    }

    public static String getIconUrl(String country) {
        return "assets://flags/" + country + ".png";
    }

    /**
     * False both when there is no active network and when the active one is not yet connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getString(Context context, String key, String def) {
        return getPrefs(context).getString(key, def);
    }

    public static void putString(Context context, String key, String value) {
        // commit writes synchronously and returns only after the value is on disk, so callers on
        // the main thread wait for the write.
        getPrefs(context).edit().putString(key, value).commit();
    }

    /**
     * A missing key reads as 0, so a stored 0 and an absent value look the same.
     */
    public static long getLong(Context context, String key) {
        return getPrefs(context).getLong(key, 0);
    }

    public static void putLong(Context context, String key, long value) {
        getPrefs(context).edit().putLong(key, value).commit();
    }

    public static String getEmail(Context context) {
        // Takes the first account of type com.google in the order AccountManager returns them, or
        // null when it returns none.
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        return accounts.length > 0 ? accounts[0].name : null;
    }

    @SuppressWarnings("unchecked")
    public static List<ServerInfo> loadServerList(Context context) {
        // Null when nothing was saved or the stored bytes fail to deserialize; the cast is
        // unchecked, so an element of the wrong type fails only when it is read.
        return (List<ServerInfo>) loadObject(context, "server_list");
    }

    public static void saveServerList(Context context, List<ServerInfo> servers) {
        // Copied into an ArrayList so the stored object is serializable whatever list type the
        // caller passed; a null list throws here.
        saveObject(context, "server_list", new ArrayList<>(servers));
    }

    @SuppressWarnings("unchecked")
    public static List<ServerInfo> loadBackupServers(Context context) {
        return (List<ServerInfo>) loadObject(context, "backup_servers");
    }

    public static void saveBackupServers(Context context, List<ServerInfo> servers) {
        // Same copy as saveServerList, under its own key.
        saveObject(context, "backup_servers", new ArrayList<>(servers));
    }

    public static List<String> loadCountryList(Context context) {
        List<String> countries = new ArrayList<>();
        try {
            // An absent key reads as "[]", so the result is an empty list rather than null; a
            // value that fails to parse is logged and leaves the elements read so far.
            JSONArray array = new JSONArray(getPrefs(context).getString("country_list", "[]"));
            for (int i = 0; i < array.length(); i++) {
                countries.add(array.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return countries;
    }

    public static void saveCountryList(Context context, List<String> countries) {
        // Stored as JSON text, the form loadCountryList parses back.
        putString(context, "country_list", new JSONArray(countries).toString());
    }

    public static VpnConnection loadConnection(Context context) {
        return (VpnConnection) loadObject(context, "connection");
    }

    public static void saveConnection(Context context, VpnConnection connection) {
        saveObject(context, "connection", connection);
    }

    /**
     * Same as saveConnection.
     */
    public static void update(Context context, VpnConnection connection) {
        saveConnection(context, connection);
    }

    public static JSONObject loadKeepAliveState(Context context) {
        try {
            // Null both when no record was saved and when the saved text is not valid JSON.
            String state = getPrefs(context).getString("keep_alive", null);
            return state == null ? null : new JSONObject(state);
        } catch (JSONException e) {
            return null;
        }
    }

    public static void saveKeepAliveState(Context context, String host, int failCount, String country) {
        try {
            JSONObject state = new JSONObject();
            state.put("host", host);
            state.put("failed", failCount);
            // A null country is stored as an empty string, so every saved record has the flag key.
            state.put("flag", country == null ? "" : country);
            putString(context, "keep_alive", state.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static Object deepCopy(Object object) {
        try {
            // Clones by serializing and deserializing, so the object and everything it references
            // must be Serializable; a non-serializable object fails the cast or the write, which
            // is logged and returns null.
            return object == null ? null : fromBytes(toBytes((Serializable) object));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static List<VpnServer> toVpnServers(List<ServerInfo> servers) {
        // A null input gives an empty list; each element goes through toVpnServer, so a null
        // element becomes a null entry.
        List<VpnServer> list = new ArrayList<>();
        if (servers != null) {
            for (ServerInfo server : servers) {
                list.add(toVpnServer(server));
            }
        }
        return list;
    }

    public static VpnServer toVpnServer(ServerInfo info) {
        if (info == null) {
            return null;
        }
        VpnServer server = new VpnServer();
        server.setName(info.country);
        server.setHost(info.host);
        // Only the first entry's port is carried over, or 0 when the server has no entries; the
        // name shown is the country.
        server.setPort(info.getEntries().isEmpty() ? 0 : info.getEntries().get(0).port);
        server.setPing(info.delay);
        return server;
    }

    /**
     * Looks the host up among the backup servers, then among all servers of the last activation.
     */
    public static ServerInfo toServerInfo(VpnServer server) {
        if (server == null) {
            return null;
        }
        // The first match wins and backup servers are searched first, so a host present in both
        // lists resolves to the backup copy; hosts are compared by exact string equality.
        List<List<ServerInfo>> lists = new ArrayList<>();
        lists.add(VpnState.backupServers);
        lists.add(VpnState.allServers);
        for (List<ServerInfo> list : lists) {
            if (list != null) {
                for (ServerInfo info : list) {
                    if (info.host.equals(server.getHost())) {
                        return info;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Writes the config of entry entryIndex in OpenVPN's file layout: the remote to reach, the
     * account from VpnState and the entry's server key.
     */
    public static boolean writeConfig(Context context, ServerInfo info, int entryIndex) throws IOException {
        // A null server or an index past the last entry writes nothing and returns false.
        if (info == null || entryIndex >= info.getEntries().size()) {
            return false;
        }
        ServerEntry entry = info.getEntries().get(entryIndex);
        // An entry with an empty host falls back to the server's own host, so an entry may carry
        // only port and protocol.
        String host = TextUtils.isEmpty(entry.host) ? info.host : entry.host;
        // Plain entries have no key, so the key block is then written empty.
        String key = entry instanceof ServerPortEntry ? ((ServerPortEntry) entry).key : "";
        // For protocol udp, host h and port 1194 the remote line reads "remote h 1194"; account
        // and password go inline in the auth-user-pass block, one per line.
        String config = "client\n"
                + "dev tun\n"
                + "proto " + entry.protocol + "\n"
                + "remote " + host + " " + entry.port + "\n"
                + "<auth-user-pass>\n" + VpnState.currentAccount + "\n" + VpnState.vpnPassword + "\n</auth-user-pass>\n"
                + "<key>\n" + key + "\n</key>\n";
        // Opening the stream truncates any previous config; the finally closes it even when the
        // write fails, and that IOException reaches the caller.
        FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), CONFIG_FILE));
        try {
            out.write(config.getBytes("UTF-8"));
        } finally {
            out.close();
        }
        return true;
    }

    private static Object loadObject(Context context, String key) {
        String value = getPrefs(context).getString(key, null);
        try {
            // NO_WRAP matches the encoding saveObject uses, which has no line breaks.
            return value == null ? null : fromBytes(Base64.decode(value, Base64.NO_WRAP));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void saveObject(Context context, String key, Serializable object) {
        try {
            // A null object stores a null string, which the preferences editor treats as removing
            // the key; a serialization error is logged and the old value stays.
            putString(context, key, object == null ? null : Base64.encodeToString(toBytes(object), Base64.NO_WRAP));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static byte[] toBytes(Serializable object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(object);
        // Closing flushes the object stream's buffered data, which must happen before the bytes
        // are taken.
        out.close();
        return bytes.toByteArray();
    }

    private static Object fromBytes(byte[] data) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }
}
