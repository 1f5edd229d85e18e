/*
 * Holds a byte and a second allowance; the constructor keeps -1 and any non-negative value but
 * turns anything below -1 into 0, so -5 becomes 0.
 */
package com.velvovia.vpn.config;

public class BonusInfo {
    public long bonusBytes;
    public long bonusSeconds;

    public BonusInfo(long bytes, long seconds) {
        if (seconds < -1) {
            seconds = 0;
        }
        if (bytes < -1) {
            bytes = 0;
        }

        this.bonusBytes = bytes;//bytes
        this.bonusSeconds = seconds;//seconds

    }

    @Override
    public String toString() {
        return "VpnBonus{" +
                "bonusBytes=" + bonusBytes +
                ", bonusSeconds=" + bonusSeconds +
                '}';
    }
}
