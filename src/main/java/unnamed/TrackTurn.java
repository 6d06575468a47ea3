/*
 * Draws and hit-tests a curved track piece: an annular sector around (centerX, centerY) between
 * innerRadius and outerRadius, spanning sweepAngle degrees from startAngle. load reads its six
 * 16-bit values after the base TrackItem data and precomputes the squared radii and edgeRadius
 * used by draw and containsPoint. draw fills the outer sector, lays curb pieces over it out to the
 * inner radius, covers their inner part with a wider edge arc and outlines the outer rim.
 * containsPoint checks distance first, then angle.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class TrackTurn extends TrackItem {
    private short centerX;
    private short centerY;
    private short innerRadius;
    private short outerRadius = 0;
    private short edgeRadius;
    private int innerRadiusSq;
    private int outerRadiusSq;
    private short screenX;
    private short screenY;
    private short startAngle;
    private short sweepAngle = 0;

    public TrackTurn(Rect boundingRect) {
        super(boundingRect);
        this.startAngle = 0;
        this.innerRadius = 0;
        this.centerY = 0;
        this.centerX = 0;
        this.outerRadiusSq = 0;
        this.innerRadiusSq = 0;
    }

    public final void load(InputStream inputStream) {
        super.load(inputStream);
        try {
            byte[] buffer = new byte[2];
            // Each value is two bytes decoded by ByteCodec.readShort, read in the order centre x,
            // centre y, inner radius, outer radius, start angle, sweep.
            inputStream.read(buffer, 0, 2);
            this.centerX = ByteCodec.readShort(buffer);
            inputStream.read(buffer, 0, 2);
            this.centerY = ByteCodec.readShort(buffer);
            inputStream.read(buffer, 0, 2);
            this.innerRadius = ByteCodec.readShort(buffer);
            inputStream.read(buffer, 0, 2);
            this.outerRadius = ByteCodec.readShort(buffer);
            inputStream.read(buffer, 0, 2);
            this.startAngle = ByteCodec.readShort(buffer);
            inputStream.read(buffer, 0, 2);
            this.sweepAngle = ByteCodec.readShort(buffer);
            // The squares let containsPoint compare distances without a square root; they are
            // computed in int, so even a 32767 radius stays in range.
            this.edgeRadius = (short) (this.innerRadius - 4);
            this.innerRadiusSq = this.innerRadius * this.innerRadius;
            this.outerRadiusSq = this.outerRadius * this.outerRadius;
        } catch (Exception ex) {
            Log.error("TrackTurn: Error loading turn!");
        }
    }

    public final void draw(Graphics canvas, short offsetX, short offsetY) {
        this.screenX = (short) (this.centerX - offsetX);
        this.screenY = (short) (this.centerY - offsetY);

        // Draw track-face base arc
        canvas.setColor(6316125);
        // Arc bounding boxes start at centre minus radius and span the diameter, radius << 1.
        canvas.fillArc(
            this.screenX - this.outerRadius,
            this.screenY - this.outerRadius,
            this.outerRadius << 1,
            this.outerRadius << 1,
            this.startAngle,
            this.sweepAngle
        );

        int colorFlag = 0;
        short stepAngle = 40;
        short currentAngle = this.startAngle;
        // Curbs are 40° pieces. A sweep under 40° gets a single piece, and no sweep none.
        if (40 > this.sweepAngle) {
            stepAngle = this.sweepAngle;
        }

        // Alternating red and white curb segments
        while (stepAngle > 0 && currentAngle + stepAngle <= this.startAngle + this.sweepAngle) {
            if (colorFlag != 0) {
                canvas.setColor(16711680);
            } else {
                canvas.setColor(16777215);
            }

            canvas.fillArc(
                this.screenX - this.innerRadius,
                this.screenY - this.innerRadius,
                this.innerRadius << 1,
                this.innerRadius << 1,
                currentAngle,
                stepAngle
            );

            currentAngle += stepAngle;
            colorFlag = colorFlag == 0 ? 1 : 0;
        }

        if (currentAngle < this.startAngle + this.sweepAngle) {
            if (colorFlag != 0) {
                canvas.setColor(16711680);
            } else {
                canvas.setColor(16777215);
            }

            canvas.fillArc(
                this.screenX - this.innerRadius,
                this.screenY - this.innerRadius,
                this.innerRadius << 1,
                this.innerRadius << 1,
                currentAngle,
                this.startAngle + this.sweepAngle - currentAngle
            );
        }

        // Draw inner hole edge arc
        canvas.setColor(5933592);
        // Drawn after the curbs and 10 degrees wider on each side, this arc hides everything
        // inside edgeRadius, leaving the curbs as a 4-unit band.
        canvas.fillArc(
            this.screenX - this.edgeRadius,
            this.screenY - this.edgeRadius,
            this.edgeRadius << 1,
            this.edgeRadius << 1,
            this.startAngle - 10,
            this.sweepAngle + 20
        );

        // Outer outline arc
        canvas.setColor(10461087);
        canvas.drawArc(
            this.screenX - this.outerRadius,
            this.screenY - this.outerRadius,
            this.outerRadius * 2,
            this.outerRadius * 2,
            this.startAngle,
            this.sweepAngle
        );
    }

    /**
     * Draws the same sector shape at any position with caller-chosen radii, using the stored
     * angles but no curbs.
     */
    public final void drawMarker(Graphics canvas, short targetX, short targetY,
                                  short outerRadius, short edgeRadius) {
        canvas.setColor(6316125);
        canvas.fillArc(
            targetX - outerRadius,
            targetY - outerRadius,
            outerRadius << 1,
            outerRadius << 1,
            this.startAngle,
            this.sweepAngle
        );

        canvas.setColor(8355584);
        canvas.fillArc(
            targetX - edgeRadius,
            targetY - edgeRadius,
            edgeRadius << 1,
            edgeRadius << 1,
            this.startAngle - 10,
            this.sweepAngle + 20
        );

        canvas.setColor(10461087);
        canvas.drawArc(
            targetX - outerRadius,
            targetY - outerRadius,
            outerRadius << 1,
            outerRadius << 1,
            this.startAngle,
            this.sweepAngle
        );
    }

    public final boolean containsPoint(short x, short y) {
        int distSq;
        if (((distSq = (this.centerX - x) * (this.centerX - x)
            + (this.centerY - y) * (this.centerY - y)) > this.innerRadiusSq)
            && distSq < this.outerRadiusSq) {
            // Only the vertical ratio (centerY - y) / distance is passed, which cannot tell left
            // from right, so points left of the centre are mirrored below.
            int angle = Fixed.atan2(
                Fixed.div(
                    Fixed.fromInt(this.centerY - y),
                    Fixed.sqrt(Fixed.fromInt(distSq))
                )
            );
            // Example: a left-side angle of 30 becomes 150, and -30 becomes -150, which the next
            // step turns into 210.
            if (x < this.centerX) {
                if (angle > 0) {
                    angle = 180 - angle;
                } else {
                    angle = -180 - angle;
                }
            }
            if (angle < 0) {
                angle += 360;
            }
            // Example: start 300 and sweep 90 give 390 % 360 = 30. Start exceeds end, so a hit
            // must not fall between 30 and 300.
            int endAngle = (this.startAngle + this.sweepAngle) % 360;
            boolean withinWrap;
            // A full 360 sweep gives endAngle equal to startAngle, which takes the else branch and
            // accepts every angle.
            if (this.startAngle < endAngle) {
                withinWrap = angle >= this.startAngle && angle <= endAngle;
            } else {
                withinWrap = !(angle > endAngle && angle < this.startAngle);
            }
            return withinWrap;
        }
        return false;
    }
}
