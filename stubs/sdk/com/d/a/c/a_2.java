// Stand-in for the unidentified event tracker that the code reaches as com.d.a.c.a_2: one
// instance per process with session start a(Context), session end b(Context) and events with or
// without JSON properties; it records nothing and sends nothing.
package com.d.a.c;

import android.content.Context;

import org.json.JSONObject;

public class a_2 {
    private static a_2 instance;

    public static synchronized a_2 a() {
        if (instance == null) {
            instance = new a_2();
        }
        return instance;
    }

    public void a(Context context) {
    }

    public void b(Context context) {
    }

    public void a(Context context, String event) {
    }

    public void a(Context context, String event, JSONObject properties) {
    }
}
