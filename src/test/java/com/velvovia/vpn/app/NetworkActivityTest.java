/*
 * Drives the server list screen through Robolectric in three cases: a free user picking a VIP
 * node, a pick of a normal node with the VPN already allowed, and a pick made while a session is
 * up. Rows are found by host through indexOf, which reads PromoManager.currentNodes, the same list
 * the ListView's adapter counts, so the positions clicked match the rows shown. Robolectric
 * records started activities instead of launching them, so each started intent is popped from the
 * activity's shadow and AuthorityActivity is built from it by hand. FreshApp.stop runs after the
 * test in tearDown.
 */
package com.velvovia.vpn.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.server.ServerInfo;

import com.velvovia.vpn.config.PromoManager;
import com.velvovia.vpn.testing.FreshApp;
import com.velvovia.vpn.testing.Host;

import free.indiavpn.unblock.proxy.R;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowVpnService;

import standin.ApiStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NetworkActivityTest {

    /**
     * Runs after each test, passing or failing, and calls FreshApp.stop.
     */
    @After
    public void tearDown() {
        FreshApp.stop();
    }

    @Test
    public void pickSavesTheCountryAndConnectsToIt() throws Exception {
        FreshApp.start();
        assertTrue(FreshApp.activated());
        // The user allowed the VPN before.
        ShadowVpnService.setPrepareResult(null);
        // setup() takes the activity through create, start and resume, so the list is filled
        // before it is read.
        NetworkActivity activity = Robolectric.buildActivity(NetworkActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.network_listview);
        // One row per node: the adapter's count must equal the node list's size, which also lets
        // positions from indexOf be clicked directly.
        assertEquals(PromoManager.currentNodes.size(), list.getAdapter().getCount());
        int vip = indexOf("sg1.standin");
        int us = indexOf("us1.standin");
        // The test relies on sg1.standin being a VIP node; if the node list changes, this check
        // fails before the clicks can give a misleading result.
        assertTrue(PromoManager.currentNodes.get(vip).vip);
        SharedPreferences prefs = AppContext.getAppPrefs();

        // VIP servers are for VIP users only: the others are offered VIP.
        shadowOf(list).performItemClick(vip);
        // getNextStartedActivity pops the oldest recorded start, so the VipActivity intent is
        // consumed here and the next call returns the start from the second click.
        assertEquals(VipActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A refused pick saves no country.
        assertFalse(prefs.contains("checked_country"));

        shadowOf(list).performItemClick(us);
        // A permitted pick saves the node's country code and clears the VIP flag; the default of
        // true makes a missing checked_vip key fail the check.
        assertEquals("us", prefs.getString("checked_country", null));
        assertFalse(prefs.getBoolean("checked_vip", true));
        assertEquals("us1.standin", PromoManager.selectedNode.host);
        // The list screen hands over to AuthorityActivity and closes itself.
        Intent authority = shadowOf(activity).getNextStartedActivity();
        assertEquals(AuthorityActivity.class.getName(), authority.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // Allowed before: nothing to ask, and nothing left on top of the screen below.
        assertTrue(Robolectric.buildActivity(AuthorityActivity.class, authority).setup().get().isFinishing());
        // runUntil's result is asserted, so the test fails if isConnected does not hold within the
        // 20000 limit.
        assertTrue(Host.runUntil(OpenVpnService::isConnected, 20000));
        assertEquals("us1.standin", VpnManager.getExistingInstance().getCurrentServer().getHost());

        // Picked while connected: the session moves to the picked country.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // A new list screen is built because the first one has finished.
        activity = Robolectric.buildActivity(NetworkActivity.class).setup().get();
        shadowOf((ListView) activity.findViewById(R.id.network_listview)).performItemClick(indexOf("in1.standin"));
        // Only the start is needed; the AuthorityActivity instance is not kept.
        Robolectric.buildActivity(AuthorityActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        // Cycles MainActivity through pause and resume, as when the user comes back to it from the
        // list.
        main.pause().resume();
        // The host is checked as well as the connection, because the session to us1.standin is
        // already connected before the switch.
        assertTrue(Host.runUntil(() -> OpenVpnService.isConnected()
                && "in1.standin".equals(VpnManager.getExistingInstance().getCurrentServer().getHost()), 20000));
        // The last login ApiStandIn recorded belongs to the switch; its port must be 11940.
        JSONArray logins = ApiStandIn.state().getJSONArray("logins");
        assertEquals(11940, logins.getJSONObject(logins.length() - 1).getInt("port"));
        // Gives the status text time to update before it is read.
        Host.idle(500);
        assertEquals(main.get().getString(R.string.check_status_connected),
                ((TextView) main.get().findViewById(R.id.textViewStatus)).getText().toString());
        ArrayList<View> toolbar = new ArrayList<>();
        // The expected name comes from a Locale with an empty language and country code "in", so
        // it follows the default locale; exactly one view in MainActivity's window may show it.
        main.get().getWindow().getDecorView().findViewsWithText(toolbar, new Locale("", "in").getDisplayCountry(), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, toolbar.size());
    }

    /**
     * Returns the position of the first node whose host equals the given one; an unlisted host
     * throws AssertionError naming it, so no click ever goes to an invalid position.
     */
    private static int indexOf(String host) {
        for (int i = 0; i < PromoManager.currentNodes.size(); i++) {
            ServerInfo node = PromoManager.currentNodes.get(i);
            if (node.host.equals(host)) {
                return i;
            }
        }
        throw new AssertionError(host + " not listed");
    }
}
