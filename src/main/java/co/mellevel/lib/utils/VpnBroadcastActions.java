/*
 * Aliases for the status and traffic actions of BroadcastActions, so both names send the same
 * broadcasts.
 */
package co.mellevel.lib.utils;

public class VpnBroadcastActions {
    public static String getStatusAction() {
        return BroadcastActions.getStatusAction();
    }

    public static String getSpeedAction() {
        return BroadcastActions.getTrafficAction();
    }
}
