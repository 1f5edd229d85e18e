package com.velvovia.vpn.diagnose;

import java.util.List;

public class SpeedStats {

    /**
     * The mean of the samples, 0 for none.
     */
    public static float compute(List<Float> samples) {
        // Without this an empty list would divide 0 by 0 and return NaN.
        if (samples.isEmpty()) {
            return 0;
        }
        float sum = 0;
        for (float sample : samples) {
            sum += sample;
        }
        return sum / samples.size();
    }
}
