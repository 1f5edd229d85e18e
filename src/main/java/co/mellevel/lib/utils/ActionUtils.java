/*
 * Supplies the broadcast action sent when the server list changes.
 */
package co.mellevel.lib.utils;

public class ActionUtils {
    public static String getServerListChangedAction() {
        return "co.mellevel.lib.SERVER_LIST_CHANGED";
    }
}
