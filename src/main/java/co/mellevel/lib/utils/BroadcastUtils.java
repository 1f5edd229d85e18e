/*
 * Step broadcasts use the activate action itself, so one receiver gets both.
 */
package co.mellevel.lib.utils;

public class BroadcastUtils {
    public static String getStepAction() {
        return BroadcastActions.getActivateAction();
    }
}
