/*
 * Records a trail as pairs of points, one per segment, and draws it as two polylines. Each
 * addSegment call appends its start point to the left edge and its end point to the right edge,
 * and widens a bounding box. draw uses that box to skip the whole trail when it lies outside the
 * view. It then joins consecutive points of each edge with black lines. clear empties both edges
 * and resets the box.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Trail {
    private short minX;
    private short minY;

    private short maxX;
    private short maxY;

    public Rect view;

    private Vector leftEdge;
    private Vector rightEdge;

    public Trail(Rect viewArea) {
        Log.info("Init trace..");

        // The minimums start at Short.MAX_VALUE so the first segment sets them. The maximums are
        // then reset to 0, so the first segment also raises them.
        this.maxY = this.maxX = this.minY = this.minX = Short.MAX_VALUE;

        this.maxY = this.maxX = 0;
        this.view = viewArea;

        this.leftEdge = new Vector();
        this.rightEdge = new Vector();

        Log.info("Trace: Ok");
    }

    /**
     * The box is shifted by the same offset as the points and compared with the view's edges. A
     * trail entirely to the right, below, left or above the view is not drawn.
     */
    public final void draw(Graphics g, short offsetX, short offsetY) {
        // check bounds
        if (this.minX - offsetX > this.view.right) {
            return;
        }

        if (this.minY - offsetY > this.view.bottom) {
            return;
        }

        if (this.maxX - offsetX < this.view.x) {
            return;
        }

        if (this.maxY - offsetY < this.view.y) {
            return;
        }

        // draw
        g.setColor(0);

        Enumeration enumeration = null;

        // draw left
        if ((enumeration = this.leftEdge.elements()) == null) {
            return;
        }

        // Each edge is drawn as a chain: point n joins point n+1, so k recorded points give k-1
        // lines.
        ShortPoint prevPoint = (ShortPoint) enumeration.nextElement();

        while (enumeration.hasMoreElements()) {
            ShortPoint nextPoint = (ShortPoint) enumeration.nextElement();

            g.drawLine(prevPoint.x - offsetX, prevPoint.y - offsetY,
                    nextPoint.x - offsetX, nextPoint.y - offsetY);

            prevPoint = nextPoint;
        }

        // draw right
        if ((enumeration = this.rightEdge.elements()) == null) {
            return;
        }

        prevPoint = (ShortPoint) enumeration.nextElement();

        while (enumeration.hasMoreElements()) {
            ShortPoint nextPoint = (ShortPoint) enumeration.nextElement();

            g.drawLine(prevPoint.x - offsetX, prevPoint.y - offsetY,
                    nextPoint.x - offsetX, nextPoint.y - offsetY);

            prevPoint = nextPoint;
        }
    }

    /**
     * Ordering each pair makes the box update independent of the segment's direction. For example,
     * a segment from (50,10) to (20,30) contributes x 20 to 50 and y 10 to 30.
     */
    public final void addSegment(short startingPointX, short startingPointY,
                                 short endingPointX, short endingPointY) {
        // save edge
        short actualMinX = startingPointX;
        short actualMaxX = endingPointX;

        if (startingPointX < endingPointX) {
            actualMinX = startingPointX;
            actualMaxX = endingPointX;
        } else {
            actualMinX = endingPointX;
            actualMaxX = startingPointX;
        }

        short actualMinY = startingPointY;
        short actualMaxY = endingPointY;

        if (startingPointY < endingPointY) {
            actualMinY = startingPointY;
            actualMaxY = endingPointY;
        } else {
            actualMinY = endingPointY;
            actualMaxY = startingPointY;
        }

        if (actualMinX < this.minX) {
            this.minX = actualMinX;
        }

        if (actualMaxX > this.maxX) {
            this.maxX = actualMaxX;
        }

        if (actualMinY < this.minY) {
            this.minY = actualMinY;
        }

        if (actualMaxY > this.maxY) {
            this.maxY = actualMaxY;
        }

        // Both edges gain exactly one point per call, so they always have the same length.
        this.leftEdge.addElement(
                new ShortPoint(startingPointX, startingPointY));

        this.rightEdge.addElement(
                new ShortPoint(endingPointX, endingPointY));
    }

    public final void clear() {
        this.rightEdge.removeAllElements();
        this.leftEdge.removeAllElements();

        this.maxY = this.maxX = this.minY = this.minX = Short.MAX_VALUE;

        this.maxY = this.maxX = 0;
    }

    /**
     * Equals the number of addSegment calls since the last clear.
     */
    public final int getSegmentCount() {
        return this.leftEdge.size();
    }
}
