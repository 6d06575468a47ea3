/*
 * Describes one road segment of a track as a quadrilateral. After the TrackItem data, the stream
 * holds four vertices, four edge-line equations and one dividing line. draw fills the quad as two
 * triangles offset by the view origin, and contains tests a point against the edges. When side
 * checking is on, contains also records in the static lastSide which half of the segment the point
 * is in.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class TrackRoad extends TrackItem
{

    public TrackRoad(Rect r)
    {
        super(r);
        vertexX = new short[4];
        vertexY = new short[4];
        planeA = new int[4];
        planeB = new int[4];
        planeC = new int[4];
        for(short i = 0; i < 4; i++)
        {
            vertexY[i] = vertexX[i] = 0;
            planeA[i] = planeB[i] = planeC[i] = 0;
        }

        positiveSide = negativeSide = 0;
        normalX = normalY = normalD = 0;
        sideCheckEnabled = true;
    }

    /**
     * The layout after the TrackItem data is 4 pairs of shorts (16 bytes), 4 triples of ints (48
     * bytes), 2 shorts and 3 ints, so 84 bytes in all. The order must not change.
     */
    public final void load(InputStream is)
    {
        super.load(is);
        try
        {
            // Four bytes is enough for the largest field, and short reads use only the first two.
            byte data[] = new byte[4];
            for(int i = 0; i < 4; i++)
            {
                is.read(data, 0, 2);
                vertexX[i] = ByteCodec.readShort(data);
                is.read(data, 0, 2);
                vertexY[i] = ByteCodec.readShort(data);
            }

            for(int i = 0; i < 4; i++)
            {
                is.read(data, 0, 4);
                planeA[i] = ByteCodec.readInt(data);
                is.read(data, 0, 4);
                planeB[i] = ByteCodec.readInt(data);
                is.read(data, 0, 4);
                planeC[i] = ByteCodec.readInt(data);
            }

            is.read(data, 0, 2);
            positiveSide = ByteCodec.readShort(data);
            is.read(data, 0, 2);
            negativeSide = ByteCodec.readShort(data);
            is.read(data, 0, 4);
            normalX = ByteCodec.readInt(data);
            is.read(data, 0, 4);
            normalY = ByteCodec.readInt(data);
            is.read(data, 0, 4);
            normalD = ByteCodec.readInt(data);
        }
        catch(Exception ex)
        {
            Log.error("TrackRoad: Error loading road!");
        }
    }

    /**
     * ix and iy are subtracted from every vertex, so they give the world position drawn at the
     * screen origin. The quad is split along the diagonal from vertex 0 to vertex 2.
     */
    public final void draw(Graphics g, short ix, short iy)
    {
        g.setColor(0x60605D);
        g.fillTriangle(vertexX[0] - ix, vertexY[0] - iy, vertexX[1] - ix, vertexY[1] - iy,
                       vertexX[2] - ix, vertexY[2] - iy);
        g.fillTriangle(vertexX[0] - ix, vertexY[0] - iy, vertexX[2] - ix, vertexY[2] - iy,
                       vertexX[3] - ix, vertexY[3] - iy);
        g.setColor(0x9F9F9F);
        // Only edges 0-1 and 2-3 get the lighter border line.
        g.drawLine(vertexX[0] - ix, vertexY[0] - iy, vertexX[1] - ix, vertexY[1] - iy);
        g.drawLine(vertexX[2] - ix, vertexY[2] - iy, vertexX[3] - ix, vertexY[3] - iy);
    }

    public final boolean contains(short x, short y)
    {
        // inside only if the point is on the non-negative side of all four edge lines
        for(short i = 0; i < 4; i++)
        {
            // Example: with A = 1, B = 0 and C = -10, the point x = 5 gives -5, which is negative,
            // so the point is outside.
            if(x * planeA[i] + y * planeB[i] + planeC[i] < 0)
                return false;
        }

        if(sideCheckEnabled)
        {
            // lastSide is static, so it holds the result from the last road that contained a point
            // with side checking enabled.
            if(x * normalX + y * normalY + normalD > 0)
                lastSide = positiveSide;
            else
                lastSide = negativeSide;
        }
        return true;
    }

    /**
     * -1 until a contains call with side checking enabled sets it.
     */
    public static short lastSide = -1;
    private short vertexX[];
    private short vertexY[];
    private int planeA[];
    private int planeB[];
    private int planeC[];
    private short positiveSide;
    private short negativeSide;
    private int normalX;
    private int normalY;
    private int normalD;
    public boolean sideCheckEnabled;
}
