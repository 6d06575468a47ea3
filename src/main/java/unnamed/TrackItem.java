/*
 * The base class for track items. All items share one static viewport, and each new item replaces
 * it. load() reads and discards two bytes.
 */
package unnamed;

import java.io.InputStream;

public abstract class TrackItem {
	
	public static Rect viewport; // display viewport
	
	public int updateStamp;
	
	public TrackItem(Rect view){
		TrackItem.viewport = view;
	}
	
	// Loads item properties
	public void load(InputStream in){
		
		try{ in.read(new byte[2], 0, 2); } catch (Exception ex){ Log.write("TrackItem: Error loading data"); }

	}
	
}
