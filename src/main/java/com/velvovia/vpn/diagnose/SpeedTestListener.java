/*
 * Callback interface through which a speed-test download reports its start, progress, speed and
 * end.
 */
package com.velvovia.vpn.diagnose;

public interface SpeedTestListener {

    void onStart();

    void onProgress(float averageSpeed);

    void onSpeed(float progress, float speed);

    void onFinish();
}
