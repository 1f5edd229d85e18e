package com.velvovia.vpn.diagnose;

/**
 * Public fields, filled by DomainLatencyChecker.
 */
public class DomainLatency {
    /**
     * The name as written in the setting, without surrounding spaces.
     */
    public String domain;
    /** Average round trip of the answered probes, in ms; -1 when none answered. */
    public long latency;
    /** Percentage of probes without an answer. */
    public int packetLoss;
}
