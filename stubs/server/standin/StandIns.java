// Stand-in for the servers the app reaches over the network: starts the backend API stand-in
// (ApiStandIn, HTTP on 127.0.0.1:18080) and the VPN servers' endpoint stand-in (VpnEndpointStandIn,
// TCP and UDP on 127.0.0.1), both from the data file servers.json.
package standin;

import java.io.File;
import java.net.BindException;
import java.nio.file.Files;

import org.json.JSONObject;

public final class StandIns {
    private static boolean started;

    private StandIns() {
    }

    /**
     * Idempotent. A port already bound means another copy of the stand-ins runs in this process
     * (another test sandbox's class loader): that copy serves, and tests read its state over HTTP.
     */
    public static synchronized void startAll() {
        if (started) {
            return;
        }
        final Exception[] failure = new Exception[1];
        // Started from a daemon thread, so that the servers' own threads are daemons too.
        Thread starter = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile().toPath()), "UTF-8"));
                    ApiStandIn.start(data);
                    VpnEndpointStandIn.start(data);
                } catch (BindException e) {
                    // served by the other copy
                } catch (Exception e) {
                    failure[0] = e;
                }
            }
        });
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        if (failure[0] != null) {
            throw new IllegalStateException("Stand-ins failed to start", failure[0]);
        }
        started = true;
    }

    static File dataFile() {
        return new File(System.getProperty("standin.data", "stubs/server/standin/servers.json"));
    }

    public static void main(String[] args) throws InterruptedException {
        startAll();
        System.out.println("API stand-in on http://127.0.0.1:" + ApiStandIn.PORT + ", VPN endpoint stand-in on 127.0.0.1");
        Thread.sleep(Long.MAX_VALUE);
    }
}
