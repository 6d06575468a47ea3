/*
 * Reads a finish line from a stream: two endpoints, a line equation and a bounding box derived
 * from the endpoints. It then draws the segment, tells which side of the line a point is on, and
 * tests rectangles against the box. Until load runs, the box is inverted, so overlaps returns
 * false for any rectangle whose maxBoundsX is below 32767.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
* Loads line coordinates
* and direction from bin file.
*/
public final class FinishLine extends TrackItem
{
	private short[] lineX = new short[2];
	private short[] lineY = new short[2];

	private int dirX;
	private int dirY;
	private int offset = 0;
	
	/**
	* Bounding box.
	*/
	public short minX;
	public short minY;
	public short maxX;
	public short maxY;
	
	public FinishLine(Rect clip)
	{
		super(clip);
		
		dirY = 0;
		dirX = 0;

		for (int i = 0; i < 2; i++)
		{
			lineY[i] = 0;
			lineX[i] = 0;
		}
		
		// Min values start at the largest short and max values at zero, which leaves the box
		// empty.
		minY = 32767;
		minX = 32767;
		maxY = 0;
		maxX = 0;
	}
	
	public final void load(InputStream stream)
	{
		// The base record comes first in the stream, so it must be consumed before the finish
		// fields are read.
		super.load(stream);
		
		try
		{
			byte[] b4 = new byte[4];
			
			// Read values.
			for (int i = 0; i < 2; i++)
			{
				// Each endpoint is stored as an x then a y little-endian short, followed by dirX,
				// dirY and offset as little-endian ints.
				stream.read(b4, 0, 2);
				lineX[i] = ByteCodec.readShort(b4);

				stream.read(b4, 0, 2);
				lineY[i] = ByteCodec.readShort(b4);
			}

			// Direction
			stream.read(b4, 0, 4);
			dirX = ByteCodec.readInt(b4);
			stream.read(b4, 0, 4);
			dirY = ByteCodec.readInt(b4);

			// Offset			
			stream.read(b4, 0, 4);
			offset = ByteCodec.readInt(b4);
			
			// Update bounding box
			if (lineX[0] < lineX[1])
			{
				minX = lineX[0];
				maxX = lineX[1];
			}
			else
			{
				minX = lineX[1];
				maxX = lineX[0];
			}

			if (lineY[0] < lineY[1])
			{
				minY = lineY[0];
				maxY = lineY[1];
			}
			else
			{
				minY = lineY[1];
				maxY = lineY[0];
			}		
		}
		catch (Exception e1)
		{Log.error("TrackFinish: Error loading finish!");}
	}

	/**
	* Draws line on the screen.
	*/
	public final void draw(Graphics g, short offsetX, short offsetY)
	{
		g.setColor(0xFFFFFF);
		g.drawLine(lineX[0] - offsetX, lineY[0] - offsetY, lineX[1] - offsetX, lineY[1] - offsetY);
	}
	
	/**
	* Whether the point lies on the negative side of the line.
	*/
	public final boolean isOnFarSide(short x, short y)
	{
		// Uses the sign of the line equation. For example, with dirX = 1, dirY = 0 and offset =
		// -100, x = 50 gives -50 and returns true, while x = 150 gives 50 and returns false; a
		// point exactly on the line counts as the near side.
		if (x * dirX + y * dirY + offset < 0)
		{return true;}
		
		return false;
	}
	
	/**
	* Check if a rectangle overlaps the bounding box
	*/
	public final boolean overlaps(short minBoundsX, short minBoundsY, short maxBoundsX, short maxBoundsY)
	{
		// Rejects on any separating axis. The comparisons are strict, so rectangles that only
		// touch an edge of the box still count as overlapping.
		if (minX > maxBoundsX)
		{return false;}
		
		if (maxX < minBoundsX)
		{return false;}
		
		if (minY > maxBoundsY)
		{return false;}
		
		if (maxY < minBoundsY)
		{return false;}
				
		return true;
	}
}
