package com.velvovia.vpn.diagnose;

import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.util.AppUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Probes each domain of the "latency_domains" setting (comma separated) four times and reports
 * the average round trip and the share of probes lost.
 */
public class DomainLatencyChecker {
    private static final int PROBES = 4;
    private static final int TIMEOUT_MS = 1000;

    /**
     * Blocks during lookups and probes, up to about four seconds per silent domain, so call it off
     * the main thread.
     */
    public List<DomainLatency> check() throws Exception {
        List<DomainLatency> result = new ArrayList<>();
        String domains = AppUtils.getConfigString(AppContext.getInstance(), "latency_domains");
        if (domains == null) {
            return result;
        }
        for (String domain : domains.split(",")) {
            // A name that does not resolve throws out of check, and the later domains get no
            // result.
            InetAddress address = InetAddress.getByName(domain.trim());
            long total = 0;
            int answered = 0;
            for (int i = 0; i < PROBES; i++) {
                long start = System.currentTimeMillis();
                // Timed-out probes add nothing to the total, so they do not raise the average.
                if (address.isReachable(TIMEOUT_MS)) {
                    total += System.currentTimeMillis() - start;
                    answered++;
                }
            }
            DomainLatency latency = new DomainLatency();
            latency.domain = domain.trim();
            // Rounded down: 250 ms over 3 answers gives 83.
            latency.latency = answered == 0 ? -1 : total / answered;
            // With four probes the loss moves in steps of 25, e.g. 3 answered gives 25.
            latency.packetLoss = (PROBES - answered) * 100 / PROBES;
            result.add(latency);
        }
        return result;
    }
}
