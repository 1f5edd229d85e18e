/*
 * Maps the library's numeric error codes to short English messages for the user; a code with no
 * case gets a generic message that ends with the number itself.
 */
package co.mellevel.lib;

public class ErrorCodes {
    public static String getMessage(int code) {
        switch (code) {
            case 1:
                return "No traffic left on this account";
            case 2:
                return "No server available";
            case 3:
                return "Could not start the VPN";
            case 4:
                return "VPN is not supported on this device";
            case 5:
                return "VPN permission was not granted";
            default:
                return "Unknown error " + code;
        }
    }
}
