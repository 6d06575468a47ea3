/*
 * Forwards a vibration request of the given duration to the MIDlet's display.
 */
package unnamed;

import ru.lanvetia.race.MIDlet;

public final class Vibration {
    public static final void vibrate(int duration) {
        MIDlet.getDisplay().vibrate(duration);
    }
}
