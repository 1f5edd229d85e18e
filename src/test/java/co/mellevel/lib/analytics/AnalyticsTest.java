/*
 * Checks the order in which Analytics.getConfigObject picks a config entry: local over remote over
 * the bundled asset named by the key, with the local entry passed over while no remote config is
 * set. Remote and local configs are static setters, so each step sets both before asking.
 */
package co.mellevel.lib.analytics;

import com.velvovia.vpn.testing.FreshApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AnalyticsTest {

    @Test
    public void configObjectPrefersLocalThenRemoteThenAsset() throws Exception {
        FreshApp.start();
        JSONObject local = new JSONObject("{\"drop_p2p\":{\"from\":\"local\"}}");

        // No remote config yet: even a local entry is passed over for the asset named by the key.
        Analytics.setRemoteConfig(null);
        Analytics.setLocalConfig(local);
        // check_p2p_app comes only from the asset, so its presence shows the local entry was
        // skipped.
        assertTrue(Analytics.getConfigObject("drop_p2p").has("check_p2p_app"));

        Analytics.setRemoteConfig(new JSONObject("{\"drop_p2p\":{\"from\":\"remote\"}}"));
        Analytics.setLocalConfig(null);
        assertEquals("remote", Analytics.getConfigObject("drop_p2p").getString("from"));
        // A key absent from the remote config still falls back to its asset.
        assertTrue(Analytics.getConfigObject("boost_charge").has("notify_loop"));

        Analytics.setLocalConfig(local);
        assertEquals("local", Analytics.getConfigObject("drop_p2p").getString("from"));
        // The dotted key drop_p2p.check is answered by the local drop_p2p entry as well.
        assertEquals("local", Analytics.getConfigObject("drop_p2p.check").getString("from"));
    }
}
