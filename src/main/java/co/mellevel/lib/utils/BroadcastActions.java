package co.mellevel.lib.utils;

import android.content.Context;

public class BroadcastActions {
    /**
     * The actions are fixed strings so that the manifest can register receivers for them; nothing
     * depends on the context.
     */
    public static void init(Context context) {
    }

    public static String getActivateAction() {
        // BroadcastUtils.getStepAction also returns this, so step and activation broadcasts share
        // one action.
        return "co.mellevel.lib.ACTIVATE";
    }

    public static String getStatusAction() {
        return "co.mellevel.lib.STATUS";
    }

    public static String getTrafficAction() {
        return "co.mellevel.lib.TRAFFIC";
    }
}
