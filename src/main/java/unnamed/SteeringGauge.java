/*
 * Draws a small square steering gauge in the bottom-right corner of the view and delegates the
 * marker inside it to the current TrackTurn. The constructor works out the layout once from the
 * view rectangle. It keeps that layout in static fields, so every instance shares the geometry of
 * the last one built.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SteeringGauge {
    private static Rect view;

    private static short size;

    private static short boxX;
    private static short boxY;

    private static short centerX;
    private static short centerY;

    private static short tickStep;

    private static short radius;

    private static short innerRadius;

    /**
     * For a 240x320 view with halfWidth 120: size 60, box at 179,259, centre 209,289, tickStep 12,
     * radius 28, innerRadius 16.
     */
    public SteeringGauge(Rect viewArea) {
        SteeringGauge.view = viewArea;

        SteeringGauge.size = (short) (SteeringGauge.view.halfWidth >> 1);

        SteeringGauge.boxX = (short) (SteeringGauge.view.width - SteeringGauge.size - 1);
        SteeringGauge.boxY = (short) (SteeringGauge.view.height - SteeringGauge.size - 1);

        SteeringGauge.centerX = (short) (SteeringGauge.boxX + (SteeringGauge.size >> 1));
        SteeringGauge.centerY = (short) (SteeringGauge.boxY + (SteeringGauge.size >> 1));

        // The tick step is a fifth of the box size but never below 1, so innerRadius stays
        // strictly inside radius even on tiny screens.
        SteeringGauge.tickStep = SteeringGauge.size / 5 < 1 ? 1 : (short) (SteeringGauge.size / 5);

        SteeringGauge.radius = (short) ((SteeringGauge.size >> 1) - 2);
        SteeringGauge.innerRadius = (short) (SteeringGauge.radius - SteeringGauge.tickStep);
    }

    /**
     * Returns false and draws nothing when there is no current turn; otherwise it draws the
     * border, then the fill one pixel inside it, then the marker on top.
     */
    public final boolean drawIndicator(Graphics g, TrackTurn currentTurn) {
        if (currentTurn == null) {
            return false;
        }

        // border
        g.setColor(0xFFFF00);
        g.drawRect(SteeringGauge.boxX, SteeringGauge.boxY,
                SteeringGauge.size, SteeringGauge.size);

        // background
        g.setColor(0x7F7F00);
        g.fillRect(SteeringGauge.boxX + 1, SteeringGauge.boxY + 1,
                SteeringGauge.size - 1, SteeringGauge.size - 1);

        // marker
        currentTurn.drawMarker(g, SteeringGauge.centerX, SteeringGauge.centerY,
                SteeringGauge.radius, SteeringGauge.innerRadius);

        return true;
    }
}
