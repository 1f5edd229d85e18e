package com.velvovia.vpn.diagnose;

/**
 * Callbacks from a speed test; implementations may be called off the UI thread.
 */
public interface SpeedTestListener {

    void onStart();

    void onProgress(float percent);

    void onSpeed(float speed, float averageSpeed);

    void onFinish();
}
