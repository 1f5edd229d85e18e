/*
 * Gathers network diagnostics into one JSON report and posts it once to a configured URL.
 * resolveDomain, checkDomainLatency and testServerPorts run on a shared pool of ten threads and
 * add their results as they finish; collectServerStats runs on the caller's thread. start launches
 * six download probes, and the first to start triggers a timer that samples the device's total
 * received bytes every 500 ms. After 20 samples the timer stops the probes, stores the measured
 * speed and uploads. The public flags and domainAddress are read only at upload time, and results
 * added after the upload are not sent.
 */
package com.velvovia.vpn.diagnose;

import android.content.Context;
import android.net.TrafficStats;
import android.text.TextUtils;

import co.mellevel.lib.net.ApiClient;
import co.mellevel.lib.net.PingTester;
import co.mellevel.lib.server.ServerEntry;
import co.mellevel.lib.server.ServerInfo;
import co.mellevel.lib.server.ServerPortEntry;
import co.mellevel.lib.utils.AccountUtils;
import co.mellevel.lib.utils.VpnState;

import com.velvovia.vpn.util.AppUtils;

import java.net.InetAddress;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Diagnoser {
    private Context context;

    /**
     * Received-byte count at the previous sample, set by start and updated on each sample.
     */
    private long lastRxBytes;

    private List<SpeedTestTask> probes;

    /**
     * Time of the previous sample in milliseconds; paired with lastRxBytes to get each interval.
     */
    private long lastSampleTime;

    public boolean vpnServiceAvailable = true;
    public boolean apiServerAvailable = true;
    public boolean normalServerAvailable = true;
    public boolean allowVpnAuth = false;
    /**
     * Stays "unknown" until resolveDomain succeeds, and is set back to it when a lookup fails.
     */
    public String domainAddress = "unknown";

    private ServerInfo portTestServer;

    private JSONObject reportJson;

    /**
     * Makes upload a one-time action for this instance; nothing resets it.
     */
    private boolean uploaded;

    public SpeedTestListener listener;

    /**
     * Makes sure only one sampler is scheduled per start; start clears it.
     */
    private AtomicBoolean sampling;

    /**
     * Counts samples toward the limit of 20 that ends the speed test.
     */
    private int sampleCount = 0;

    private Timer timer;

    /**
     * Bytes-per-second values, one per sample, passed to SpeedStats.compute.
     */
    private List<Float> speedSamples;

    public Diagnoser(Context context) {
        this.context = context;
        portTestServer = new ServerInfo();
        probes = new ArrayList<>();
        sampling = new AtomicBoolean();
        speedSamples = new ArrayList<>();
        reportJson = new JSONObject();
    }

    public void resolveDomain() {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // getByName returns a single address; its text form is stored, and any
                    // failure, including a missing config value, gives "unknown".
                    InetAddress address = InetAddress.getByName(AppUtils.getConfigString(context, "diagnose_dns_host"));
                    domainAddress = address.getHostAddress();
                } catch (Exception e) {
                    domainAddress = "unknown";
                }
            }
        });
    }

    public void checkDomainLatency() {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    List<DomainLatency> latencies = new DomainLatencyChecker().check();
                    JSONArray latencyArray = new JSONArray();
                    for (DomainLatency item : latencies) {
                        JSONObject object = new JSONObject();
                        object.put("domain", item.domain);
                        object.put("latency", item.latency);
                        object.put("packet_loss", item.packetLoss);
                        latencyArray.put(object);
                    }
                    // The "umeng" key is added only when at least one domain was measured; an
                    // exception drops the whole section.
                    if (latencyArray.length() != 0) {
                        putReport("umeng", latencyArray);
                    }
                } catch (Exception e) {
                    //ignore
                }

            }
        });

    }

    public void testServerPorts() {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {

                portTestServer.host = AppUtils.getConfigString(context, "diagnose_server_host");
                List<ServerEntry> entries = new ArrayList<>();

                // Each port becomes its own entry for the same entry host, giving three TCP
                // entries and six UDP entries.
                int[] tcpPorts = new int[]{66, 31195, 61198};
                int[] udpPorts = new int[]{21, 25, 109, 2153, 21194, 51196};

                for (int p : tcpPorts) {
                    entries.add(new ServerPortEntry("SERVER_KEY_PLACEHOLDER", 1380, AppUtils.getConfigString(context, "diagnose_entry_host"), "tcp", p));
                }
                for (int p : udpPorts) {
                    entries.add(new ServerPortEntry("SERVER_KEY_PLACEHOLDER", 1380, AppUtils.getConfigString(context, "diagnose_entry_host"), "udp", p));
                }
                portTestServer.addEntries(entries);
                PingTester pingTester = new PingTester();
                pingTester.setServer(portTestServer);
                pingTester.runTest();

                try {
                    JSONArray tcpArray = new JSONArray();
                    JSONArray udpArray = new JSONArray();
                    // Each entry's success and delay are read back right after runTest returns.
                    for (ServerEntry entry : portTestServer.getEntries()) {
                        JSONObject object = new JSONObject();
                        object.put("port", entry.port);
                        object.put("success", entry.success);
                        object.put("delay", entry.delay);
                        // Any protocol text containing "tcp" goes to the TCP list; everything else
                        // is counted as UDP.
                        if (entry.protocol.contains("tcp")) {
                            tcpArray.put(object);
                        } else {
                            udpArray.put(object);
                        }
                    }

                    JSONObject portObject = new JSONObject();
                    portObject.put("test_tcp_port", tcpArray);
                    portObject.put("test_udp_port", udpArray);

                    putReport("test_server", portObject);
                } catch (Exception e) {
                    //ignore
                }
            }
        });

    }

    /**
     * Servers with a delay of exactly 0 or an empty host go in neither list. This runs on the
     * caller's thread and reads VpnState.allServers directly.
     */
    public void collectServerStats() {
        try {
            List<ServerInfo> serverInfos = VpnState.allServers;
            JSONArray success = new JSONArray();
            JSONArray error = new JSONArray();
            for (ServerInfo info : serverInfos) {
                if (info.delay > 0 && !TextUtils.isEmpty(info.host)) {
                    JSONObject object = new JSONObject();
                    object.put("host", info.host);
                    object.put("is_vip_server", info.vip);
                    success.put(object);
                } else if (info.delay < 0 && !TextUtils.isEmpty(info.host)) {
                    JSONObject object = new JSONObject();
                    object.put("host", info.host);
                    object.put("is_vip_server", info.vip);
                    error.put(object);
                }
            }
            if (success.length() > 0) {
                putReport("normal_server_success", success);
            }
            if (error.length() > 0) {
                putReport("normal_server_error", error);
            }
        } catch (Exception e) {
            //ignore
        }
    }
    
    /**
     * The timer is created before any probe is queued, because a probe's onStart calls
     * startSampling, which schedules on that timer.
     */
    public void start(SpeedTestListener listener) {
        this.listener = listener;

        timer = new Timer();
        // Cleared so this run's first probe can schedule a new sampler.
        sampling.set(false);

        //start speed test
        for (int i = 0; i < 6; i++) {
            SpeedTestTask downloadTask = new SpeedTestTask(new SpeedTestListener() {
                @Override
                public void onStart() {
                    startSampling();
                }

                @Override
                public void onProgress(float averageSpeed) {
                }

                @Override
                public void onSpeed(float progress, float speed) {
                }

                @Override
                public void onFinish() {
                    try {
                        if (Diagnoser.this.listener != null) {
                            Diagnoser.this.listener.onFinish();
                        }
                        // Any probe that finishes writes "error" under vpn_speed; the sampler's
                        // final value replaces it only if it is written later.
                        putReport("vpn_speed", "error");
                    } catch (Exception e) {
                        // ignore
                    }
                }
            });
            probes.add(downloadTask);
            TaskExecutor.getInstance().execute(downloadTask);
        }


        // The baseline is taken after the probes are queued, and the first sample measures from
        // this point.
        lastSampleTime = System.currentTimeMillis();
        lastRxBytes = TrafficStats.getTotalRxBytes();
    }

    /**
     * The timer may be null, for example when start was never called. Cancelling the probes
     * happens on a pool thread, so this returns before they stop.
     */
    public void stopProbes() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        timer = null;

        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                for (SpeedTestTask task : probes) {
                    task.cancel();
                }
            }
        });

    }

    /**
     * Called from the sampler on the timer's own thread. Cancelling from inside a task lets the
     * current run finish and stops any later runs.
     */
    protected void finish() {
        timer.cancel();
        timer.purge();

        stopProbes();
    }

    /**
     * Only the first probe to start schedules the sampler.
     */
    public void startSampling() {
        if (sampling.compareAndSet(false, true)) {
            // The first run comes after 500 ms and then every 500 ms, so 20 samples take roughly
            // ten seconds.
            timer.schedule(new SamplingTask(), 500, 500);
        }
    }


    /**
     * Only the first call does anything. The summary fields are added and the report is posted
     * while holding the report lock, so no putReport can interleave with the post.
     */
    public void upload() {
        if (uploaded) {
            return;
        }
        uploaded = true;

        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                synchronized (reportJson) {
                    try {
                        reportJson.put("domain_parse", domainAddress);
                        reportJson.put("is_vpn_service_available", vpnServiceAvailable);
                        reportJson.put("is_api_server_available", apiServerAvailable);
                        reportJson.put("is_normal_server_available", normalServerAvailable);
                        reportJson.put("is_allow_vpn_auth", allowVpnAuth);
                        reportJson.put("version", AppUtils.getVersionName(context));
                        reportJson.put("country", AppUtils.getCountry(context));
                        reportJson.put("email", AccountUtils.getEmail(context));
                        reportJson.put("is_vip_user", VpnState.isVip());
                        reportJson.put("app_name", context.getPackageName());
                        ApiClient.getInstance().postJson(AppUtils.getConfigString(context, "diagnose_report_url"), reportJson);
                    } catch (Exception e) {
                        //ignore
                    }
                }
            }
        });
    }

    /**
     * The report is written from the pool's threads, so one writer at a time.
     */
    private void putReport(String key, Object value) throws JSONException {
        synchronized (reportJson) {
            reportJson.put(key, value);
        }
    }

    /**
     * The unit is always kB/s with 1000 bytes per kB. Example: 153,600 B/s gives 153.6, and the
     * "#0" pattern rounds that to "154". Zero or negative gives "0".
     */
    private Map<String, String> formatSpeed(int bytesPerSecond) {
        DecimalFormat floatNumberFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
        floatNumberFormat.applyPattern("#0");

        Map<String, String> result = new HashMap<>();
        if (bytesPerSecond <= 0) {
            result.put("data", "0");
            result.put("unit", "kB/s");
        } else {
            result.put("data", floatNumberFormat.format(bytesPerSecond / 1000.0));
            result.put("unit", "kB/s");
        }
        return result;
    }

    /**
     * One lazily created pool shared by every Diagnoser. It has ten threads and an unbounded
     * queue, so extra tasks wait instead of being rejected.
     */
    private static class TaskExecutor {
        private final ExecutorService executor;

        private static TaskExecutor instance;

        public static synchronized TaskExecutor getInstance() {
            if (instance == null) {
                instance = new TaskExecutor();
            }
            return instance;
        }

        private TaskExecutor() {
            executor = new ThreadPoolExecutor(10, 10, 30000L, TimeUnit.MICROSECONDS,
                    new LinkedBlockingQueue<Runnable>());
        }

        public void execute(Runnable runnable) {
            executor.execute(runnable);
        }
    }

    class SamplingTask extends TimerTask {
        @Override
        public void run() {
            sampleCount++;

            long rxBytes = TrafficStats.getTotalRxBytes();
            long mills = System.currentTimeMillis() - lastSampleTime;
            // Two samples in the same millisecond would divide by zero, so the nominal 500 ms
            // interval is used instead.
            if (mills == 0) {
                mills = 500;
            }
            // Worked example: 250,000 new bytes over 500 ms gives 1000 * 250000 / 500 = 500,000
            // B/s. The long division drops fractions before the value becomes a float.
            float speed = 1000L * (rxBytes - lastRxBytes) / mills;

            lastRxBytes = rxBytes;
            lastSampleTime = System.currentTimeMillis();

            speedSamples.add(speed);
            if (listener != null) {
                // Progress is the fraction of the 20 samples done; the 5th sample reports 0.25 and
                // the 20th reports 1.0.
                listener.onSpeed(sampleCount / 20f, speed);
            }

            // On the 20th sample, vpn_speed is stored before upload is called, so the speed is in
            // the posted report. The cast to int drops the fraction of the computed speed before
            // formatting.
            if (sampleCount == 20) {
                finish();

                Map<String, String> speedMap = formatSpeed((int) SpeedStats.compute(speedSamples));
                try {
                    putReport("vpn_speed", speedMap.get("data") + " " + speedMap.get("unit"));
                } catch (Exception e) {
                    //ignore
                }

                upload();

                if (listener != null) {
                    listener.onProgress(SpeedStats.compute(speedSamples));
                }
            }
        }
    }
}
