package com.velvovia.vpn.testing;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The analytics SDK as the app sees it, for every test (robolectric.properties): records the value
 * of each event that carries one.
 */
@Implements(MobclickAgent.class)
public class EventValues {
    /**
     * Shared by all tests in the process and never cleared here; a repeated event keeps only its
     * latest value.
     */
    public static final Map<String, Integer> values = new HashMap<>();

    @Implementation
    protected static void onEventValue(Context context, String event, Map<String, String> params, int value) {
        values.put(event, value);
    }
}
