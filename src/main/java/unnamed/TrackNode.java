package unnamed;

import java.io.InputStream;

public final class TrackNode
{	
	public short maxY;
	public short maxX;
	public short minY;
	public short minX;
	public short nodeId;

	public TrackNode[] children;
	public TrackItem[] elements;
	public short[] quadrantIndices;
	
	public TrackNode()
	{
		nodeId = -1;
		children = null;
		elements = null;
		quadrantIndices = null;
		
		maxY = 0;
		maxX = 0;
		minY = 0;
		minX = 0;
	}

	/**
	* Loads one quad tree node from the stream.
	*/
	public final void load(InputStream stream, TrackRoad[] areas, TrackRoad[] roads, TrackTurn[] turns, TrackMark[] marks, TrackSprite[] sprites)
	{					
		// Record layout: id, minX, minY, maxX, maxY and count as little-endian shorts, followed
		// by the count-dependent body.
		try
		{			
			byte[] b4 = new byte[4];
			
			// Unique node ID.
			stream.read(b4, 0, 2);
			nodeId = ByteCodec.readShort(b4);
			
			stream.read(b4, 0, 2);
			minX = ByteCodec.readShort(b4);
			
			// Bounding box.
			stream.read(b4, 0, 2);
			minY = ByteCodec.readShort(b4);
			stream.read(b4, 0, 2);
			maxX = ByteCodec.readShort(b4);
			stream.read(b4, 0, 2);
			maxY = ByteCodec.readShort(b4);
			
			// Read elements or child nodes.
			stream.read(b4, 0, 2);
			short count = ByteCodec.readShort(b4);
			
			// A positive count makes a leaf with count items; zero or negative means an inner node
			// with four child indices.
			if (count > 0)
			{
				elements = new TrackItem[count];
				
				short resourceId;
				byte typeChar;
				
				for (int i = 0; i < count; i++)
				{
					// Read resource link
					stream.read(b4, 0, 1);
					typeChar = ByteCodec.readByte(b4);
					
					stream.read(b4, 0, 2);
					resourceId = ByteCodec.readShort(b4);
				
					// The type byte selects the source array and resourceId indexes it; an unknown
					// type leaves the slot null.
					switch (typeChar)
					{
						case 1:
							elements[i] = roads[resourceId];
							break;
						case 2:
							elements[i] = turns[resourceId];
							break;
						case 4:
							elements[i] = marks[resourceId];
							break;
						case 8:
							elements[i] = areas[resourceId];
							break;
						case 32:
							elements[i] = sprites[resourceId];
							break;
						default:
					}
				}
			}
			else
			{
				// Inner node: read the four child indices.
				quadrantIndices = new short[4];
				for (short i = 0; i < 4; i++)
				{
					stream.read(b4, 0, 2);
					quadrantIndices[i] = ByteCodec.readShort(b4);
				}
			}		
		}
		catch (Exception e1)
		{
			// On a fresh node nodeId is still -1 if the first read failed.
			Log.error("TrackMark: Error loading quad-tree node [" + nodeId + "]");
		}
	}
}
