/*
 * Passes a link to MIDlet.platformRequest and turns the outcome into an int code; isSupported
 * always reports true.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class PlatformUtil {
    /**
     * Returns 1 when the platform needs the MIDlet to exit before handling the request, 0 when it
     * does not, and 3 when the call throws.
     */
    public static final int openUrl(MIDlet midlet, String link) {
        try {
            if (midlet.platformRequest(link)) {
                return 1;
            } else {
                return 0;
            }
        } catch (Exception ex) {
            return 3;
        }
    }

    public static final boolean isSupported() {
        return true;
    }
}
