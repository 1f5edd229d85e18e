/*
 * Exercises the VPN library's account rules through the manager, listener and helpers of
 * LibTestBase: server ordering, filtering and VIP access, activation rechecks with API host
 * failover, and quota changes from bonus replies. Each test first awaits the "activated" event and
 * then drives more activations and connects, checking VpnState, saved account data and listener
 * events. ServerFilter.invalidServers and ApiHostManager's hosts are static, so a value set here
 * stays set for later code in the same run. The post helper signs every request with the current
 * connection's uid, token and user id and sends it to whichever API host is current.
 */
package co.mellevel.lib;

import co.mellevel.lib.net.ActivateThread;
import co.mellevel.lib.net.ApiClient;
import co.mellevel.lib.utils.AccountUtils;
import co.mellevel.lib.utils.ApiHostManager;
import co.mellevel.lib.utils.ServerFilter;
import co.mellevel.lib.utils.VpnConnection;
import co.mellevel.lib.utils.VpnState;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class VpnRulesTest extends LibTestBase {

    @Test
    public void serverOrderFilterAndVipServers() throws Exception {
        await("activated");
        // the filter applies to what the next activation hands out
        ServerFilter.invalidServers = Arrays.asList("us1.standin");
        // Runs another activation so the filter just set takes effect; await with 2 matches this
        // second "activated" event of the test.
        manager.connectInternal(true);
        await("activated", 2);
        // free account: no VIP server, answering servers first, the rest after
        assertEquals(Arrays.asList("in1.standin", "in2.standin"), hosts(VpnState.backupServers));
        // The backup list AccountUtils saved to storage must equal the in-memory one, host by host
        // and in the same order.
        assertEquals(hosts(VpnState.backupServers), hosts(AccountUtils.loadBackupServers(app)));
        // us1.standin is absent here as well, while sg1.standin stays in allServers even though it
        // is left out of the free account's backups above.
        assertEquals(Arrays.asList("in1.standin", "in2.standin", "sg1.standin"), hosts(VpnState.allServers));
        // in2.standin has a delay of -1 and sorts after in1.standin in the backups, which fits the
        // rule that servers without an answer go last.
        assertEquals(-1, find(VpnState.allServers, "in2.standin").delay);
        assertTrue(find(VpnState.allServers, "sg1.standin").delay > 0);
        // a server is the same by host alone, in a set too; one with no host is no match
        VpnServer sg1 = AccountUtils.toVpnServer(find(VpnState.allServers, "sg1.standin"));
        // Two separate conversions of the same entry collapse to one set element, so equals and
        // hashCode must both depend on the host alone.
        assertEquals(1, new HashSet<>(Arrays.asList(sg1, AccountUtils.toVpnServer(find(VpnState.allServers, "sg1.standin")))).size());
        assertFalse(new VpnServer().equals(sg1));

        // a VIP server asked for by a free account gives the first backup server
        manager.connectTo(AccountUtils.toVpnServer(find(VpnState.allServers, "sg1.standin")));
        await("connected in1.standin");
        manager.disconnect();
        await("disconnected in1.standin");

        // The orderId is built from the uid, so the order belongs to this account; service_type 30
        // and purchaseState 0 complete the purchase.
        JSONObject purchase = new JSONObject().put("service_type", 30).put("orderId", "order-" + VpnState.connection.uid)
                .put("purchaseState", 0).put("purchaseToken", "token");
        post("/service/buy/", purchase);
        // The repeat post must throw an IOException; reaching fail() would mean the server
        // credited the same order twice. The body already holds the uid, token and user_id from
        // the first post, and post sets them again.
        try {
            post("/service/buy/", purchase);
            fail("an order counts once");
        } catch (IOException expected) {
        }
        // A fresh activation picks up the VIP status that the purchase granted.
        manager.connectInternal(true);
        await("activated", 3);
        assertTrue(VpnState.isVip());
        // As VIP, sg1.standin now heads the backups, ahead of in1.standin and in2.standin in their
        // earlier order.
        assertEquals(Arrays.asList("sg1.standin", "in1.standin", "in2.standin"), hosts(VpnState.backupServers));
        manager.connectTo(AccountUtils.toVpnServer(find(VpnState.allServers, "sg1.standin")));
        // The same sg1 request that fell back to in1.standin before now connects to sg1.standin
        // itself.
        await("connected sg1.standin");
    }

    @Test
    public void activationRecheckAndHostFailover() throws Exception {
        await("activated");
        // Kept so the uid after failover and recheck can be compared with this one.
        String uid = VpnState.connection.uid;
        // The account was just activated, so no recheck is due yet.
        assertFalse(ActivateThread.needsRecheck(app));
        // Backdating activate_time by seven hours makes a recheck due, so the recheck age lies
        // somewhere between zero and seven hours.
        AccountUtils.putLong(app, "activate_time", System.currentTimeMillis() - 7 * 3600 * 1000L);
        assertTrue(ActivateThread.needsRecheck(app));

        // activated: listeners hear at once, the due recheck runs behind, the dead host is skipped
        setHosts(deadHost(), "http://127.0.0.1:18080");
        manager.connect();
        await("activated", 3);
        // The step sequence 3, 18, 19 appears twice across this one connect.
        assertEquals(Arrays.asList(3, 18, 19, 3, 18, 19), steps());
        // Three "activated" events so far, the count the await above asked for.
        assertEquals(Arrays.asList("activated", "activated", "activated"), listener.events);
        // The dead first host was skipped, so the live one on port 18080 became current.
        assertEquals("http://127.0.0.1:18080", ApiHostManager.getCurrentHost());
        // The recheck kept the same account uid.
        assertEquals(uid, VpnState.connection.uid);
        // After the recheck none is due again.
        assertFalse(ActivateThread.needsRecheck(app));

        // no API at all: the saved servers are probed again and stay usable
        setHosts(deadHost());
        manager.connectInternal(true);
        await("activated", 4);
        // This round adds 2, 18, 19 to the earlier steps, beginning with 2 instead of 3.
        assertEquals(Arrays.asList(3, 18, 19, 3, 18, 19, 2, 18, 19), steps());
        assertTrue(manager.isActivated());
    }

    @Test
    public void quotaFollowsBonusReplies() throws Exception {
        await("activated");
        VpnConnection connection = VpnState.connection;
        // The remaining bytes before the bonus, for comparison once the reply is applied.
        long before = VpnState.getRemainBytes();
        JSONObject reply = post("/service/bonus/", new JSONObject().put("action", "share_app"));
        // The reply carries the new totals; applying them to the connection is up to the caller,
        // as done here.
        connection.updateQuota(reply.getLong("remain_bytes"), reply.getLong("remain_time"));
        // The new remaining bytes equal the old ones plus bonus_bytes, so the server's total
        // includes what the account had.
        assertEquals(before + reply.getLong("bonus_bytes"), VpnState.getRemainBytes());
        // A share bonus adds traffic only and grants no VIP.
        assertFalse(VpnState.isVip());

        // amount 2 asks for two days of trial VIP: bonus_time comes back as 2 * 86400 = 172800
        // seconds.
        reply = post("/service/bonus/", new JSONObject().put("action", "trial_vip").put("amount", 2));
        // Trial replies go through updateTrialQuota, after which the account counts as VIP.
        connection.updateTrialQuota(reply.getLong("remain_bytes"), reply.getLong("remain_time"));
        assertEquals(2 * 86400, reply.getLong("bonus_time"));
        assertTrue(VpnState.isVip());
        AccountUtils.update(app, connection);
        // Saved and reloaded, the trial expiry lies more than one day (86400 * 1000 ms) ahead, as
        // a two-day grant should.
        assertTrue(AccountUtils.loadConnection(app).trialExpireTime > System.currentTimeMillis() + 86400 * 1000L);

        // a reply with nothing left refuses to connect
        connection.updateTrialQuota(0, 0);
        // Both quotas are zeroed, so neither trial time nor free traffic is left.
        connection.updateQuota(0, 0);
        // connectTo(null) asks for a connect with no chosen server; with nothing left it fails
        // with error 1, and the awaited text joins that code with its ErrorCodes message.
        manager.connectTo(null);
        await("error 1 " + ErrorCodes.getMessage(1));

        // the server kept the bonus: the next activation restores it
        manager.connectInternal(true);
        await("activated", 2);
        assertTrue(VpnState.isVip());
        // The restored remaining bytes equal those of the last trial reply the server sent.
        assertEquals(reply.getLong("remain_bytes"), VpnState.getRemainBytes());
    }

    /**
     * Adds the connection's uid, token and user_id to the given body, changing it in place, posts
     * it to the current host plus path and parses the reply as JSON.
     */
    private JSONObject post(String path, JSONObject body) throws Exception {
        body.put("uid", VpnState.connection.uid).put("token", VpnState.connection.token).put("user_id", VpnState.connection.userId);
        return new JSONObject(ApiClient.getInstance().postJson(ApiHostManager.getCurrentHost() + path, body));
    }

    /**
     * Binds port 0 to get a free port and closes it at once, giving a local URL where nothing
     * listens, as long as no other socket takes the port in between.
     */
    private static String deadHost() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    /**
     * Replaces ApiHostManager's static hosts field by reflection with a fixed-size list; it stays
     * for the rest of the run.
     */
    private static void setHosts(String... hosts) throws Exception {
        Field field = ApiHostManager.class.getDeclaredField("hosts");
        field.setAccessible(true);
        field.set(null, Arrays.asList(hosts));
    }
}
